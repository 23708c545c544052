/*
 * Unit tests of the rules TrapTracker applies, with cameras and positions placed by metres north
 * of 45, 9: angle normalisation and the bearing arc, how each AlarmHandler policy steps the alarm
 * distance, alerting on the fourth detection and dropping on the third miss, which cameras count
 * as ahead and the right way, and AlertIndex.findNearby.
 */
package com.zenrotro.speedtrap;

import android.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the tracking rests on: bearing arc, alarm-distance policies, detections and misses, nearest cameras. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * M_PER_DEG turns metres into degrees of latitude: 350 m is about 0.00315 degrees.
     */
    private static final double LAT = 45.0, LON = 9.0, M_PER_DEG = 111195.0;
    private ServiceController<TrapTracker> controller;
    private TrapTracker tracker;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        controller = Robolectric.buildService(TrapTracker.class).create();
        tracker = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * A fixed-category camera with speed 50 at an offset north; direction and dirType feed the
     * direction checks.
     */
    private static SpeedCamera camera(double metresNorth, int direction, int dirType) {
        return new SpeedCamera((float) (LAT + metresNorth / M_PER_DEG), (float) LON, 50, 0,
                CameraType.AUTOVELOX_FIXED, direction, dirType);
    }

    private static Location fix(double metresNorth, float bearing) {
        Location l = new Location("gps");
        l.setLatitude(LAT + metresNorth / M_PER_DEG);
        l.setLongitude(LON);
        l.setBearing(bearing);
        l.setSpeed(20f);
        return l;
    }

    private void load(SpeedCamera... cams) {
        Map<double[], SpeedCamera> map = new HashMap<>();
        for (SpeedCamera c : cams) {
            map.put(new double[]{c.getLatitude(), c.getLongitude()}, c);
        }
        tracker.onProviderEnabled("gps"); // drops whatever was tracked before
        tracker.onIndexLoaded(new AlertIndex(map));
    }

    /** Four fixes at the start, heading bearing; true when the camera got its alert. */
    private boolean alerts(SpeedCamera cam, float bearing) {
        // Four positions at the same spot suffice: the alert comes on the fourth detection, as the
        // test below shows.
        load(cam);
        for (int i = 0; i < 4; i++) {
            tracker.onLocationChanged(fix(0, bearing));
        }
        return cam.isActive();
    }

    @Test
    public void anglesNormaliseAndArcWrapsAroundNorth() {
        // Angles land in (-180, 180]: 540 gives 180, -190 gives 170, -180 becomes 180, 190 becomes
        // -170 and 720 gives 0.
        assertEquals(180f, tracker.normalizeAngle(540f), 0f);
        assertEquals(170f, tracker.normalizeAngle(-190f), 0f);
        assertEquals(180f, tracker.normalizeAngle(-180f), 0f);
        assertEquals(-170f, tracker.normalizeAngle(190f), 0f);
        assertEquals(0f, tracker.normalizeAngle(720f), 0f);
        // arc from -20 to 40: inside, edge, beside, behind; then arcs across north
        assertTrue(tracker.isWithinBearing(10f, 40f, -20f));
        assertTrue(tracker.isWithinBearing(40f, 40f, -20f));
        assertFalse(tracker.isWithinBearing(100f, 40f, -20f));
        assertFalse(tracker.isWithinBearing(190f, 40f, -20f));
        assertTrue(tracker.isWithinBearing(350f, 40f, -20f));
        // With bounds 200 and 160 the arc runs through 180, so -175, which is 185, is inside and 0
        // is outside.
        assertTrue(tracker.isWithinBearing(-175f, 200f, 160f));
        assertFalse(tracker.isWithinBearing(0f, 200f, 160f));
    }

    @Test
    public void policiesStepTheAlarmDistanceAsCommented() throws Exception {
        ToleranceMapper tolerance = new ToleranceMapper();
        // Pairs of first distance and expected limit: 700 and 1500 give 1000, 300 gives 500, 100
        // gives 250, and 1000 down to 0 give 0.
        int[][] initial = {{700, 1000}, {1500, 1000}, {300, 500}, {100, 250},
                {1000, 0}, {500, 0}, {250, 0}, {0, 0}};
        for (int[] c : initial) {
            assertEquals("initialLimit(" + c[0] + ")", c[1], tolerance.initialLimit(c[0]));
        }
        assertEquals(500, tolerance.stepDown(1000));
        assertEquals(250, tolerance.stepDown(500));
        assertEquals(0, tolerance.stepDown(250));
        // an approach as the tracker feeds it: resetLimit at the first distance, then reduceLimit
        assertEquals("[900, 480, 240]", approach(tolerance, 900, 800, 600, 480, 300, 240, 100, 10));
        assertEquals("[450, 240]", approach(new SpeedLimitTable(), 450, 300, 240, 100));
        assertEquals("[240]", approach(new DefaultSpeedPolicy(), 300, 240, 100));
        // initialLimit(500) is 0 in the table above, so no distance alerts.
        assertEquals("[]", approach(tolerance, 500, 400, 100));

        SpeedCamera cam = camera(0, 0, 0);
        try {
            cam.resetLimit(400);
            fail("no policy yet");
        } catch (MissingPolicyException expected) {
        }
        cam.setPolicy(tolerance);
        cam.reset();
        try {
            cam.reduceLimit(400);
            fail("reset() drops the policy");
        } catch (MissingPolicyException expected) {
        }
    }

    /**
     * Sets the limit from the first distance, then calls reduceLimit for every distance, the first
     * included, and lists those that returned true.
     */
    private static String approach(AlarmHandler policy, int... metres) throws Exception {
        SpeedCamera cam = camera(0, 0, 0);
        cam.setPolicy(policy);
        cam.resetLimit(metres[0]);
        List<Integer> alerted = new ArrayList<>();
        for (int m : metres) {
            if (cam.reduceLimit(m)) {
                alerted.add(m);
            }
        }
        return alerted.toString();
    }

    @Test
    public void alertOnFourthDetectionAndDropOnThirdMiss() {
        SpeedCamera cam = camera(400, 0, 0);
        load(cam);
        // Positions at 0, 20 and 40 m, 400 to 360 m short of the camera: three detections, not yet
        // active.
        for (int i = 0; i < 3; i++) {
            tracker.onLocationChanged(fix(20 * i, 0f));
        }
        assertFalse(cam.isActive());
        tracker.onLocationChanged(fix(60, 0f));
        assertTrue(cam.isActive());
        assertTrue(cam.isSuppressed());

        // past the camera: two misses, a detection clears them, then the third miss drops it
        tracker.onLocationChanged(fix(450, 0f));
        // 450 and 460 are past the camera at 400, two misses; 100 has it ahead again, a detection
        // that clears them.
        tracker.onLocationChanged(fix(460, 0f));
        tracker.onLocationChanged(fix(100, 0f));
        tracker.onLocationChanged(fix(470, 0f));
        // 470 and 480 are misses one and two, so it stays suppressed until the third, at 490,
        // drops it.
        tracker.onLocationChanged(fix(480, 0f));
        assertTrue(cam.isSuppressed());
        tracker.onLocationChanged(fix(490, 0f));
        assertFalse(cam.isSuppressed());
        assertFalse(cam.isActive());
    }

    @Test
    public void onlyCamerasAheadInTheArcAndRightWayAreTracked() {
        // A camera 350 m north: headings 25 and 335 keep it in the arc and 35 does not; cameras
        // behind, at 20 m and at 600 m are not alerted.
        assertTrue(alerts(camera(350, 0, 0), 25f));
        assertTrue(alerts(camera(350, 0, 0), 335f));
        assertFalse(alerts(camera(350, 0, 0), 35f));
        assertFalse(alerts(camera(-350, 0, 0), 0f));
        assertFalse(alerts(camera(20, 0, 0), 0f));
        assertFalse(alerts(camera(600, 0, 0), 0f));
        // direction types: 1 forward only, 2 either way
        assertTrue(alerts(camera(350, 10, 1), 0f));
        assertFalse(alerts(camera(350, 180, 1), 0f));
        assertTrue(alerts(camera(350, 180, 2), 0f));
        assertFalse(alerts(camera(350, 90, 2), 0f));
    }

    @Test
    public void findNearbyGivesTheThreeNearestFarthestFirst() {
        Map<double[], SpeedCamera> map = new HashMap<>();
        List<SpeedCamera> cams = new ArrayList<>();
        // The nearest three to 0 are 50, -120 and 300, returned farthest first as 300, -120, 50,
        // which are list indices 4, 3 and 1.
        for (int m : new int[]{-900, 50, 700, -120, 300, 2000}) {
            SpeedCamera c = camera(m, 0, 0);
            cams.add(c);
            map.put(new double[]{c.getLatitude(), c.getLongitude()}, c);
        }
        List<SpeedCamera> near = new AlertIndex(map).findNearby(fix(0, 0f));
        assertEquals(3, near.size());
        assertEquals(cams.get(4), near.get(0));
        assertEquals(cams.get(3), near.get(1));
        assertEquals(cams.get(1), near.get(2));
    }
}
