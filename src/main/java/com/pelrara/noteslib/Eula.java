/*
 * Shows the license text from the eula.txt asset with Accept and Decline buttons. Accepting
 * records setup in progress, stores the accepted flag and opens MainActivity. Declining finishes
 * the task's activities. Once the flag exists, both buttons are hidden, leaving a read-only view
 * of the text. isEarlyRelease scans the same asset for the phrase "Early Release".
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Eula extends BaseActivity
{
	/**
	 * Null until isEarlyRelease first runs; after that, the stored answer is reused for the life
	 * of the process.
	 */
	public static Boolean earlyRelease;

	@SuppressLint("ApplySharedPref")
	private void acceptEula()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		((NomadApplication) getApplication()).writeSetupInProgress(prefs);
		// commit writes synchronously, so the flag is stored before MainActivity is started.
		prefs.edit() .putBoolean("com.pelrara.noteslib.EULA", true) .commit();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
	public static boolean isEarlyRelease(NotesUI ui)
	{
		if (earlyRelease == null)
		{
			earlyRelease = false;
			try
			{
				InputStream inputStream = ui.activity.getAssets().open("eula.txt");
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				int len;
				char[] buf = new char[4096];
				StringBuilder sb = new StringBuilder();
				while((len = inputStreamReader.read(buf, 0, 4096)) > 0)
				{
					sb.append(buf, 0, len);
				}
				int index = sb.indexOf("Early Release");
				// A match at index 0 counts as no match, since only index > 0 gives true.
				earlyRelease = index > 0;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return earlyRelease;
	}
	public static boolean isEulaAccepted(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Only the key's presence counts; its stored value is never read.
		return prefs.contains("com.pelrara.noteslib.EULA");
	}
	private void onAcceptClick(View v)
	{
		acceptEula();
	}
	private void onDeclineClick(View v)
	{
		exitApp();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.eula);
		Button btn = findViewById(ResourceIds.acceptButton);
		if (btn != null)
		{
			if (isEulaAccepted(this))
				btn.setVisibility(View.GONE);
			else
				btn.setOnClickListener(v -> onAcceptClick(v));
		}
		btn = findViewById(ResourceIds.declineButton);
		if (btn != null)
		{
			if (isEulaAccepted(this))
				btn.setVisibility(View.GONE);
			else
				btn.setOnClickListener(v -> onDeclineClick(v));
		}
		TextView tv = findViewById(ResourceIds.eulaText);
		if (tv != null)
		{
			InputStream inputStream;
			int len;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try
			{
				inputStream = getAssets().open("eula.txt");
				byte[] buf = new byte[2048];
				while((len = inputStream.read(buf)) > 0)
				{
					baos.write(buf, 0, len);
				}
				tv.setText(new String(baos.toByteArray()));
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	private void exitApp()
	{
		// Finishes this activity and those below it sharing its affinity.
		finishAffinity();
	}
}
