/*
 * Rewrites the notes.ini file in the notes data directory when this app's package is replaced by
 * an update, changing "12320" to "45088" on each line that starts with "TCPIP=". The whole file is
 * read into memory first and written back only if at least one line changed, so a file with no
 * matching line is left untouched. Read and write failures are logged and swallowed, and both
 * streams are closed in the finally block.
 */
package com.pelrara.noteslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class OnUpgradeReceiver extends BroadcastReceiver {
    private void updateNotesIniPort(@NonNull Context context) {
        FileOutputStream fileOutputStream = null;
        BufferedReader bufferedReader = null;
        try {
            final String dataDirPath = NotesLib.getNotesDir(context);
            // The path is built by plain concatenation, so the directory string from getNotesDir
            // must already end with a separator to name a file inside it.
            final File notesIniFile = new File(dataDirPath + "notes.ini");

            bufferedReader = new BufferedReader(new FileReader(notesIniFile));
            final StringBuilder stringBuilder = new StringBuilder();
            String line;
            boolean updated = false;
            // readLine strips line endings and each line is re-added with '\n', so a rewritten
            // file always ends in a newline and uses '\n' endings throughout.
            while ((line = bufferedReader.readLine()) != null) {
                if(line.startsWith("TCPIP=") && line.contains("12320")) {
                    line = line.replace("12320", "45088");
                    updated = true;
                }
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }

            if(updated) {
                // Opening the stream truncates the file, which is safe only because reading has
                // already finished and the full content is in stringBuilder.
                fileOutputStream = new FileOutputStream(dataDirPath + "notes.ini");
                fileOutputStream.write(stringBuilder.toString().getBytes());
            }
        } catch (IOException e) {
            Trace.logNomad("Exception processing notes.ini");
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Trace.logNomad("Exception closing bufferedReader: " + e.getMessage());
                }
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Trace.logNomad("Exception closing fileOutputStream: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored, and only ACTION_MY_PACKAGE_REPLACED triggers
        // the rewrite.
        if ((intent == null) || (intent.getAction() == null)) return;

        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            updateNotesIniPort(context);
        }
    }
}
