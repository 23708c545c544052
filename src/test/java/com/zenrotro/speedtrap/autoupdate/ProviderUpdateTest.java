/*
 * Robolectric tests that drive a provider app's update from end to end and check what each step
 * leaves behind. In update, a file written to the cache dir is broadcast as an explicit Intent to
 * the receiver the package manager resolves. KeptWork then holds the scheduled JobInfo and its
 * work items, and the test binds ProviderService and hands that work out through a proxied
 * IJobCallback until the queue runs dry. The two shadows keep static state (WORK, job, PROGRESS),
 * which setUp clears before each test. Results are read back from PoiDatabase, the main list row,
 * the notifications and the resolver's deleted Uris, for good files, bad files, a failing second
 * HTTP fetch and tasks with no source.
 */
package com.zenrotro.speedtrap.autoupdate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.TextView;

import com.zenrotro.speedtrap.CameraType;
import com.zenrotro.speedtrap.MainActivity;
import com.zenrotro.speedtrap.R;
import com.zenrotro.speedtrap.SpeedCamera;
import com.zenrotro.speedtrap.TestSupport;
import com.zenrotro.speedtrap.global.PoiDatabase;
import com.zenrotro.speedtrap.global.SpeedTrapApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNotificationManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Updates sent by a provider app: broadcast, UpdateReceiver, the scheduled ProviderService job. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProviderUpdateTest.KeptWork.class, ProviderUpdateTest.PostedNotifications.class})
public class ProviderUpdateTest {
    // Authority under which setUp registers Provider; update builds content Uris with it for every
    // name not ending in .kml.
    private static final String AUTHORITY = "com.zenrotro.provider.test";

