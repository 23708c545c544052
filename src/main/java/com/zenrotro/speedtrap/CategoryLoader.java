/*
 * Builds one summary item per camera category from the app's point database on a worker thread,
 * and keeps the last list for redelivery. On start it hands out any cached list, registers itself
 * as the database listener, and forces a load when the content changed or nothing is cached. A
 * change reported through onChanged is posted to the main thread as onContentChanged, which
 * restarts loading. A reset drops the cache and unregisters the listener.
 */
package com.zenrotro.speedtrap;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.zenrotro.speedtrap.global.PoiDatabase;
import com.zenrotro.speedtrap.global.SpeedTrapApp;

import java.util.ArrayList;
import java.util.List;

public class CategoryLoader extends AsyncTaskLoader implements PoiDatabase.DatabaseListener
{
	/**
	 * Runs on the loader's worker thread. A null from loadCategories, when the database cannot be
	 * opened, is delivered as a null result.
	 */
	@Override
	public Object loadInBackground()
	{
		return loadCategories();
	}

	/**
	 * Bound to the main looper, so a database callback reaches onContentChanged on the main thread
	 * whatever thread calls onChanged.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public CategoryLoader(Context context)
	{
		super(context);
	}
	
	/**
	 * Last delivered list. Null means nothing is cached, which makes onStartLoading force a load.
	 */
	private List<CategoryItem> data;
	
	/**
	 * Opens the readable database once and fills six items in a fixed order: fixed, mobile, box,
	 * overtaking, tutor, traffic light. A failure to open returns null, while an exception from a
	 * count or date query propagates after the finally block.
	 */
	public List<CategoryItem> loadCategories()
	{
		PoiDatabase globalDb = SpeedTrapApp.from(getContext().getApplicationContext()).getDatabase();
		SQLiteDatabase db;
		// A local list: the field is only set in deliverResult, on the main thread, once complete.
		List<CategoryItem> data;
		try
		{
			db = globalDb.getReadableDatabase();
		}
		catch (Exception e)
		{
			return null;
		}

		try
		{
			data = new ArrayList<CategoryItem>();
			
			CategoryItem item = new CategoryItem();
			item.setCategory(CameraType.AUTOVELOX_FIXED);
			item.setIconRes(R.drawable.sign130);
			item.setLabel(getContext().getString(R.string.category_fixed_autovelox));
			// Each item takes its count and last-update date from the same open handle.
			item.setCount(globalDb.countItems(db, CameraType.AUTOVELOX_FIXED));
			item.setDate(globalDb.getLastUpdate(db, CameraType.AUTOVELOX_FIXED));
			data.add(item);
			
			item = new CategoryItem();
			item.setCategory(CameraType.AUTOVELOX_MOBILE);
			item.setIconRes(R.drawable.sign110);
			item.setLabel(getContext().getString(R.string.category_mobile_autovelox));
			item.setCount(globalDb.countItems(db, CameraType.AUTOVELOX_MOBILE));
			item.setDate(globalDb.getLastUpdate(db, CameraType.AUTOVELOX_MOBILE));
			data.add(item);
			
			item = new CategoryItem();
			item.setCategory(CameraType.BOX);
			item.setIconRes(R.drawable.box);
			item.setLabel(getContext().getString(R.string.category_box));
			item.setCount(globalDb.countItems(db, CameraType.BOX));
			item.setDate(globalDb.getLastUpdate(db, CameraType.BOX));
			data.add(item);
			
			item = new CategoryItem();
			item.setCategory(CameraType.OVERTAKING);
			item.setIconRes(R.drawable.overtaking);
			item.setLabel(getContext().getString(R.string.category_overtaking));
			item.setCount(globalDb.countItems(db, CameraType.OVERTAKING));
			item.setDate(globalDb.getLastUpdate(db, CameraType.OVERTAKING));
			data.add(item);
			
			item = new CategoryItem();
			item.setCategory(CameraType.TUTOR);
			item.setIconRes(R.drawable.tutor);
			item.setLabel(getContext().getString(R.string.category_tutor));
			item.setCount(globalDb.countItems(db, CameraType.TUTOR));
			item.setDate(globalDb.getLastUpdate(db, CameraType.TUTOR));
			data.add(item);
			
			item = new CategoryItem();
			item.setCategory(CameraType.TRAFFIC_LIGHT);
			item.setIconRes(R.drawable.trafficlight);
			item.setLabel(getContext().getString(R.string.category_traffic_light));
			item.setCount(globalDb.countItems(db, CameraType.TRAFFIC_LIGHT));
			item.setDate(globalDb.getLastUpdate(db, CameraType.TRAFFIC_LIGHT));
			data.add(item);
		}
		finally
		{
			// Runs even when a query throws, so the handle opened above is not left open.
			globalDb.close();
		}
		
		return data;
	}
	
	@Override
	protected void onStartLoading()
	{
		// The cached list goes out at once, so the consumer has data while any reload runs.
		if (data != null)
			deliverResult(data);
		
		SpeedTrapApp.from(getContext().getApplicationContext()).getDatabase().setListener(this);
		// takeContentChanged also clears the pending-change flag that onContentChanged set while
		// stopped.
		if (takeContentChanged() || data == null)
			forceLoad();
	}
	
	@Override
	protected void onStopLoading()
	{
		// Only the running load is cancelled; the cache and the listener stay in place.
		cancelLoad();
	}
	
	@Override
	protected void onReset()
	{
		onStopLoading();
		// With the cache gone, the next start forces a fresh load.
		if (data != null)
			data = null;
		SpeedTrapApp.from(getContext().getApplicationContext()).getDatabase().clearListener();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void deliverResult(Object result)
	{
		// The cache is set before super delivers, so a later start can redeliver it. The cast
		// expects only a category list or null.
		data = (List<CategoryItem>) result;
		super.deliverResult(result);
	}

	@Override
	public void onChanged()
	{
		// When started, onContentChanged forces a load at once. Otherwise it records the change
		// for takeContentChanged to pick up.
		handler.post(new Runnable() {
			@Override
			public void run()
			{
				onContentChanged();
			}
		});
	}
}
