/*
 * Shares a local file with another app. The file is copied into a shared_files folder under the
 * app's files directory, turned into a content URI through the FileProvider whose authority is the
 * package name plus .fileprovider, and sent in an Intent carrying the caller's action and a read
 * grant. Before each copy the folder's existing files are deleted. If no app handles the intent,
 * edit and view actions show a toast, and false is returned.
 */
package com.pelrara.noteslib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SharedFiles {
    public static boolean shareFile(Context context, String pathName, String action) {
        File sharedFile;

        // Null means the copy failed, so nothing is shared.
        sharedFile = SharedFiles.toSharedFile(context, pathName);
        if (sharedFile == null) {
            return false;
        }

        String authority = context.getPackageName() + ".fileprovider";

        FileProvider.getUriForFile(context, authority, sharedFile);

        Intent intent = new Intent();

        String extension = MimeTypeMap.getFileExtensionFromUrl(pathName);
        // getMimeTypeFromExtension returns null for an unknown extension, and the intent is then
        // sent with a null type.
        String mimeType = extension != null ?
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) :
                null;
        int messageId = -1;

        intent.setAction(action);

        Uri contentUri = FileProvider.getUriForFile(context,
                authority, sharedFile);
        intent.setDataAndType(contentUri, mimeType);
        // The grant lets the receiving app read the content URI without any access to the app's
        // private files.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Only edit and view actions have a message. For any other action the failure is
            // silent apart from the false return.
            if (Intent.ACTION_EDIT.equals(action)) {
                messageId = StringIds.editNoAppMessage;
            }
            if (Intent.ACTION_VIEW.equals(action)) {
                messageId = StringIds.viewNoAppMessage;
            }

            if (messageId != -1) {
                showToast(NotesLib.getInstance().getUi().activity, messageId);
            }

            return false;
        }
    }

    private static void showToast(final Activity activity, final int messageId) {
        // runOnUiThread lets the toast be shown even when shareFile runs off the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
            }});
    }

    /**
     * Copies the source file to a new location in the shared app directory.  The new location
     * is the .../shared_files/ directory.
     * @param pathName  The path of the source file.
     */
    private static File toSharedFile(Context context, String pathName) {
        File folder, file, sharedFile;

        file = new File(pathName);
        folder = SharedFiles.getSharedDir(context);

        // If the file is already in the shared directory, just return it.
        if (folder.getAbsolutePath().equals(file.getAbsoluteFile().getParent())) {
            // Returning here matters, because the delete below would otherwise remove the very
            // file being shared.
            return file;
        }

        // Delete all files in the shared directory.
        deleteOldSharedFiles(context);

        // Create the destination file.
        sharedFile = new File(folder, file.getName());

        // Copy.
        try {
            // On IOException the stack trace is printed and null tells shareFile to stop.
            SharedFiles.copyFile(file, sharedFile);
            return sharedFile;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void deleteOldSharedFiles(Context context) {
        try {
            File folder;
            File[] file_list;
            // This path must match the one in getSharedDir, since both are built from the files
            // dir plus shared_files.
            folder = new File(context.getFilesDir(), "shared_files");

            file_list = FileImportHelper.listFilesSafe(folder);

            // A null list skips deletion. Each delete's boolean result is ignored, so a file that
            // cannot be deleted stays.
            if (null != file_list) {
                for (File file : file_list) {
                    file.delete();
                }
            }
        } catch (Throwable t) {
            // Any failure is only traced, so sharing continues even if old files remain.
            Trace.finerIfEnabled("SharedFiles::deleteOldSharedFiles", t.toString());
        }
    }

    private static File getSharedDir(Context context) {
        // Get the shared directory.
        File sharedDir = new File(context.getFilesDir(), "shared_files");
        // If it doesn't exist, create it.
        if (!sharedDir.exists()) {
            // One directory level is enough here because getFilesDir already exists.
            sharedDir.mkdir();
        }
        return sharedDir;
    }

    private static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream. With 1024-byte chunks, a 2500-byte file takes
                // writes of 1024, 1024 and 452.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }
}