    /** JobScheduler as Robolectric has it, but keeping the enqueued work for the job it runs. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class KeptWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so the callback proxy in update can poll it without holding the shadow instance;
         * setUp clears it so no test sees an earlier test's items.
         */
        static final Queue<JobWorkItem> WORK = new ConcurrentLinkedQueue<>();
        /**
         * The last JobInfo enqueued; update checks that its service is ProviderService and passes
         * its id to startJob.
         */
        static JobInfo job;

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Recorded before delegating, so dequeueWork in update hands out the same item the
            // receiver enqueued.
            WORK.add(work);
            KeptWork.job = job;
            return super.enqueue(job, work);
        }
    }

    /** Remembers every state of the progress notification (id 2), which ends cancelled. */
    @Implements(NotificationManager.class)
    public static class PostedNotifications extends ShadowNotificationManager {
        /**
         * Every state posted under id 2, in order; assertReplaced reads the last one, because the
         * shadow itself no longer returns id 2 once it is cancelled.
         */
        static final List<Notification> PROGRESS = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            // Only the progress notification is kept here; error notifications, at type.ordinal()
            // + 3, are read straight from the shadow.
            if (id == 2)
                PROGRESS.add(notification);
            super.notify(tag, id, notification);
        }
    }

    /** The provider app's files, served and deleted as its ContentProvider would. */
    public static class Provider extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Removing the file here is what makes source.exists() false for provider-served files
            // in assertReplaced.
            return new File(getContext().getCacheDir(), uri.getLastPathSegment()).delete() ? 1 : 0;
        }

        /** Reports a type for a csv, as a FileProvider does: the Intent then carries it. */
        @Override
        public String getType(Uri uri) {
            // For example box.csv gives text/csv, while mobile.asc or fixed.txt gives null, so
            // those Intents carry no type.
            return uri.getLastPathSegment().endsWith(".csv") ? "text/csv" : null;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private SpeedTrapApp app;
    private MainActivity activity;
    private File source;
    private Uri uri;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Shadow state is static, so it is reset along with the fresh app.
        app = TestSupport.freshApp();
        KeptWork.WORK.clear();
        KeptWork.job = null;
        PostedNotifications.PROGRESS.clear();
        // Must come before any update, or the content Uris built there would not resolve to
        // Provider.
        Robolectric.setupContentProvider(Provider.class, AUTHORITY);
        notifications = app.getSystemService(NotificationManager.class);
        // The activity is set up here so that row() can read its list adapter; settle lets its
        // startup work finish before a test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
    }

    /** Sends the file as the provider app does, then runs the job that UpdateReceiver scheduled. */
    private void update(CameraType type, String name, String data) throws Exception {
        // Kept in a field so assertReplaced and the error test can check whether the file still
        // exists.
        source = new File(app.getCacheDir(), name);
        Files.write(source.toPath(), data.getBytes("UTF-8"));
        uri = name.endsWith(".kml") ? Uri.fromFile(source) : Uri.parse("content://" + AUTHORITY + "/" + name);
        Intent intent = new Intent("com.zenrotro.provider.UPDATE")
                .setDataAndType(uri, app.getContentResolver().getType(uri)).setPackage(app.getPackageName())
                .putExtra("com.zenrotro.provider.CATEGORY", type.name());
        // Android 8+ hands a manifest receiver only an explicit broadcast: the provider app names
        // the receiver that the package manager finds for its Intent.
        ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo;
        assertTrue(receiver.exported);
        app.sendBroadcast(intent.setClassName(receiver.packageName, receiver.name));
        TestSupport.settle();

        // As JobScheduler: start the scheduled job's service and hand it the enqueued work.
        JobInfo job = KeptWork.job;
        // KeptWork.job is null if nothing was scheduled, and then this line throws.
        assertEquals(ProviderService.class.getName(), job.getService().getClassName());
        // Reaches zero only when dequeueWork finds WORK empty, meaning the service has taken every
        // item.
        CountDownLatch done = new CountDownLatch(1);
        Binder callback = new Binder();
        // attachInterface makes the binder's local interface this proxy, so the service calls it
        // directly. Every other method that returns a boolean gets true, and the rest get null.
        callback.attachInterface((IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[] {IJobCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dequeueWork")) {
                        JobWorkItem work = KeptWork.WORK.poll();
                        if (work == null)
                            done.countDown();
                        return work;
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                }), IJobCallback.Stub.DESCRIPTOR);
        ProviderService service = Robolectric.buildService(ProviderService.class).create().get();
        // Starts the job as JobScheduler would, through the service's IJobService binder, with
        // parameters that carry the callback and the scheduled job id.
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(new JobParameters(callback, null,
                job.getId(), null, null, null, 0, false, false, false, null, null, null));
        // At most 200 rounds of idling the main looper and waiting 25 ms, about five seconds; a
        // timeout does not fail here, but the assertions that follow will.
        for (int i = 0; i < 200 && done.getCount() > 0; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            done.await(25, TimeUnit.MILLISECONDS);
        }
        TestSupport.settle();
    }

    /** The points stored for a category: latitude,longitude[,speed],direction. */
    private String points(CameraType type) {
        // Each row is appended as " lat,lon[,velocity],direction" and the whole is trimmed, for
        // example "45.2,9.1,50,-1 45.4,9.3,90,-1".
        PoiDatabase database = app.getDatabase();
        SQLiteDatabase db = database.getReadableDatabase();
        StringBuilder points = new StringBuilder();
        try (Cursor c = database.queryAll(db, type)) {
            while (c.moveToNext()) {
                points.append(' ').append(c.getFloat(c.getColumnIndex("latitude"))).append(',')
                        .append(c.getFloat(c.getColumnIndex("longitude")));
                // Velocity is added only when the cursor has that column; TUTOR and OVERTAKING
                // rows come out as three fields.
                if (c.getColumnIndex("velocity") >= 0)
                    points.append(',').append(c.getInt(c.getColumnIndex("velocity")));
                points.append(',').append(c.getInt(c.getColumnIndex("direction")));
            }
        } finally {
            // Closed after each read, as in storeOld, so the next access opens the database again.
            database.close();
        }
        return points.toString().trim();
    }

    /** The main list's row of a category: count and date. */
    private String row(CameraType type) {
        // The adapter position is the enum ordinal, so the list's order matches CameraType's
        // order.
        View row = activity.getListAdapter().getView(type.ordinal(), null, activity.getListView());
        return ((TextView) row.findViewById(R.id.rowcount)).getText() + " "
                + ((TextView) row.findViewById(R.id.rowdate)).getText();
    }

    private void storeOld(CameraType type) throws Exception {
        PoiDatabase database = app.getDatabase();
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            // This stale point reads back as 1.0,2.0,0,-1, or as 1.0,2.0,-1 for TUTOR; a
            // successful update must remove it.
            database.insertPoi(db, 1f, 2f, type, -1, 0);
        } finally {
            database.close();
        }
        TestSupport.settle();
    }

    /** The update replaced the category's points, showed its progress, deleted its source; the list follows. */
    private void assertReplaced(CameraType type, String expected) {
        assertEquals(expected, points(type));
        String row = row(type);
        // The count is the number of points: for "45.2,9.1,50,-1 45.4,9.3,90,-1" the row must
        // start with "2 ".
        assertTrue(row, row.startsWith(expected.split(" ").length + " "));
        // The date part after the count must be something other than "-".
        assertNotEquals("-", row.split(" ", 2)[1]);
        Notification last = PostedNotifications.PROGRESS.get(PostedNotifications.PROGRESS.size() - 1);
        assertEquals(100, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("100%", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getString(R.string.update_notif_title, SpeedCamera.getCategoryName(app, type)),
                last.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notifications.getNotificationChannel(last.getChannelId()));
        assertNull(shadowOf(notifications).getNotification(2));
        assertNull(shadowOf(notifications).getNotification(type.ordinal() + 3));
        // A kml file behind a file Uri stays on disk, while provider-served files are deleted
        // through Provider.delete.
        assertEquals(source.getName().endsWith(".kml"), source.exists());
        // The resolver recorded a delete for exactly the source Uri, kml included.
        assertEquals(Arrays.asList(uri), shadowOf(app.getContentResolver()).getDeletedUris());
    }

    @Test
    public void kmlFromUrl() throws Exception {
        storeOld(CameraType.AUTOVELOX_FIXED);
        update(CameraType.AUTOVELOX_FIXED, "fixed.kml", "<?xml version=\"1.0\"?>"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>cams</name>"
                + "<Placemark><name>A-50</name><Point><coordinates>9.1,45.2,0</coordinates></Point></Placemark>"
                + "<Placemark><name>90</name><Point><coordinates> 9.3,45.4 </coordinates></Point></Placemark>"
                + "</Document></kml>");
        // Coordinates are longitude,latitude, so 9.1,45.2 is stored as 45.2,9.1. The speed comes
        // from the name, so "A-50" gives 50, and " 9.3,45.4 " is trimmed. Direction is -1 in both.
        assertReplaced(CameraType.AUTOVELOX_FIXED, "45.2,9.1,50,-1 45.4,9.3,90,-1");
    }

    @Test
    public void ascFromProvider() throws Exception {
        storeOld(CameraType.AUTOVELOX_MOBILE);
        // "30-50" keeps 50, the blank line is skipped, and in "70,x" the x does not stop 70 from
        // being read.
        update(CameraType.AUTOVELOX_MOBILE, "mobile.asc", "9.1,45.2,30-50\n\n9.3,45.4,70,x\n");
        assertReplaced(CameraType.AUTOVELOX_MOBILE, "45.2,9.1,50,-1 45.4,9.3,70,-1");
    }

    @Test
    public void csvFromProvider() throws Exception {
        storeOld(CameraType.BOX);
        update(CameraType.BOX, "box.csv", "9.1,45.2,\"30@70\"\n9.3,45.4,-40\n");
        // The quoted "30@70" gives 70, and -40 is stored as 40.
        assertReplaced(CameraType.BOX, "45.2,9.1,70,-1 45.4,9.3,40,-1");
    }

    @Test
    public void txtFromProvider() throws Exception {
        storeOld(CameraType.AUTOVELOX_FIXED);
        update(CameraType.AUTOVELOX_FIXED, "fixed.txt",
                "X,Y,TYPE,SPEED,DIRTYPE,DIRECTION\n9.1,45.2,1,90,1,180\n9.3,45.4,1,50,0,0\n9.5,45.6,1,30,0,\n");
        // The header row is skipped. DIRTYPE 1 keeps DIRECTION 180, while DIRTYPE 0, or an empty
        // DIRECTION, gives -1.
        assertReplaced(CameraType.AUTOVELOX_FIXED, "45.2,9.1,90,180 45.4,9.3,50,-1 45.6,9.5,30,-1");
    }

    @Test
    public void tsvFromProvider() throws Exception {
        storeOld(CameraType.OVERTAKING);
        update(CameraType.OVERTAKING, "overtaking.tsv",
                "NAME\tADDRESS\tPHONE NUMBER\tE-MAIL ADDRESS\tWEB ADDRESS\tLONGITUDE\tLATITUDE\tCOMMENTS\n"
                        + "A-60\tVia Roma\t-\t-\t-\t9.1\t45.2\tnone\nB-70\tVia Po\t-\t-\t-\t9.3\t45.4\t\n");
        // Longitude and latitude are taken from their header columns, and OVERTAKING stores no
        // speed, so each point has three fields.
        assertReplaced(CameraType.OVERTAKING, "45.2,9.1,-1 45.4,9.3,-1");
    }

    @Test
    public void badFileOrUnknownEndingChangesNothingAndTellsTheError() throws Exception {
        for (CameraType type : new CameraType[] {CameraType.BOX, CameraType.TUTOR, CameraType.AUTOVELOX_FIXED})
            storeOld(type);
        String box = row(CameraType.BOX), tutor = row(CameraType.TUTOR), fixed = row(CameraType.AUTOVELOX_FIXED);

        update(CameraType.BOX, "box.kml", "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><name>50</name>"
                + "<Point><coordinates>9.1,95.2</coordinates></Point></Placemark></kml>");
        update(CameraType.AUTOVELOX_FIXED, "fixed.txt", "9.1,45.2,1,90,1,180\n9.3,45.4,1,50,x,0\n");
        update(CameraType.TUTOR, "tutor.gpx", "9.1,45.2,50\n");

        for (CameraType type : new CameraType[] {CameraType.BOX, CameraType.TUTOR, CameraType.AUTOVELOX_FIXED}) {
            // Each category still holds only its stale point, and has an error notification at
            // ordinal + 3 titled with its category.
            assertEquals(type != CameraType.TUTOR ? "1.0,2.0,0,-1" : "1.0,2.0,-1", points(type));
            Notification error = shadowOf(notifications).getNotification(type.ordinal() + 3);
            assertEquals(app.getString(R.string.update_notif_error), error.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(app.getString(R.string.update_notif_title, SpeedCamera.getCategoryName(app, type)),
                    error.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertNotNull(notifications.getNotificationChannel(error.getChannelId()));
        }
        assertEquals(box, row(CameraType.BOX));
        assertEquals(tutor, row(CameraType.TUTOR));
        assertEquals(fixed, row(CameraType.AUTOVELOX_FIXED));
        assertNull(shadowOf(notifications).getNotification(2));
        // source is the last file sent, tutor.gpx. It and every earlier source stay, as no Uri was
        // deleted.
        assertTrue(source.exists());
        assertEquals(0, shadowOf(app.getContentResolver()).getDeletedUris().size());
    }

    /** A kml fetched twice, the second time failing, as a network may: the stored points stay. */
    @Test
    public void kmlWhoseSecondFetchFailsKeepsTheOldPoints() throws Exception {
        storeOld(CameraType.TUTOR);
        byte[] kml = ("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Placemark><name>1</name>"
                + "<Point><coordinates>9.1,45.2</coordinates></Point></Placemark></kml>").getBytes("UTF-8");
        AtomicInteger fetches = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean first = fetches.getAndIncrement() == 0;
            // The first request gets the kml with status 200; later requests get 503 with length
            // -1, meaning no body.
            exchange.sendResponseHeaders(first ? 200 : 503, first ? kml.length : -1);
            if (first)
                exchange.getResponseBody().write(kml);
            exchange.close();
        });
        server.start();
        try {
            new XmlUpdateTask(app.getDatabase(), CameraType.TUTOR,
                    new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/tutor.kml")).execute();
            // Reached only if execute returns normally rather than throwing UpdateException.
            fail();
        } catch (UpdateException expected) {
        } finally {
            server.stop(0);
        }
        // Two requests show that the task fetched the URL a second time, and that second failure
        // left TUTOR's stale point in place.
        assertEquals(2, fetches.get());
        assertEquals("1.0,2.0,-1", points(CameraType.TUTOR));
    }

    /** A task made without a source, which means local files, and given none fails as an invalid file. */
    @Test
    public void noSourceIsAnInvalidFile() throws Exception {
        PoiDatabase database = app.getDatabase();
        // All five task types are given a null source; each must throw UpdateException.
        for (UpdateTask task : new UpdateTask[] {new XmlUpdateTask(database, CameraType.TUTOR, null),
                new TextUpdateTask(database, CameraType.TUTOR, null, null), new PointsImporter(database, CameraType.TUTOR, null, null),
                new TrapDataImportTask(database, CameraType.TUTOR, null, null), new TrapDataLoadTask(database, CameraType.TUTOR, null, null)}) {
            try {
                task.execute();
                // The message names the task class that returned normally.
                fail(task.getClass().getSimpleName());
            } catch (UpdateException expected) {
            }
        }
    }
}
