package com.ixvavan.quietwaters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Keeps the app's activity that is resumed now (mContext, null when none is) and whether any of
 * the app's activities is started (getAppStatus), from the activity lifecycle callbacks.
 */
public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks
{
	public enum AppStatus { FOREGROUND, BACKGROUND }

	public static Context mContext;
	private static int started_count;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mContext = null;
		started_count = 0;
		registerActivityLifecycleCallbacks(this);
	}

	public static AppStatus getAppStatus()
	{
		return started_count > 0 ? AppStatus.FOREGROUND : AppStatus.BACKGROUND;
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		started_count++;
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		mContext = activity;
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		if(mContext == activity) mContext = null;
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		started_count--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

	@Override
	public void onActivityDestroyed(Activity activity) {}
}
