/*
 * Runs a foreground service whose low-importance notification keeps the app's process alive;
 * tapping it opens ForegroundAppFromNotificationActivity. startKeepAliveService starts the service
 * only when bit 8 of the glOptionFlags preference is set, and stops it otherwise. If
 * MainActivity's UI isn't ready, the app isn't in the foreground, or a WaitDialog is showing, a
 * background thread waits for that to change. It then retries the start on the main thread.
 */
package com.pelrara.noteslib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

public class KeepAliveService extends Service
{
	private static boolean hasKeepAliveFlag(Context context)
	{
		// A missing preference reads as an empty string.
		String optionFlags = PreferenceManager.getDefaultSharedPreferences(context).getString("glOptionFlags", "").trim().toUpperCase();

		int result = 0;
		try
		{
			// Accepts hex with a 0x prefix or decimal. "0xC" parses to 12, and 12 & 8 is 8, so
			// keep-alive is on; "7" gives 7 & 8 = 0, so it is off.
			result = optionFlags.startsWith("0X") ? Integer.parseInt(optionFlags.substring(2), 16) : Integer.parseInt(optionFlags);
		}
		catch(NumberFormatException e)
		{ }	// unparseable flags count as none set
		return (result & 8) == 8;
	}
	public static void startKeepAliveService(Context context)
	{
		if (!hasKeepAliveFlag(context))
		{
			Trace.finerIfEnabled("KeepAliveService::startKeepAliveService", "User has disabled keep-alive service in preferences");
			// Stopping also covers an instance started before the flag was cleared.
			stopKeepAliveService(context);
		}
		else if (!MainActivity.isUiReady() || !MainActivity.foreground || WaitDialog.isShowing())
			startWhenReady(context);
		else
		{
			Intent serviceIntent = new Intent(context, KeepAliveService.class);
			try
			{
				// A foreground service must call startForeground soon after this start, which
				// onStartCommand does.
				context.startForegroundService(serviceIntent);
			}
			catch(SecurityException e)
			{
				e.printStackTrace();
			}
		}
	}
	public static void stopKeepAliveService(Context context)
	{
		Intent serviceIntent = new Intent(context, KeepAliveService.class);
		context.stopService(serviceIntent);
	}
	/**
	 * Each call starts its own thread, and the loop polls every 250 ms with no time limit.
	 */
	private static void startWhenReady(Context context)
	{
		Runnable startService = () -> startKeepAliveService(context);
		Runnable whenReady = () ->
		{
			try
			{
				while(!MainActivity.isUiReady() || !MainActivity.foreground || WaitDialog.isShowing())
				{
					Thread.sleep(250);
				}
				Handler handler = new Handler(Looper.getMainLooper());
				// The retry goes through startKeepAliveService again, so the flag and the UI
				// conditions are checked once more on the main thread.
				handler.post(startService);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		};
		Thread starter = new Thread(whenReady, "KeepAliveServiceStarter");
		starter.start();
	}
	@Override
	public void onDestroy()
	{
		Trace.finerIfEnabled("KeepAliveService::onDestroy", "Keep-alive service destroyed");
		NotificationManager notificationManager = getSystemService(NotificationManager.class);
		// Id 1 matches the id passed to startForeground.
		if (notificationManager != null)
			notificationManager.cancel(1);
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String channelName = getString(StringIds.keepAliveChannelName);
		// Re-creating a channel with the same id on each start doesn't add a second channel.
		NotificationChannel chan = new NotificationChannel("KeepAliveService", channelName, NotificationManager.IMPORTANCE_LOW);
		chan.setShowBadge(false);
		NotificationManager notificationManager = getSystemService(NotificationManager.class);
		if (notificationManager != null)
		{
			notificationManager.createNotificationChannel(chan);
			Intent bringAppToForegroundIntent = new Intent(this, ForegroundAppFromNotificationActivity.class);
			bringAppToForegroundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
			PendingIntent p_intent = PendingIntent.getActivity(this, 0, bringAppToForegroundIntent, PendingIntent.FLAG_IMMUTABLE);
			String notificationText = getString(StringIds.keepAliveNotificationTitle);
			startForeground(1, new Notification.Builder(this, "KeepAliveService") .setContentTitle(notificationText) .setSmallIcon(DrawableIds.notificationIcon) .setContentIntent(p_intent) .build());
			Trace.finerIfEnabled("KeepAliveService::onStartCommand", "Keep-alive notification started");
		}
		else
			Trace.finestIfEnabled("KeepAliveService::onStartCommand", "Unable to start notification");
		// START_STICKY asks the system to recreate the service after killing it.
		return START_STICKY;
	}
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
