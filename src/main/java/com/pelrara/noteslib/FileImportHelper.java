/*
 * Packs app and device diagnostics into zip archives and keeps a running history of past process
 * exits. Crash paths write a timestamped zip into a support folder under the NotesLib data
 * directory, and processPendingCrashes later keeps only the five newest. The send and share paths
 * build a fresh zip in the sent_logs folder, expose it through FileProvider and start a send
 * intent on a background thread. Every archive ends with the same addDiagnostics entries. The exit
 * history is a JSON document in its own SharedPreferences file: logExitHistoryAsync fills it and
 * addExitHistory copies it into each zip.
 */
package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileImportHelper {
    /**
     * Shared by the exit-history entries for their creation and exit times; millisecond precision
     * and the US locale keep the digits fixed whatever the device language.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US);

    /**
     * Returns null both for an unreadable folder and when listing a huge folder runs out of
     * memory, so every caller has to handle null before iterating.
     */
    static File[] listFilesSafe(File folder) {
        try {
            return folder.listFiles();
        } catch (OutOfMemoryError ex) {
            if (NotesLib.isReleaseBuild()) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    /**
     * ApplicationExitInfo exists only from Android R on, so older releases record nothing; the
     * work reads preferences and a system service, so it runs on its own thread instead of the
     * caller's.
     */
    public static void logExitHistoryAsync(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            new Thread(() -> saveExitHistory(context), "ExitHistoryLogger").start();
        }
    }

    /**
     * Merges the newest process exit records into the stored JSON history. On the first run it
     * fetches up to 500 records. Later runs drop the oldest entry once 500 are held and add one
     * record, so the array stays at most 500 long. For example, a first run that finds three
     * records with reasons 3, 3 and 10 ends with total 3, summary {"3":2,"10":1} and three history
     * entries numbered 1 to 3.
     */
    @SuppressLint({"NewApi"})
    private static void saveExitHistory(final Context context) {
        SharedPreferences preferences = getExitHistoryPrefs(context);
        try {
            JSONObject history = loadExitHistory(preferences);
            // A zero or missing creation stamp marks a new document, so the stamps and the counter
            // are set only once.
            if (history.optLong("createdTimeStamp", 0) == 0) {
                final Date now = new Date();
                history.put("createdTimeStamp", now.getTime());
                history.put("createdDate", timestampFormat.format(now));
                history.put("total", 0);
            }
            int total = history.optInt("total", 0);
            JSONObject summary = history.optJSONObject("summary");
            if (summary == null) {
                summary = new JSONObject();
                history.put("summary", summary);
            }
            JSONArray historyArray = history.optJSONArray("history");
            // 500 is both the first fetch size and the cap on stored entries.
            int max = 500;
            if (historyArray == null) {
                historyArray = new JSONArray();
                history.put("history", historyArray);
            } else {
                if (historyArray.length() >= 500) {
                    historyArray.remove(0);
                }
                // Once a history exists, only the most recent exit is fetched on each call.
                max = 1;
            }
            // The list comes back oldest first, so the entry numbers rise in time order.
            List<ApplicationExitInfo> trace = getExitReasons(context, max);
            for (ApplicationExitInfo info : trace) {
                ++total;
                JSONObject record = exitInfoToJson(total, info);
                historyArray.put(record);
                String reason = Integer.toString(info.getReason());
                // The summary counts exits per reason code, keyed by the code as a string because
                // JSON keys are strings.
                summary.put(reason, summary.optInt(reason, 0) + 1);
            }
            history.put("total", total);
            String jsonStr = history.toString();
            // apply() writes in the background; any JSON or system failure is caught below, and
            // the stored history stays as it was.
            preferences.edit().putString("exit_history", jsonStr).apply();
        } catch (Exception e) {
            Trace.fineIfEnabled("LogManager::getLastExitHistory", e.toString());
        }
    }

    /**
     * The caller owns the returned stream and must close it; closing also closes the file stream.
     */
    private static ZipOutputStream openZipStream(final String fname) throws FileNotFoundException {
        FileOutputStream fos = new FileOutputStream(fname);
        return new ZipOutputStream(fos);
    }

    /**
     * Keeps only the five newest crash zips in the support folder. Nothing happens when the data
     * directory is unknown, the folder cannot be listed, or it holds five or fewer reports.
     */
    public static void deleteOldCrashReports() {
        final String storageDir = getDataDir();
        if (storageDir == null) return;
        final File dir = new File(storageDir + "/IBM_TECHNICAL_SUPPORT");
        String[] crashFiles = dir.list((dir1, name) -> name.startsWith("Crash_"));
        if (!(crashFiles != null && crashFiles.length > 5)) return;

        List<String> list = Arrays.asList(crashFiles);
        // The names embed a year-first timestamp, so a descending string sort puts the newest
        // first; with seven reports, indexes 5 and 6 (the two oldest) are deleted.
        list.sort((o1, o2) -> o1.compareTo(o2) * -1);
        for (int i = 5; i < list.size(); i++) {
            new File(dir, list.get(i)).delete();
        }
    }

    /**
     * Runs once the crash zips have been copied into an outgoing log archive, so they are not sent
     * twice; files without the "Crash_" prefix are kept.
     */
    private static void deleteCrashReports(final String storageDir) {
        File[] files = listFilesSafe(new File(storageDir + "/IBM_TECHNICAL_SUPPORT"));
        if (files != null) for (File file : files) {
            if (file.getName().startsWith("Crash_")) {
                file.delete();
            }
        }
    }

    /**
     * Writes a crash zip holding the stack trace of thr, if given, followed by the shared
     * diagnostics; an I/O failure is only printed, so the caller is never interrupted.
     */
    public static void writeCrashReport(Context context, Throwable thr) {
        final String storageDir = getDataDir();
        if (storageDir == null) return;

        String reportPath = storageDir + "/IBM_TECHNICAL_SUPPORT/Crash_" +
                DateFormat.format("yyyy-MM-dd_kkmmss", new Date()) + ".zip";
        // The support folder may not exist yet, and FileOutputStream cannot create missing parent
        // folders.
        new File(reportPath).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(reportPath);
             ZipOutputStream zipOut = new ZipOutputStream(out)) {
            if (thr != null) {
                zipOut.putNextEntry(new ZipEntry("stacktrace.txt"));
                StringWriter writer = new StringWriter();
                thr.printStackTrace(new PrintWriter(writer));
                zipOut.write(writer.toString().getBytes(StandardCharsets.UTF_8));
                zipOut.closeEntry();

                // Records a short crash summary with the system so that later ApplicationExitInfo
                // records carry it.
                setCrashProcessStateSummary(context, thr);
                // Out-of-memory crashes also get the VM reference tables dumped to the log before
                // the logcat copy is taken.
                if (thr instanceof OutOfMemoryError) {
                    dumpReferenceTables();
                }
            }
            addDiagnostics(context, zipOut);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void addFile(final File f, final ZipOutputStream zipOut) throws IOException {
        addFileWithPrefix(f, zipOut, "");
    }

    /**
     * Stores one file under prefix plus its name; the prefix is empty or ends with "/". A missing
     * file is skipped silently. The input is opened before the entry starts, so an unreadable file
     * throws without leaving an empty entry.
     */
    private static void addFileWithPrefix(final File f, final ZipOutputStream zipOut, final String prefix) throws IOException {
        if (!f.exists()) return;
        byte[] data = new byte[8192];
        try (FileInputStream fin = new FileInputStream(f)) {
            zipOut.putNextEntry(new ZipEntry(prefix + f.getName()));
            int nRead;
            while ((nRead = fin.read(data)) > 0) {
                zipOut.write(data, 0, nRead);
            }
            zipOut.closeEntry();
        }
    }

    /**
     * Adds the app's own support log folder and the setup log zip, if either exists. A failed
     * package lookup propagates, and in createLogZipUri that aborts the whole archive.
     */
    private static void addAppSupportLogs(final Context context, final ZipOutputStream zipOut) throws PackageManager.NameNotFoundException {
        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        final File dataDir = new File(pi.applicationInfo.dataDir);
        final File logsDir = new File(dataDir, "panagenda");
        // Files in that folder land under a folder of the same name inside the zip.
        if (logsDir.isDirectory()) {
            addDirectoryWithPrefix(logsDir, zipOut, "panagenda");
        }
        final File zipFile = new File(context.getFilesDir(), "setup_logs.zip");
        if (zipFile.exists()) {
            try {
                addFile(zipFile, zipOut);
            } catch (IOException e) {
                Trace.fineIfEnabled("LogManager::saveMarvelClientLogs", e.toString());
            }
        }
    }

    /**
     * Builds a crash zip for a native crash found through the marker file, writing the marker's
     * time and contents as one line, followed by the shared diagnostics.
     */
    public static void writeNativeCrashReport(Context context) {
        final String storageDir = getDataDir();
        if (storageDir == null) return;

        String reportPath = storageDir + "/IBM_TECHNICAL_SUPPORT/Crash_" +
                DateFormat.format("yyyy-MM-dd_kkmmss", new Date()) + ".zip";
        new File(reportPath).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(reportPath)) {
            try (ZipOutputStream zipOut = new ZipOutputStream(out)) {
                File crashFileHandle = getNativeCrashFile();
                if (crashFileHandle != null && crashFileHandle.exists()) {
                    try {
                        byte[] data = new byte[8192];
                        FileInputStream fin = new FileInputStream(crashFileHandle);
                        // A single read of at most 8192 bytes; the marker is expected to be short.
                        int n = fin.read(data);
                        fin.close();
                        String crashPid = "";
                        if (n > 2) {
                            String s = new String(data);
                            // Drops the last byte read, and a read of two bytes or fewer leaves
                            // the id empty.
                            crashPid = s.substring(0, n - 1);
                        }
                        Date d = new Date(crashFileHandle.lastModified());
                        Instant instant = Instant.ofEpochMilli(d.getTime());
                        // The marker's modification time in the device time zone as ISO local
                        // date-time, with no offset shown.
                        String timestamp = DateTimeFormatter.ISO_LOCAL_DATE_TIME.withLocale(Locale.getDefault()).withZone(ZoneId.systemDefault()).format(instant).trim();
                        // The line is the time, a dot, then the marker text.
                        String crashInfo = timestamp + "." + crashPid;
                        zipOut.putNextEntry(new ZipEntry("native_crash.txt"));
                        zipOut.write(crashInfo.getBytes(StandardCharsets.UTF_8));
                        zipOut.closeEntry();
                    } catch (NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }
                addDiagnostics(context, zipOut);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void setCrashProcessStateSummary(Context context, Throwable thr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Throwable cause = getRootCause(thr);
            String category = cause.getClass().getSimpleName().replace("Exception", "");
            // A cause without frames counts as one frame with no file name and no line.
            StackTraceElement frame = cause.getStackTrace().length > 0 ? cause.getStackTrace()[0] : new StackTraceElement("", "", null, -1);
            String file = Objects.toString(frame.getFileName(), "");
            // Only a ".java" suffix is cut; other file names stay whole.
            if (file.endsWith(".java")) file = file.substring(0, file.length() - 5); // cut ".java"
            String where = category + "(" + file;
            int lineNumber = frame.getLineNumber();
            where += ":" + lineNumber;
            String message = cause.getMessage();
            // Falls back to the outer throwable's message; if that is also null, string
            // concatenation appends the text "null".
            if (message == null || message.isEmpty()) message = thr.getMessage();
            where += ")" + message;
            byte[] data = where.getBytes(StandardCharsets.UTF_8);
            // Limited to the first 128 bytes for setProcessStateSummary, so a long message is cut
            // and may end inside a multibyte UTF-8 character.
            if (data.length > 128) {
                byte[] truncated = new byte[128];
                System.arraycopy(data, 0, truncated, 0, 128);
                data = truncated;
            }
            am.setProcessStateSummary(data);
        }
    }

    /**
     * Converts one exit record to JSON; num is the running history counter, not an index into the
     * system list.
     */
    @SuppressLint({"NewApi"})
    private static JSONObject exitInfoToJson(int num, ApplicationExitInfo exitInfo) throws JSONException {
        JSONObject record = new JSONObject();
        record.put("num", num);
        record.put("date", timestampFormat.format(new Date(exitInfo.getTimestamp())));
        record.put("reason", exitInfo.getReason());
        record.put("description", exitInfo.getDescription());
        byte[] state = exitInfo.getProcessStateSummary();
        if (state != null) {
            // The summary bytes are decoded with the platform default charset.
            record.put("state", new String(state));
        }
        // The record's own text form, minus its class-name prefix, keeps every field the explicit
        // keys leave out.
        record.put("details", exitInfo.toString().replace("ApplicationExitInfo(", ""));
        return record;
    }

    /**
     * Zips the logs off the main thread and then opens a mail composer with the zip attached. A
     * null context falls back to the current UI activity. If no context or zip is available,
     * nothing is shown at all.
     */
    public static void sendLogsByEmail(Context context, final String subject, final String body) {
        new Thread(() -> {
            Context ctx = resolveContext(context);
            Uri attachment = createLogZipUri(ctx);
            if (attachment == null) return;
            Intent intent = buildLogEmailIntent(getSupportEmailAddress(ctx), subject, body);
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            try {
                ctx.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                showNoMailAppError(ctx, ex);
            }
        }).start();
    }

    /**
     * Same archive as sendLogsByEmail, offered to any app that accepts a zip through a system
     * chooser; failure reuses the no-mail-app message.
     */
    public static void shareLogs(Context context) {
        new Thread(() -> {
            Context ctx = resolveContext(context);
            Uri attachment = createLogZipUri(ctx);
            if (attachment == null) return;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.setType("application/zip");
            Intent chooser = Intent.createChooser(intent, null);
            try {
                ctx.startActivity(chooser);
            } catch (ActivityNotFoundException ex) {
                showNoMailAppError(ctx, ex);
            }
        }).start();
    }

    private static void addDirectory(final File f, final ZipOutputStream zipOut) {
        addDirectoryWithPrefix(f, zipOut, null);
    }

    /**
     * Copies a directory tree into the zip, each entry named by its path below f under prefix.
     * With prefix "p", the file sub/a.log becomes "p/sub/a.log"; a null prefix puts top-level
     * files at the zip root. An I/O error stops the rest of that directory level, but a parent
     * level goes on, because each recursive call catches its own errors.
     */
    private static void addDirectoryWithPrefix(final File f, final ZipOutputStream zipOut, final String prefix) {
        if (!f.exists()) return;
        String pref = (prefix == null) ? "" : prefix + "/";
        try {
            File[] files = listFilesSafe(f);
            if (files != null) {
                for (File childf : files) {
                    if (childf.isDirectory()) {
                        addDirectoryWithPrefix(childf, zipOut, pref + childf.getName());
                    } else {
                        addFileWithPrefix(childf, zipOut, pref);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The native report is written before the marker is deleted, so a failed write does not lose
     * the marker silently. Pruning runs on every call.
     */
    public static void processPendingCrashes(Context context) {
        File crashFileHandle = getNativeCrashFile();
        if (crashFileHandle != null && crashFileHandle.exists()) {
            writeNativeCrashReport(context);
            crashFileHandle.delete();
        }
        deleteOldCrashReports();
    }

    /**
     * Removes earlier outgoing zips so that only the one being built remains in sent_logs.
     */
    private static void clearSentLogs(final Context context) {
        final File logsDir = new File(context.getFilesDir(), "sent_logs");
        File[] files = listFilesSafe(logsDir);
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Reaches Debug.dumpReferenceTables through reflection on a private constructor; Throwable is
     * caught because this runs while a crash is already being handled.
     */
    private static void dumpReferenceTables() {
        System.out.println("Dumping reference tables");
        try {
            Class<?> debugClass = Class.forName("android.os.Debug");
            Method dumpReferenceTables = debugClass.getDeclaredMethod("dumpReferenceTables");
            Constructor<?> constructor = debugClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object debugInstance = constructor.newInstance();
            dumpReferenceTables.invoke(debugInstance);
        } catch (Throwable e) {
            System.out.println("Unable to dump reference tables: " + e.getMessage());
        }
    }

    /**
     * The entry is always opened and closed. A lookup failure writes the exception text in place
     * of the restrictions, and an empty result is written as a plain "not managed" note.
     */
    private static void addAppRestrictions(Context context, ZipOutputStream zipOut) throws IOException {
        zipOut.putNextEntry(new ZipEntry("appRestrictions.txt"));
        try {
            String s = AppRestrictionsManager.getInstance().dumpRestrictions(context);
            if (s.isEmpty()) s = "Not MDM managed";
            zipOut.write(s.getBytes());
        } catch (Exception e) {
            zipOut.write(e.toString().getBytes());
        }
        zipOut.closeEntry();
    }

    /**
     * Writes an HTML page with application, device, runtime and firmware tables. An exception in
     * the first two tables is written into the page, and the runtime and firmware tables still
     * follow.
     */
    private static void addAppInfo(Context context, ZipOutputStream zipOut) throws IOException {
        zipOut.putNextEntry(new ZipEntry("android_appInfo.html"));
        zipOut.write("<html><body>".getBytes());
        try {
            zipOut.write("<h1>Application</h1><table>\n".getBytes());
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                zipOut.write(("<tr><td>Label:</td><td>" + pi.applicationInfo.loadLabel(pm) + "</td></tr>\n").getBytes());
                zipOut.write(("<tr><td>Package Name:</td><td>" + pi.packageName + "</td></tr>\n").getBytes());
                zipOut.write(("<tr><td>Version Name:</td><td>" + pi.versionName + "</td></tr>\n").getBytes());
                zipOut.write(("<tr><td>Version Code:</td><td>" + pi.versionCode + "</td></tr>\n").getBytes());
                zipOut.write(("<tr><td>First Install Time:</td><td>" + java.text.DateFormat.getDateTimeInstance().format(new Date(pi.firstInstallTime)) + "</td></tr>\n").getBytes());
                zipOut.write(("<tr><td>Last Update Time:</td><td>" + java.text.DateFormat.getDateTimeInstance().format(new Date(pi.lastUpdateTime)) + "</td></tr>\n").getBytes());
                zipOut.write("</table>".getBytes());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            zipOut.write("<h1>Device</h1><table>\n".getBytes());
            zipOut.write(("<tr><td>Brand:</td><td>" + android.os.Build.BRAND + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>Device:</td><td>" + android.os.Build.DEVICE + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>Manufacturer:</td><td>" + android.os.Build.MANUFACTURER + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>Model:</td><td>" + android.os.Build.MODEL + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>Id:</td><td>" + android.os.Build.ID + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>Product:</td><td>" + android.os.Build.PRODUCT + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>Display:</td><td>" + android.os.Build.DISPLAY + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>Tags:</td><td>" + android.os.Build.TAGS + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>Type:</td><td>" + android.os.Build.TYPE + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>Board:</td><td>" + android.os.Build.BOARD + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>CPU_ABI:</td><td>" + android.os.Build.CPU_ABI + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>Fingerprint:</td><td>" + android.os.Build.FINGERPRINT + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>Host:</td><td>" + android.os.Build.HOST + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>User:</td><td>" + android.os.Build.USER + "</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>Time:</td><td>" + java.text.DateFormat.getDateTimeInstance().format(new Date(android.os.Build.TIME)) + "</td></tr>\n").getBytes());
            DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display[] displays = dm.getDisplays();
            for (Display d : displays) {
                DisplayMetrics realMetrics = new DisplayMetrics();
                d.getRealMetrics(realMetrics);
                // The line shows the raw metrics, the size in dp from the physical dpi, and the
                // size in the library's logical units.
                zipOut.write(("<tr><td>Display:</td><td>" + d.getName() + "-" + realMetrics.toString()
                        + toDp(realMetrics.widthPixels, realMetrics.xdpi) + "dp x" + toDp(realMetrics.heightPixels, realMetrics.ydpi) + "dp"
                        + ", notes:" +
                        NotesLib.getInstance().toLogicalX(realMetrics.widthPixels) + "x" + NotesLib.getInstance().toLogicalY(realMetrics.heightPixels)
                        + ", densityDpi=" + realMetrics.densityDpi
                        + "</td></tr>\n").getBytes());
            }
            if (NotesLib.getInstance() != null) {
                NotesUI ui = NotesLib.getInstance().getUi();
                if (ui != null) {
                    zipOut.write(("<tr><td>is Phone?:</td><td>" + (ui.isPhone() ? "Yes" : "No") + "</td></tr>\n").getBytes());
                }
            }
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            String supportedGles = configurationInfo.getGlEsVersion();
            zipOut.write(("<tr><td>GLES version:</td><td>" + supportedGles + "</td></tr>\n").getBytes());
        } catch (Exception e) {
            zipOut.write(("<tr>Exception saving appInfo " + e.getLocalizedMessage() + "\n").getBytes());
            // The autoflushing writer is not closed, because closing it would close the zip stream
            // itself.
            e.printStackTrace(new PrintWriter(zipOut, true));
            zipOut.write("</td></tr>".getBytes());
        }
        zipOut.write("</table>\n".getBytes());
        zipOut.write("<h1>Runtime</h1><table>\n".getBytes());
        final File root = Environment.getRootDirectory();
        String rootPath = root.getAbsolutePath();
        StatFs stat = new StatFs(rootPath);
        // 0x100000 is 1,048,576 bytes per MB; integer division rounds down, so 1,610,612,736 bytes
        // shows as 1536MB.
        long rootTotal = (stat.getTotalBytes() / 0x100000);
        long rootAvailable = (stat.getFreeBytes() / 0x100000);
        zipOut.write(("<tr><td>Root Directory Path:</td><td>" + rootPath + "</td></tr>\n").getBytes());
        zipOut.write(("<tr><td>Root Directory Total:</td><td>" + rootTotal + "MB</td></tr>\n").getBytes());
        zipOut.write(("<tr><td>Root Directory Free:</td><td>" + rootAvailable + "MB</td></tr>\n").getBytes());
        final File dt = Environment.getDataDirectory();
        String dataPath = dt.getAbsolutePath();
        stat = new StatFs(dataPath);
        long dataTotal = (stat.getTotalBytes() / 0x100000);
        long dataAvailable = (stat.getFreeBytes() / 0x100000);
        zipOut.write(("<tr><td>Data Directory Path:</td><td>" + dataPath + "</td></tr>\n").getBytes());
        zipOut.write(("<tr><td>Data Directory Total:</td><td>" + dataTotal + "MB</td></tr>\n").getBytes());
        zipOut.write(("<tr><td>Data Directory Free:</td><td>" + dataAvailable + "MB</td></tr>\n").getBytes());
        Runtime runtime = Runtime.getRuntime();
        long ramTotal = runtime.totalMemory() / 0x100000;
        long ramFree = runtime.freeMemory() / 0x100000;
        zipOut.write(("<tr><td>Java Runtime Total:</td><td>" + ramTotal + "MB</td></tr>\n").getBytes());
        zipOut.write(("<tr><td>Java Runtime Free:</td><td>" + ramFree + "MB</td></tr>\n").getBytes());
        ramTotal = Debug.getNativeHeapSize() / 0x100000;
        ramFree = Debug.getNativeHeapFreeSize() / 0x100000;
        zipOut.write(("<tr><td>Heap Total:</td><td>" + ramTotal + "MB</td></tr>\n").getBytes());
        zipOut.write(("<tr><td>Heap Free:</td><td>" + ramFree + "MB</td></tr>\n").getBytes());
        // A null ActivityManager makes requireNonNull throw, and the two system memory rows are
        // then left out.
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            Objects.requireNonNull(activityManager).getMemoryInfo(mi);
            ramTotal = mi.totalMem / 0x100000;
            ramFree = mi.availMem / 0x100000;
            zipOut.write(("<tr><td>Native Total:</td><td>" + ramTotal + "MB</td></tr>\n").getBytes());
            zipOut.write(("<tr><td>Native Free:</td><td>" + ramFree + "MB</td></tr>\n").getBytes());
        } catch (NullPointerException ignored) {
        }
        zipOut.write("</table>".getBytes());
        zipOut.write("<h1>Firmware</h1><table>\n".getBytes());
        zipOut.write(("<tr><td>SDK:</td><td>" + Build.VERSION.SDK_INT + "</td></tr>\n").getBytes());
        zipOut.write(("<tr><td>Release:</td><td>" + Build.VERSION.RELEASE + "</td></tr>\n").getBytes());
        zipOut.write(("<tr><td>Codename:</td><td>" + Build.VERSION.CODENAME + "</td></tr>\n").getBytes());
        zipOut.write(("<tr><td>Incremental:</td><td>" + Build.VERSION.INCREMENTAL + "</td></tr>\n").getBytes());
        zipOut.write("</table>".getBytes());
        zipOut.write("</body></html>\n".getBytes());
        zipOut.closeEntry();
    }

    /**
     * Copies the stored exit history, indented by two spaces, only on releases that record it; a
     * read or parse error writes the exception text instead.
     */
    private static void addExitHistory(Context context, ZipOutputStream zipOut) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            zipOut.putNextEntry(new ZipEntry("exitHistory.txt"));
            try {
                SharedPreferences preferences = getExitHistoryPrefs(context);
                JSONObject history = loadExitHistory(preferences);
                String s = history.toString(2);
                zipOut.write(s.getBytes());
            } catch (Exception e) {
                zipOut.write(e.toString().getBytes());
            }
            zipOut.closeEntry();
        }
    }

    /**
     * Lists every file under the app's "notes" directory with its size, canonical path and SHA-1,
     * then a total line. For example, a 1234567-byte file is listed as "    1,234,567 bytes " plus
     * its path, padded to 13 columns. Any failure during the walk leaves this entry out, because
     * the entry is opened only after the listing is built.
     */
    private static void addFileList(Context context, ZipOutputStream zipOut) throws IOException {
        StringBuilder sb = new StringBuilder(1000);
        try {
            // A one-element array, since the anonymous visitor can only update state through a
            // final reference.
            final long[] total = {0};
            java.nio.file.FileVisitor<java.nio.file.Path> visitor = new SimpleFileVisitor<java.nio.file.Path>() {
                @Override
                public FileVisitResult visitFile(
                        java.nio.file.Path path, BasicFileAttributes attrs)
                        throws IOException {
                    File f = path.toFile();
                    if (f.isFile()) {
                        String canonicalPath = f.getCanonicalPath();
                        long size = f.length();
                        total[0] += size;
                        String s = String.format(Locale.US, "%,13d bytes ", size);
                        sb.append(s);
                        sb.append(canonicalPath);
                        // support files are listed without a checksum
                        if (!canonicalPath.contains("IBM_TECHNICAL_SUPPORT")) {
                            sb.append("   sha1: ").append(sha1Of(f));
                        }
                        sb.append('\n');
                    }
                    return FileVisitResult.CONTINUE;
                }
            };
            final File notesDir = context.getDir("notes", Context.MODE_PRIVATE);
            Files.walkFileTree(notesDir.toPath(), visitor);
            String tot = String.format(Locale.US, "\n%,13d bytes total\n", total[0]);
            sb.append(tot);
        } catch (Exception ignored) {
            return;
        }
        zipOut.putNextEntry(new ZipEntry("fileList.txt"));
        zipOut.write(sb.toString().getBytes());
        zipOut.closeEntry();
    }

    /**
     * Adds the entries common to every archive, in a fixed order. An I/O error from any step
     * propagates and leaves the later entries out.
     */
    private static void addDiagnostics(Context context, ZipOutputStream zipOut) throws IOException {
        addLogcat(zipOut);
        addAppInfo(context, zipOut);
        addPreferences(context, zipOut);
        addAppRestrictions(context, zipOut);
        addExitHistory(context, zipOut);
        addFileList(context, zipOut);
        File ini = new File(NotesLib.getNotesDir(context), "mc_app_restrictions.ini");
        addFile(ini, zipOut);
    }

    private static boolean isSensitiveKey(String key) {
        return false;
    }

    private static void addLogcat(ZipOutputStream zipOut) throws IOException {
        // "-d" makes logcat print its buffer and exit, so reading ends at end of stream instead of
        // blocking.
        Process process = Runtime.getRuntime().exec("logcat -d");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        zipOut.putNextEntry(new ZipEntry("logcat.txt"));
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            zipOut.write(line.getBytes(StandardCharsets.UTF_8));
            zipOut.write("\n".getBytes());
        }
        zipOut.closeEntry();
        bufferedReader.close();
        process.destroy();
    }

    /**
     * Writes each default preference as one key=value line, using the value's toString form.
     */
    private static void addPreferences(Context context, final ZipOutputStream zipOut) throws IOException {
        zipOut.putNextEntry(new ZipEntry("preferences.txt"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        java.util.Map<String, ?> values = prefs.getAll();
        StringBuilder sb = new StringBuilder(200);
        for (java.util.Map.Entry<String, ?> e : values.entrySet()) {
            // One builder is reused and emptied for each entry.
            sb.setLength(0);
            sb.append(e.getKey()).append("=");
            if (isSensitiveKey(e.getKey())) {
                sb.append("******");
            } else {
                sb.append(e.getValue());
            }
            zipOut.write(sb.toString().getBytes());
            zipOut.write("\n".getBytes());
        }
        zipOut.closeEntry();
    }

    /**
     * Follows getCause until it is null, so the innermost throwable is returned; a throwable
     * without a cause returns itself.
     */
    private static Throwable getRootCause(Throwable thr) {
        Throwable cause;
        while ((cause = thr.getCause()) != null) {
            thr = cause;
        }
        return thr;
    }

    /**
     * Falls back to the UI's activity only when no context was passed, and may still return null.
     */
    private static Context resolveContext(Context context) {
        if (context == null && NotesLib.getInstance() != null) {
            NotesUI ui = NotesLib.getInstance().getUi();
            if (ui != null) {
                context = ui.getActivity();
            }
        }
        return context;
    }

    /**
     * Null means the library could not be obtained or threw; every caller then skips the
     * data-directory files.
     */
    private static String getDataDir() {
        String ret = null;
        try {
            NotesLib notesLib = NotesLib.getOrCreate();
            if (notesLib == null) return null;
            ret = notesLib.datadir;
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * Passing pid 0 asks for the records of any process in this package. The system lists the
     * newest first, so the list is reversed to put the oldest first.
     */
    private static List<ApplicationExitInfo> getExitReasons(Context context, int maxNum) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> trace = am.getHistoricalProcessExitReasons(context.getPackageName(), 0, maxNum);
            Collections.reverse(trace);
            return trace;
        }
        return Collections.emptyList();
    }

    /**
     * A missing key reads as "{}", an empty object; stored text that is not valid JSON throws
     * JSONException.
     */
    private static JSONObject loadExitHistory(SharedPreferences preferences) throws JSONException {
        return new JSONObject(preferences.getString("exit_history", "{}"));
    }

    private static SharedPreferences getExitHistoryPrefs(Context context) {
        return context.getSharedPreferences("exitHistory", Context.MODE_PRIVATE);
    }

    public static String getSupportEmailAddress(Context context) {
        return context.getString(StringRes.supportEmail);
    }

    /**
     * Builds a send intent with the mail MIME type. A null address or subject falls back to a
     * built-in recipient and subject, and a null body adds no text extra.
     */
    public static Intent buildLogEmailIntent(String defaultSupportEmail,
                                             String subject,
                                             String body) {
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        // handle defaults
        if (defaultSupportEmail == null) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"logs@support.example"});
        } else {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{defaultSupportEmail});
        }
        if (subject == null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Nomad Android logs");
        } else {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        }

        return emailIntent;
    }

    private static File getNativeCrashFile() {
        String storageDir = getDataDir();
        if (storageDir != null) {
            return new File(storageDir + "/native_crash.txt");
        }
        return null;
    }

    private static File createLogZipFile(Context context) throws IOException {
        File logsDir = new File(context.getFilesDir(), "sent_logs");
        if (!logsDir.exists()) {
            logsDir.mkdir();
        }
        // file will be deleted upon exit:
        File logfile = File.createTempFile("nomad", ".zip", logsDir);
        logfile.deleteOnExit();
        return logfile;
    }

    /**
     * Returns the hex SHA-1 of the file. Any failure returns the exception text in place of the
     * hash, so the listing line is still written.
     */
    private static String sha1Of(File f) {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("sha1");
        } catch (RuntimeException | NoSuchAlgorithmException e) {
            return e.toString();
        }

        try (InputStream is = new FileInputStream(f)) {
            byte[] data = new byte[8192];
            int nRead;
            while ((nRead = is.read(data)) > 0) {
                sha1.update(data, 0, nRead);
            }
            byte[] digest = sha1.digest();
            // Signum 1 keeps the digest positive; toString(16) drops leading zeros, and the
            // padding restores them, so a digest that starts 0x0a shows as "0a…" across 40 digits.
            BigInteger bigInt = new BigInteger(1, digest);
            String sha1str = bigInt.toString(16);
            sha1str = String.format("%40s", sha1str).replace(' ', '0');
            return sha1str;
        } catch (RuntimeException | IOException e) {
            return e.toString();
        }
    }

    /**
     * Builds the outgoing log zip and returns a content URI for it, or null on any failure. The
     * support folder, app logs and log file are included only when the data directory exists.
     */
    private static Uri createLogZipUri(final Context context) {
        if (context == null) return null;
        clearSentLogs(context);
        ZipOutputStream zipOut = null;
        try {
            long begin = SystemClock.elapsedRealtime();
            File dest = createLogZipFile(context);
            zipOut = openZipStream(dest.getAbsolutePath());
            final String storageDir = getDataDir();
            if (storageDir != null && new File(storageDir).exists()) {
                addDirectory(new File(storageDir + "/IBM_TECHNICAL_SUPPORT"), zipOut);
                addAppSupportLogs(context, zipOut);
                addFile(new File(storageDir + "/log.nsf"), zipOut);
            }
            addDiagnostics(context, zipOut);
            // Closing before sharing writes the zip's central directory, without which the
            // receiving app could not open the file.
            zipOut.close();
            long end = SystemClock.elapsedRealtime();
            Trace.finestIfEnabled("LogManager::getZippedLogsUri", "creating log zip file took " + (end - begin) + " ms");
            // The authority must match a FileProvider declared under the package name plus
            // ".fileprovider".
            final Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", dest);
            // Crash reports are deleted only after they were copied into a zip that was fully
            // written.
            deleteCrashReports(storageDir);
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (zipOut != null) zipOut.close();
            } catch (IOException ignored) {
            }
            // The partly written zip stays on disk until the next clearSentLogs call.
            return null;
        }
    }

    /**
     * A toast has to be shown on the main thread. From another thread only an Activity context can
     * post it there, so with any other context no toast appears, though the stack trace is still
     * printed.
     */
    private static void showNoMailAppError(final Context context, ActivityNotFoundException ex) {
        Runnable r = new Runnable() {
            public void run() {
                String noMailApp = context.getString(StringRes.noMailApp);
                Toast.makeText(context, noMailApp, Toast.LENGTH_SHORT).show();
            }
        };
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(r);
            }
        } else {
            r.run();
        }
        ex.printStackTrace();
    }

    /**
     * Converts pixels to dp against the baseline density of 160; 1080 px at 420 dpi gives 1080 *
     * 160 / 420 ≈ 411.4 dp.
     */
    private static float toDp(int pixels, float dpi) {
        return pixels * DisplayMetrics.DENSITY_DEFAULT / dpi;
    }
}
