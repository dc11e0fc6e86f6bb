package com.pelrara.noteslib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Manages the request and result for the camera
 */

class NotesCameraManager {
	/* Singleton instance of this class */
	private static NotesCameraManager instance;

	/* Request code defined by the activity launching us, as per normal model */
	private int requestCode;

	/* Where to store the image */
	Uri pendingImageUri;

	/* Inner class as it requires a content URI provider */
	public static class NotesCameraProvider extends FileProvider {
	}

	/* Reference to the UI we need to manage */
	private final NotesUI ui = NotesLib.getInstance().getUi();

	/**
	 * Fetches the singleton instance of the camera manager
	 *
	 * @return instance of this manager
	 */
	synchronized static NotesCameraManager getInstance() {
		// Created lazily on first call; the method is synchronized so concurrent first calls still
		// share one instance.
		if (instance == null) {
			instance = new NotesCameraManager();
		}

		return instance;
	}

	/**
	 * Sole private constructor
	 */
	private NotesCameraManager() {
	}

	/**
	 * Creates a temporary image file and launches the camera to fill it
	 */
	private void takePicture() {

		/* Generate a JPG-filename */
		File imageFile;
		String imageFileName;
		try {
			/* Create image file name */
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_").format(new Date());
			imageFileName = "IMG_" + timeStamp;

			/* Keep the file in the "pictures" folder of the cache directory */
			File storageDirectory = ui.activity.getCacheDir();
			// The folder may not exist yet. If it can't be created, createTempFile below throws
			// IOException and no camera is launched.
			File picturesDir = new File(storageDirectory.getAbsolutePath() + "/pictures");
			picturesDir.mkdir();
			// createTempFile adds random characters between the prefix and ".jpg", so two pictures
			// taken in the same second still get distinct files.
			imageFile = File.createTempFile(imageFileName, ".jpg", picturesDir);
		} catch (IOException e) {
			Trace.finerIfEnabled("NotesCameraManager::takePicture", "Unable to create temporary file");
			e.printStackTrace();
			imageFile = null;
		}

		if (imageFile != null) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String providerAuthority = ui.activity.getPackageName() + ".takePictureProvider";
			// getUriForFile throws IllegalArgumentException if no provider with this authority
			// covers the file's folder. The URI is kept in the field so it outlives this call, and
			// each new picture overwrites it.
			this.pendingImageUri = FileProvider.getUriForFile(ui.activity,
					providerAuthority, imageFile);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.pendingImageUri);
			// If no app handles the capture intent, nothing starts and the empty temp file stays
			// in the cache.
			if (takePictureIntent.resolveActivity(ui.activity.getPackageManager()) != null) {
				try {
					ui.activity.startActivityForResult(takePictureIntent, requestCode);
				} catch (java.lang.SecurityException e) {
					Trace.finerIfEnabled("NotesCameraManager::takePicture", "Unable to take picture");
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Receives request from notes code to take a picture. Checks whether camera permissions granted. If so,
	 * passes call down to take the picture. Otherwise requests permissions first.
	 *
	 * @param reqCode request code sent to us by the calling activity
	 */
	void getPermissionThenTakePicture(int reqCode) {
		// Stored before the permission check because takePicture may run later, from
		// onRequestPermissionsResult.
		this.requestCode = reqCode;
		if (ui.activity.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
			Trace.finerIfEnabled("NotesCameraManager::getPermissionThenTakePicture", "Asking to allow Camera permissions");
			// This request always uses code 2, whatever reqCode was passed in.
			ActivityCompat.requestPermissions(ui.activity,
					new String[]{android.Manifest.permission.CAMERA}, 2);
		} else {
			// Already permitted
			takePicture();
		}
	}

	/**
	 * Receives permission request result.
	 *
	 * @param results contains zero or more PERMISSION_DENIED or PERMISSION_GRANTED results
	 */
	void onRequestPermissionsResult(@NonNull int[] results) {

		// An long way of checking whether it was granted. We stop at the first
		// failure.
		boolean granted = true;
		// An empty results array leaves granted true, so the picture is still taken.
		for (int result : results) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
				break;
			}
		}

		Trace.finerIfEnabled("NotesCameraManager::onRequestPermissionsResult",
				"granted=" + (granted ? "true" : "false"));
		if (!granted) {
			Trace.finerIfEnabled("NotesCameraManager::onRequestPermissionsResult", "Camera permission denied");
		} else {
			takePicture();
		}
	}
}
