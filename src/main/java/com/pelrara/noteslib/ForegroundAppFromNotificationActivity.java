package com.pelrara.noteslib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The keep-alive notification's target. It brings the app's task to the front as the launcher
 * does, in whatever state the task is, and closes.
 */
public class ForegroundAppFromNotificationActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, MainActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(intent);
		finish();
	}
}
