package com.pelrara.noteslib;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Shown once when the first setup began (the EULA was accepted) and never completed. MainActivity
 * has consumed the setup flag before it sends the user here, so starting it again goes on with a
 * normal start; leaving ends the process, and the next launch comes back here while the stored
 * setup state is still in progress.
 */
public class FailedSetupRecoveryActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String appName = getString(StringRes.appName);
		new AlertDialog.Builder(this)
		.setTitle(appName)
		.setMessage(getString(StringRes.setupFailedMessage, appName))
		.setCancelable(false)
		.setPositiveButton(StringRes.OK, (dialog, button) -> startAgain())
		.setNegativeButton(StringRes.exitButton, (dialog, button) -> exitApp())
		.show();
	}

	private void startAgain()
	{
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private void exitApp()
	{
		finish();
		System.exit(0);
	}
}
