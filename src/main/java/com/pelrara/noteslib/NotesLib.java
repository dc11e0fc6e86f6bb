package com.pelrara.noteslib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.widget.TextView;

import androidx.annotation.Keep;

import common.base.app.ProcessInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class NotesLib {
    private static NotesLib instance;

    static final String[] RESOURCE_PREFIXES = {"libnotes_iOS", "libnotes", "NotesClientStrings"};

    @Keep
    String primaryOSName = "Android";

    @Keep
    String primaryOSVersion = Build.VERSION.RELEASE;

    @Keep
    String secondaryOSName = "unknown";

    @Keep
    String secondaryOSVersion = "0,0";

    @Keep
    String productName = Build.PRODUCT;

    @Keep
    String locale = "en-US";

    @Keep
    String langinfo_D_FMT = "%m%d%y";

    @Keep
    String langinfo_D_T_FMT = "%h";

    @Keep
    String langinfo_T_FMT_AMPM = "%m%d%y";

    @Keep
    String langinfo_AM_STR = "AM";

    @Keep
    String langinfo_PM_STR = "PM";

    @Keep
    String langinfo_MON_1 = "January";

    @Keep
    String langinfo_MON_2 = "February";

    @Keep
    String langinfo_MON_3 = "March";

    @Keep
    String langinfo_MON_4 = "April";

    @Keep
    String langinfo_MON_5 = "May";

    @Keep
    String langinfo_MON_6 = "June";

    @Keep
    String langinfo_MON_7 = "July";

    @Keep
    String langinfo_MON_8 = "August";

    @Keep
    String langinfo_MON_9 = "September";

    @Keep
    String langinfo_MON_10 = "October";

    @Keep
    String langinfo_MON_11 = "November";

    @Keep
    String langinfo_MON_12 = "December";

    @Keep
    String langinfo_ABMON_1 = "Jan";

    @Keep
    String langinfo_ABMON_2 = "Feb";

    @Keep
    String langinfo_ABMON_3 = "Mar";

    @Keep
    String langinfo_ABMON_4 = "Apr";

    @Keep
    String langinfo_ABMON_5 = "May";

    @Keep
    String langinfo_ABMON_6 = "Jun";

    @Keep
    String langinfo_ABMON_7 = "Jul";

    @Keep
    String langinfo_ABMON_8 = "Aug";

    @Keep
    String langinfo_ABMON_9 = "Sep";

    @Keep
    String langinfo_ABMON_10 = "Oct";

    @Keep
    String langinfo_ABMON_11 = "Nov";

    @Keep
    String langinfo_ABMON_12 = "Dec";

    @Keep
    String langinfo_DAY_1 = "Sunday";

    @Keep
    String langinfo_DAY_2 = "Monday";

    @Keep
    String langinfo_DAY_3 = "Tuesday";

    @Keep
    String langinfo_DAY_4 = "Wednesday";

    @Keep
    String langinfo_DAY_5 = "Thursday";

    @Keep
    String langinfo_DAY_6 = "Friday";

    @Keep
    String langinfo_DAY_7 = "Saturday";

    @Keep
    String langinfo_ABDAY_1 = "Sun";

    @Keep
    String langinfo_ABDAY_2 = "Mon";

    @Keep
    String langinfo_ABDAY_3 = "Tue";

    @Keep
    String langinfo_ABDAY_4 = "Wed";

    @Keep
    String langinfo_ABDAY_5 = "Thu";

    @Keep
    String langinfo_ABDAY_6 = "Fri";

    @Keep
    String langinfo_ABDAY_7 = "Sat";

    @Keep
    int vertRes;
    @Keep
    int xAspectRatio;
    @Keep
    int xPixelsPerInch;
    @Keep
    int yAspectRatio;
    @Keep
    int yPixelsPerInch;
    int screenWidth;
    int screenHeight;
    @Keep
    int bitsPerPixel;
    @Keep
    int horzRes;
    private SharedPreferences prefs;
    private float fontScale;
    @Keep
    String datadir;
    @Keep
    String notesdir;
    @Keep
    String documentsdir;

    @Keep
    String nativeLibraryDir;
    @Keep
    String tempDir;

    private LruCache<String, String> notesResCache;
    private LruCache<String, String> uiResCache;
    private LruCache<String, String> defaultResCache;
    private boolean umlautEnabled;
    private NotesUI ui;
    Context context;

    NotesLib(Context context) throws Exception {
        initialize(context);
    }

    public int xDpi;
    public int yDpi;
    public int scaledDpi = 134;
    private int fontSizeDelta = 10;
    AtomicReference<Bundle> savedState = new AtomicReference<>(null);

    boolean cathayaStarted = false;
    final ArrayList<OutputListener> outputListeners = new ArrayList<>();
    int outputOffset = 0;

    static Boolean releaseBuild;
    final Properties cachedAssetProps = new Properties();
    final Properties currentAssetProps = new Properties();
    private boolean wssEnabledDefault = true;
    final Properties iniProperties = new Properties();
    private final StringBuffer outputBuffer = new StringBuffer(1024);
    @Keep
    private boolean doStdOutputCallback = true;

    // true when the application is not flagged as debuggable
    public static boolean isReleaseBuild() {
        if (releaseBuild == null) {
            try {
                releaseBuild = (NomadApplication.getAppContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != ApplicationInfo.FLAG_DEBUGGABLE;
            } catch (Exception e) {
                releaseBuild = Boolean.TRUE;
            }
        }
        return releaseBuild;
    }

    private void pumpStdOutput() {
        readStdOutput(outputBuffer);
    }

    private void dispatchOutput() {
        String output;
        synchronized (this.outputBuffer) {
            output = this.outputBuffer.substring(this.outputOffset);
            this.outputBuffer.setLength(0);
            this.outputOffset = this.outputBuffer.length();
        }
        synchronized (this.outputListeners) {
            Iterator<OutputListener> it = this.outputListeners.iterator();
            while (it.hasNext()) {
                it.next().onOutput(output);
            }
        }
    }

    // Reads notes.ini into properties; keys only in the given set are appended,
    // keys marked for removal are deleted from the file.
    private void mergeIniProperties(Properties properties) throws IOException {
        Properties remaining = (Properties) properties.clone();
        try {
            File file = new File(new File(this.notesdir), "notes.ini");
            IniFile iniFile = new IniFile();
            iniFile.load(file);
            while (true) {
                String line = iniFile.readLine();
                if (line == null) {
                    break;
                }
                int separator = line.indexOf('=');
                if (separator != -1) {
                    String key = line.substring(0, separator).trim();
                    String value = "";
                    if (line.length() > separator + 1) {
                        value = line.substring(separator + 1).trim();
                    }
                    for (String remainingKey : (Set<String>) (Set) remaining.keySet()) {
                        if (remainingKey.equals(key)) {
                            if ("__notes_lib_remove_ini_key_value__".equals(remaining.getProperty(key))) {
                                iniFile.removeLine();
                            }
                            remaining.remove(key);
                            break;
                        }
                    }
                    properties.setProperty(key, value);
                }
            }
            if (remaining.size() > 0) {
                Iterator<Object> it = remaining.keySet().iterator();
                while (it.hasNext()) {
                    String remainingKey = (String) it.next();
                    if ("__notes_lib_remove_ini_key_value__".equals(remaining.getProperty(remainingKey))) {
                        it.remove();
                        properties.remove(remainingKey);
                    }
                }
            }
            if (remaining.size() > 0) {
                for (String remainingKey : (Set<String>) (Set) remaining.keySet()) {
                    iniFile.appendLine(remainingKey + "=" + remaining.getProperty(remainingKey));
                }
                iniFile.save(file);
            }
        } catch (IOException e) {
            Trace.logNomad("exception parsing notes.ini: " + e.getMessage());
            throw e;
        }
    }

    private static void loadProperties(Properties properties, InputStream fileInputStream) {
        properties.clear();
        try {
            if (fileInputStream != null) {
                properties.load(fileInputStream);
            } else {
                Trace.logNomad("no files properties found");
            }
        } catch (IOException e) {
            Trace.logNomad("Exception while loading properties file: " + e.toString());
        } finally {
            try {
                Objects.requireNonNull(fileInputStream);
                fileInputStream.close();
            } catch (IOException | NullPointerException e) {
                Trace.logNomad("Exception while closing input stream: " + e.toString());
            }
        }
    }

    private void startStdOutputRedirect() {
        redirectStdOutput();
        new Thread(() -> pumpStdOutput(), "JniOutputRedirector").start();
    }

    public static void setInstance(NotesLib notesLib) {
        instance = notesLib;
    }

    private void applyWssSettings(SharedPreferences sharedPreferences, Properties properties) {
        if (sharedPreferences.getBoolean("dark_wss_enabled", isWssEnabled())) {
            properties.setProperty("WSS", "TCP,0,15,0,,45088,");
            properties.setProperty("WSS_TcpConnectTimeout", "0,5");
            properties.setProperty("WSS_TcpClientEnableJSWS", "1");
            properties.setProperty("Ports", "WSS,TCPIP");
            properties.setProperty("NotesNet1", "Android|1|WSS|TCP, 0, 15, 0|TCP/IP");
            if (sharedPreferences.getBoolean("wss_scaffold_setup", false)) {
                properties.setProperty("WSS_SCAFFOLD_SETUP", "1");
            } else {
                properties.setProperty("WSS_SCAFFOLD_SETUP", "__notes_lib_remove_ini_key_value__");
            }
        } else {
            properties.setProperty("WSS", "__notes_lib_remove_ini_key_value__");
            properties.setProperty("WSS_TcpConnectTimeout", "__notes_lib_remove_ini_key_value__");
            properties.setProperty("WSS_TcpClientEnableJSWS", "__notes_lib_remove_ini_key_value__");
            properties.setProperty("WSS_TcpClientAllowUntrusted", "__notes_lib_remove_ini_key_value__");
            properties.setProperty("NotesNet1", "__notes_lib_remove_ini_key_value__");
            properties.setProperty("Ports", "TCPIP");
        }
    }

    private void configureScreen(Context context) {
        if (this.prefs.contains("device_scaled_dpi")) {
            this.scaledDpi = this.prefs.getInt("device_scaled_dpi", this.scaledDpi);
        } else {
            this.prefs.edit().putInt("device_scaled_dpi", this.scaledDpi).apply();
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (!this.prefs.contains("fontSizeDelta")) {
            this.prefs.edit().putInt("fontSizeDelta", this.fontSizeDelta).apply();
        } else {
            this.fontSizeDelta = this.prefs.getInt("fontSizeDelta", 4);
        }
        if (this.prefs.contains("user_scaling")) {
            applyUserScaling(this.prefs);
        }
        this.xDpi = Math.round(displayMetrics.xdpi);
        this.yDpi = Math.round(displayMetrics.ydpi);
        this.xAspectRatio = 1;
        this.yAspectRatio = 1;
        this.bitsPerPixel = 24;
        this.screenWidth = displayMetrics.widthPixels;
        this.screenHeight = displayMetrics.heightPixels;
        this.xPixelsPerInch = 96;
        this.yPixelsPerInch = 96;
        this.horzRes = toLogicalX(this.screenWidth);
        this.vertRes = toLogicalY(this.screenHeight);
        StringBuilder sb = new StringBuilder();
        if (this.horzRes < this.vertRes) {
            sb.append(this.horzRes);
            sb.append(",");
            sb.append(this.vertRes);
        } else {
            sb.append(this.vertRes);
            sb.append(",");
            sb.append(this.horzRes);
        }
        this.secondaryOSVersion = sb.toString();
        TextView textView = new TextView(context);
        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(textView.getTypeface());
        textPaint.setTextSize(125.0f);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float lineHeight = toLogicalYF(fontMetrics.bottom - fontMetrics.top);
        this.fontScale = 280.0f / displayMetrics.densityDpi * 125.0f * (72.0f / lineHeight) / 72.0f;
    }

    @SuppressLint("ApplySharedPref")
    private void setupNotesIni(Context context) {
        try {
            Properties properties = new Properties();
            boolean syncOptionFlags = true;
            int debugFlags = 0;
            boolean syncDebugFlags;
            if (this.prefs.contains("glDebugFlags")) {
                int storedDebugFlags;
                try {
                    storedDebugFlags = parseIntPref(this.prefs, "glDebugFlags");
                    properties.setProperty("DEBUGGINGNEMGLENABLED", "0x" + Integer.toString(storedDebugFlags, 16));
                } catch (NumberFormatException unused) {
                    storedDebugFlags = 0;
                }
                Trace.setFlags(storedDebugFlags);
                syncDebugFlags = false;
            } else {
                syncDebugFlags = true;
            }
            if (this.prefs.contains("glOptionFlags")) {
                try {
                    properties.setProperty("OPTIONSNEMGLENABLED", "0x" + Integer.toString(parseIntPref(this.prefs, "glOptionFlags"), 16));
                } catch (NumberFormatException unused3) {
                }
                syncOptionFlags = false;
            } else {
                addGlOptionFlags(context, this.prefs, properties);
            }
            applyWssSettings(this.prefs, properties);
            if (properties.size() > 0) {
                writeIniProperties(properties);
                this.iniProperties.putAll(properties);
            }
            this.iniProperties.setProperty("Directory", this.datadir);
            addNotesIniAssetProperties(context, this.iniProperties);
            if (ProcessInfo.isQaEnabled()) {
                this.iniProperties.put("QAPEXT", "auto");
            }
            mergeIniProperties(this.iniProperties);
            this.datadir = this.iniProperties.getProperty("Directory");
            if (syncDebugFlags) {
                String debugFlagsValue = this.iniProperties.getProperty("DEBUGGINGNEMGLENABLED");
                if (debugFlagsValue != null && debugFlagsValue.length() > 0) {
                    this.prefs.edit().putString("glDebugFlags", debugFlagsValue).commit();
                }
                try {
                    debugFlags = parseIntPref(this.prefs, "glDebugFlags");
                } catch (NumberFormatException unused4) {
                }
                Trace.setFlags(debugFlags);
            }
            if (syncOptionFlags) {
                String optionFlagsValue = this.iniProperties.getProperty("OPTIONSNEMGLENABLED");
                if (optionFlagsValue != null && optionFlagsValue.length() > 0) {
                    this.prefs.edit().putString("glOptionFlags", optionFlagsValue).commit();
                }
            }
            SettingsActivity.migrateOptionFlags(this.prefs);
            KeepAliveService.startKeepAliveService(context);
        } catch (IOException e) {
            Trace.logNomad("Exception in setupNotesIni(): " + e.toString());
        }
    }

    private static Map<Integer, String> invertMap(Map<String, Integer> map) {
        HashMap<Integer, String> inverted = new HashMap<>();
        if (map != null) {
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                inverted.put(entry.getValue(), entry.getKey());
            }
        }
        return inverted;
    }

    private void addGlOptionFlags(Context context, SharedPreferences sharedPreferences, Properties properties) throws IOException {
        if (isDevelopmentBuild(context)) {
            Properties iniValues = new Properties();
            mergeIniProperties(iniValues);
            String optionFlags = iniValues.getProperty("OPTIONSNEMGLENABLED", "0x00").toUpperCase();
            int flags = optionFlags.startsWith("0X") ? Integer.parseInt(optionFlags.substring(2), 16) : 0;
            String newOptionFlags = "0x" + Integer.toString(flags | 2, 16);
            sharedPreferences.edit().putString("glOptionFlags", newOptionFlags).apply();
            properties.setProperty("OPTIONSNEMGLENABLED", newOptionFlags);
        }
    }

    private void applyUserScaling(SharedPreferences sharedPreferences) {
        int userScaling = Integer.parseInt(sharedPreferences.getString("user_scaling", "0"));
        int dpiChange = 0;
        if (userScaling != -1) {
            if (userScaling != 1) {
                dpiChange = userScaling * -40;
            } else {
                dpiChange = -30;
            }
        } else if (userScaling == -1) {
            dpiChange = 50;
        }
        this.scaledDpi += dpiChange;
    }

    // Rewrites lines of notes.ini whose keys appear in properties; only existing keys are touched.
    private void writeIniProperties(Properties properties) throws IOException {
        Properties remaining = (Properties) properties.clone();
        try {
            File file = new File(new File(this.notesdir), "notes.ini");
            IniFile iniFile = new IniFile();
            iniFile.load(file);
            boolean changed = false;
            while (true) {
                String line = iniFile.readLine();
                if (line == null) {
                    break;
                }
                int separator = line.indexOf('=');
                if (separator != -1) {
                    String key = line.substring(0, separator).trim();
                    for (String remainingKey : (Set<String>) (Set) remaining.keySet()) {
                        if (remainingKey.equals(key)) {
                            changed = true;
                            String property = remaining.getProperty(key);
                            if (!"__notes_lib_remove_ini_key_value__".equals(property)) {
                                iniFile.replaceLine(key + "=" + property);
                            } else {
                                iniFile.removeLine();
                            }
                            remaining.remove(key);
                            break;
                        }
                    }
                }
            }
            if (changed) {
                iniFile.save(file);
            }
        } catch (IOException e) {
            Trace.logNomad("exception parsing notes.ini: " + e.getMessage());
            throw e;
        }
    }

    private void copyAssetFile(Context context, String assetName, File file) throws IOException {
        byte[] buffer = new byte[10240];
        InputStream input = openAsset(context, assetName);
        if (input == null) {
            throw new IOException("getAssetInputStream() returned null");
        }
        OutputStream output = openFileOutput(file);
        if (output == null) {
            throw new IOException("getFileOutputStream() returned null");
        }
        long totalBytes = 0;
        while (true) {
            int read = input.read(buffer);
            if (read >= 0) {
                if (read == 0) {
                    Trace.logNomad("bytesRead==0, which shouldn't happen");
                } else {
                    totalBytes += read;
                }
                output.write(buffer, 0, read);
            } else {
                output.close();
                input.close();
                Trace.logNomad("Copied " + assetName + " of size " + totalBytes + " to " + file);
                return;
            }
        }
    }

    private LruCache<String, String> cacheForTable(String table) {
        if ("notes.res".equals(table)) {
            return this.notesResCache;
        }
        if ("Cathaya.UI".equals(table)) {
            return this.uiResCache;
        }
        if (table != null) {
            Trace.finerIfEnabled("WARNING::", "Unknown table for string resources: " + table);
            if (!isReleaseBuild()) {
                throw new AssertionError("Unknown table for string resources: " + table);
            }
        }
        return this.defaultResCache;
    }

    private static File getAssetDir(Context context, String assetPath) {
        String[] segments = assetPath.split("/");
        File dir = context.getDir(segments[0], Context.MODE_PRIVATE);
        for (int i = 1; i < segments.length; i++) {
            dir = new File(dir, segments[i]);
        }
        return dir;
    }

    // Accepts decimal or 0x-prefixed hexadecimal values
    private static int parseIntPref(SharedPreferences sharedPreferences, String key) {
        String value = sharedPreferences.getString(key, "");
        String normalized = value.trim().toUpperCase();
        return normalized.startsWith("0X") ? Integer.parseInt(normalized.substring(2), 16) : Integer.parseInt(normalized);
    }

    public static NotesLib getInstance() {
        return instance;
    }

    static String getNotesDir(Context context) {
        return context.getDir("notes", Context.MODE_PRIVATE).getAbsoluteFile().toString() + "/";
    }

    @Keep
    private void stdOutputCallback() {
        dispatchOutput();
    }

    public static synchronized NotesLib getOrCreate() throws Exception {
        if (getInstance() == null) {
            Context appContext = NomadApplication.getAppContext();
            try {
                setInstance(new NotesLib(appContext));
            } catch (Throwable th) {
                // initialize registers the instance before its steps; a failed start leaves none,
                // so the next call starts again
                setInstance(null);
                throw th;
            }
            FileImportHelper.processPendingCrashes(appContext);
        }
        return getInstance();
    }

    public static boolean isDevelopmentBuild(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
            return versionName == null || versionName.contains("development");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return true;
        }
    }

    boolean isWssEnabled() {
        return this.wssEnabledDefault;
    }

    protected void loadNativeLibrary() {
        try {
            System.loadLibrary("noteslib");
        } catch (Throwable th) {
            Trace.logNomad("Error loading NotesLib");
            th.printStackTrace();
            throw th;
        }
    }

    public int initNotes() {
        return init(this.notesdir + "notes.ini");
    }

    public void setUmlautEnabled(boolean enabled) {
        if (this.umlautEnabled != enabled) {
            this.umlautEnabled = enabled;
            this.notesResCache.evictAll();
            this.uiResCache.evictAll();
            this.defaultResCache.evictAll();
        }
    }

    void initLocaleStrings() {
        Locale defaultLocale = Locale.getDefault();
        this.locale = defaultLocale.toLanguageTag();
        SimpleDateFormat simpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        String datePattern = simpleDateFormat.toLocalizedPattern().toLowerCase();
        int dayIndex = datePattern.indexOf('d');
        int monthIndex = datePattern.indexOf('m');
        int yearIndex = datePattern.indexOf('y');
        if (yearIndex == -1 || ((dayIndex != -1 && yearIndex >= dayIndex) || (monthIndex != -1 && yearIndex >= monthIndex))) {
            if (dayIndex == -1 || (monthIndex != -1 && dayIndex >= monthIndex)) {
                this.langinfo_D_FMT = "%m%d%y";
            } else {
                this.langinfo_D_FMT = "%d%m%y";
            }
        } else {
            this.langinfo_D_FMT = "%y%m%d";
        }
        try {
            Calendar calendar = simpleDateFormat.getCalendar();
            if (android.text.format.DateFormat.is24HourFormat(this.context)) {
                this.langinfo_D_T_FMT = "%H";
            } else {
                this.langinfo_D_T_FMT = "%h";
            }
            if (((SimpleDateFormat) SimpleDateFormat.getTimeInstance()).toLocalizedPattern().charAt(0) == 'a') {
                this.langinfo_T_FMT_AMPM = "%p";
            } else {
                this.langinfo_T_FMT_AMPM = "%h";
            }
            DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
            this.langinfo_AM_STR = symbols.getAmPmStrings()[0];
            this.langinfo_PM_STR = symbols.getAmPmStrings()[1];
            Map<Integer, String> monthNames = invertMap(calendar.getDisplayNames(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
            this.langinfo_MON_1 = monthNames.get(0);
            this.langinfo_MON_2 = monthNames.get(1);
            this.langinfo_MON_3 = monthNames.get(2);
            this.langinfo_MON_4 = monthNames.get(3);
            this.langinfo_MON_5 = monthNames.get(4);
            this.langinfo_MON_6 = monthNames.get(5);
            this.langinfo_MON_7 = monthNames.get(6);
            this.langinfo_MON_8 = monthNames.get(7);
            this.langinfo_MON_9 = monthNames.get(8);
            this.langinfo_MON_10 = monthNames.get(9);
            this.langinfo_MON_11 = monthNames.get(10);
            this.langinfo_MON_12 = monthNames.get(11);
            Map<Integer, String> shortMonthNames = invertMap(calendar.getDisplayNames(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()));
            this.langinfo_ABMON_1 = shortMonthNames.get(0);
            this.langinfo_ABMON_2 = shortMonthNames.get(1);
            this.langinfo_ABMON_3 = shortMonthNames.get(2);
            this.langinfo_ABMON_4 = shortMonthNames.get(3);
            this.langinfo_ABMON_5 = shortMonthNames.get(4);
            this.langinfo_ABMON_6 = shortMonthNames.get(5);
            this.langinfo_ABMON_7 = shortMonthNames.get(6);
            this.langinfo_ABMON_8 = shortMonthNames.get(7);
            this.langinfo_ABMON_9 = shortMonthNames.get(8);
            this.langinfo_ABMON_10 = shortMonthNames.get(9);
            this.langinfo_ABMON_11 = shortMonthNames.get(10);
            this.langinfo_ABMON_12 = shortMonthNames.get(11);
            Map<Integer, String> dayNames = invertMap(calendar.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()));
            this.langinfo_DAY_1 = dayNames.get(1);
            this.langinfo_DAY_2 = dayNames.get(2);
            this.langinfo_DAY_3 = dayNames.get(3);
            this.langinfo_DAY_4 = dayNames.get(4);
            this.langinfo_DAY_5 = dayNames.get(5);
            this.langinfo_DAY_6 = dayNames.get(6);
            this.langinfo_DAY_7 = dayNames.get(7);
            Map<Integer, String> shortDayNames = invertMap(calendar.getDisplayNames(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));
            this.langinfo_ABDAY_1 = shortDayNames.get(1);
            this.langinfo_ABDAY_2 = shortDayNames.get(2);
            this.langinfo_ABDAY_3 = shortDayNames.get(3);
            this.langinfo_ABDAY_4 = shortDayNames.get(4);
            this.langinfo_ABDAY_5 = shortDayNames.get(5);
            this.langinfo_ABDAY_6 = shortDayNames.get(6);
            this.langinfo_ABDAY_7 = shortDayNames.get(7);
        } catch (Exception e) {
            if (isDevelopmentBuild(this.context)) {
                throw e;
            }
            e.printStackTrace();
        }
    }

    public void addOutputListener(OutputListener outputListener) {
        synchronized (this.outputListeners) {
            if (!this.outputListeners.contains(outputListener)) {
                this.outputListeners.add(outputListener);
            }
        }
    }

    public void setSavedState(Bundle bundle) {
        Trace.finestIfEnabled("NotesLib::setSavedState", "savedState=" + bundle);
        this.savedState.set(bundle);
    }

    public void setCathayaStarted(boolean started) {
        this.cathayaStarted = started;
    }

    public void onExternalActivityStarting() {
        Trace.finerIfEnabled("NotesLib::onExternalActivityStarting", "another app's activity takes the foreground");
    }

    public void setUi(NotesUI notesUI) {
        this.ui = notesUI;
    }

    void setWssEnabled(boolean enabled) {
        this.wssEnabledDefault = enabled;
    }

    protected File setupDataDir(File notesDir) {
        File dataDir = new File(notesDir, "data");
        this.datadir = dataDir.getAbsoluteFile().toString() + "/";
        return dataDir;
    }

    protected File setupDocumentsDir(File notesDir) {
        File documentsDir = new File(notesDir, "documents");
        this.documentsdir = documentsDir.getAbsoluteFile().toString() + "/";
        clearDocumentsDir();
        return documentsDir;
    }

    protected void setupNativeLibraryDir(Context context) throws PackageManager.NameNotFoundException {
        this.nativeLibraryDir = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SHARED_LIBRARY_FILES).applicationInfo.nativeLibraryDir;
        if (!this.nativeLibraryDir.endsWith("/")) {
            this.nativeLibraryDir += "/";
        }
    }

    protected File setupNotesDir(Context context) {
        File dir = context.getDir("notes", Context.MODE_PRIVATE);
        this.notesdir = getNotesDir(context);
        this.tempDir = context.getCacheDir().getAbsolutePath();
        return dir;
    }

    void addNotesIniAssetProperties(Context context, Properties properties) {
        InputStream inputStream;
        AssetManager assets = context.getAssets();
        try {
            inputStream = assets.open("notes/notes.ini");
        } catch (IOException unused) {
            Trace.finerIfEnabled("NotesLib::addNotesIniAssetProperties", "ERROR opening notes/notes.ini asset");
            return;
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                String trimmed = line.trim();
                if (!trimmed.startsWith("#")) {
                    int separator = trimmed.indexOf('=');
                    if (separator != -1) {
                        properties.setProperty(trimmed.substring(0, separator), trimmed.substring(separator + 1));
                    }
                }
            }
        } catch (IOException e) {
            Trace.finerIfEnabled("NotesLib::addNotesIniAssetProperties", "ERROR reading notes/notes.ini asset");
        }
        try {
            inputStream.close();
        } catch (IOException unused3) {
        }
    }

    public void clearDocumentsDir() {
        File dir = new File(this.documentsdir);
        if (dir.isDirectory()) {
            File[] files = FileImportHelper.listFilesSafe(dir);
            if (files != null) {
                for (File child : files) {
                    child.delete();
                }
            }
        } else {
            dir.delete();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public void refreshScreenMetrics() {
        configureScreen(getUi().activity);
        updateScreenMetrics();
    }

    public void clearOutput() {
        this.outputOffset = 0;
        this.outputBuffer.setLength(0);
    }

    public int toLogicalX(int physicalX) {
        return physicalX * this.scaledDpi / this.xDpi;
    }

    protected boolean isAssetStale(String assetName, File file, boolean packageUpdated) {
        long cachedSize;
        String cachedSha1;
        if (!file.exists()) {
            return true;
        }
        if (!packageUpdated || assetName.endsWith("ini")) {
            return false;
        }
        if (this.cachedAssetProps.containsKey("size:" + assetName)) {
            cachedSize = Long.parseLong(this.cachedAssetProps.getProperty("size:" + assetName));
        } else {
            cachedSize = -1;
        }
        if (cachedSize != file.length()) {
            return true;
        }
        if (this.cachedAssetProps.containsKey("sha1:" + assetName)) {
            cachedSha1 = this.cachedAssetProps.getProperty("sha1:" + assetName);
        } else {
            cachedSha1 = "";
        }
        return !cachedSha1.equals(this.currentAssetProps.containsKey("sha1:" + assetName) ? this.currentAssetProps.getProperty("sha1:" + assetName) : null);
    }

    public float toLogicalXF(float physicalX) {
        return physicalX * this.scaledDpi / this.xDpi;
    }

    protected void copyAssetDir(Context context, String assetPath, boolean packageUpdated) throws Exception {
        AssetManager assets = context.getAssets();
        if (assets == null) {
            Trace.logNomad("No Assets Found!");
            throw new Exception("No Assets Found");
        }
        File assetDir = getAssetDir(context, assetPath);
        if (!assetDir.exists()) {
            assetDir.mkdirs();
        }
        try {
            String[] list = assets.list(assetPath);
            if (list == null) {
                Trace.logNomad("No Assets Found!");
                throw new Exception("No Assets Found");
            }
            for (String name : list) {
                if (!TextUtils.isEmpty(name)) {
                    String[] children = assets.list(assetPath + "/" + name);
                    if (children == null || children.length <= 0) {
                        File file = new File(assetDir, name);
                        copyAssetIfStale(context, assetPath + "/" + name, file, packageUpdated);
                    } else {
                        copyAssetDir(context, assetPath + "/" + name, packageUpdated);
                    }
                }
            }
        } catch (IOException e) {
            Trace.logNomad("Exception while copying asset directory " + assetPath + ": " + e.toString());
        }
    }

    public int toLogicalXRounded(float physicalX) {
        return Math.round(toLogicalXF(physicalX));
    }

    protected void copyAssetFiles(Context context) throws Exception {
        loadProperties(this.cachedAssetProps, openAsset(context, "asset_files.properties"));
        File file = new File(context.getFilesDir(), "asset_files.properties");
        try {
            loadProperties(this.currentAssetProps, new FileInputStream(file));
        } catch (FileNotFoundException e) {
            Trace.logNomad("Exception while trying to read asset_files.properties (this is expected on first start): " + e.toString());
        }
        // assets are only compared in detail when the package was updated since the last start
        boolean packageUpdated = true;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (this.prefs.contains("last_update_time") && this.prefs.getLong("last_update_time", -1) == packageInfo.lastUpdateTime) {
                packageUpdated = false;
            }
            this.prefs.edit().putLong("last_update_time", packageInfo.lastUpdateTime).apply();
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            Trace.logNomad("Exception while trying to get last update time: " + e.toString());
        }
        copyAssetDir(context, "notes", packageUpdated);
        copyNlvAssets(context, packageUpdated);
        if (packageUpdated) {
            try {
                copyAssetFile(context, "asset_files.properties", file);
            } catch (IOException e) {
                Trace.logNomad("Exception while copying asset_files.properties: " + e.toString());
            }
        }
    }

    public int toLogicalXCeil(int physicalX) {
        return ((this.scaledDpi * physicalX) + (this.xDpi - 1)) / this.xDpi;
    }

    @Keep
    String getStringResourceByName(String name, String table) {
        LruCache<String, String> cache = cacheForTable(table);
        String value = cache.get(name);
        // cached marker for a resource that was looked up and not found
        String missing = "\u0001";
        if (value != null) {
            return value.equals(missing) ? null : value;
        }
        String packageName = this.context.getPackageName();
        Resources resources = this.context.getResources();
        if ("notes.res".equals(table)) {
            for (String prefix : RESOURCE_PREFIXES) {
                int identifier = resources.getIdentifier(prefix + "." + name, "string", packageName);
                if (identifier != 0) {
                    try {
                        value = this.context.getString(identifier);
                        break;
                    } catch (Resources.NotFoundException unused) {
                    }
                }
            }
        } else {
            try {
                value = this.context.getString(resources.getIdentifier(name, "string", packageName));
            } catch (Resources.NotFoundException e) {
                Trace.finerIfEnabled("WARNING::", "String resource " + name + " not found");
            }
        }
        if (this.umlautEnabled && value != null && !"12041".equals(name) && !value.contains("@")) {
            value = "\u00fc" + value;
        }
        cache.put(name, value != null ? value : missing);
        return value;
    }

    protected void copyNlvAssets(Context context, boolean packageUpdated) throws IOException {
        String configuredFolder;
        String storedFolder = "";
        AssetManager assets = context.getAssets();
        if (assets == null) {
            Trace.logNomad("app_notes is not a directory");
            return;
        }
        File assetDir = getAssetDir(context, "notes");
        if (!assetDir.isDirectory()) {
            Trace.logNomad("app_notes is not a directory");
            return;
        }
        try {
            if (this.prefs.contains("nlv_asset_language")) {
                storedFolder = this.prefs.getString("nlv_asset_language", "");
            }
        } catch (Exception e) {
            Trace.logNomad("Exception while trying to get NLV assets lang: " + e.toString());
        }
        try {
            configuredFolder = context.getResources().getString(StringRes.nlvAssetFolder);
        } catch (NullPointerException unused) {
            configuredFolder = null;
        }
        String nlvFolder = "nlv";
        if (configuredFolder == null || configuredFolder.length() == 0) {
            configuredFolder = nlvFolder;
        }
        String[] list = assets.list(configuredFolder);
        if (list == null || list.length == 0) {
            list = assets.list(nlvFolder);
            if (list == null || list.length == 0) {
                Trace.logNomad("copyAssetNlvDir: unable to find nlv files, skipping nlv extraction");
                return;
            }
        } else {
            nlvFolder = configuredFolder;
        }
        boolean folderChanged = !nlvFolder.equals(storedFolder);
        for (String fileName : list) {
            String assetName = nlvFolder + File.separator + fileName;
            File file = new File(assetDir, fileName);
            if (folderChanged || isAssetStale(assetName, file, packageUpdated)) {
                try {
                    copyAssetFile(context, assetName, file);
                } catch (IOException e) {
                    Trace.logNomad("Exception while trying copy nlv files " + assetName + ": " + e.toString());
                }
            }
        }
        if (this.prefs != null) {
            this.prefs.edit().putString("nlv_asset_language", nlvFolder).apply();
        }
    }

    public int toPhysicalX(int logicalX) {
        return (this.xDpi * logicalX) / this.scaledDpi;
    }

    protected boolean copyAssetIfStale(Context context, String assetName, File file, boolean packageUpdated) {
        if (file == null) {
            return false;
        }
        try {
            if (!isAssetStale(assetName, file, packageUpdated)) {
                return false;
            }
            copyAssetFile(context, assetName, file);
            return true;
        } catch (IOException e) {
            Trace.logNomad("Exception while copying " + assetName + " to " + file.getName() + ": " + e.toString());
            return false;
        }
    }

    public int toPhysicalXEnd(int logicalX) {
        return (((logicalX + 1) * this.xDpi) + (this.scaledDpi - 1)) / this.scaledDpi - 1;
    }

    public int toLogicalY(int physicalY) {
        return physicalY * this.scaledDpi / this.yDpi;
    }

    public float toTextSize(int fontSize) {
        return (fontSize * this.fontScale) + (((this.fontSizeDelta - 10.0f) * this.fontScale) / 2.0f);
    }

    public float toLogicalYF(float physicalY) {
        return physicalY * this.scaledDpi / this.yDpi;
    }

    protected InputStream openAsset(Context context, String assetName) throws IOException {
        AssetManager assets = context.getAssets();
        if (assets == null) {
            return null;
        }
        return assets.open(assetName);
    }

    public int toLogicalYRounded(float physicalY) {
        return Math.round(toLogicalYF(physicalY));
    }

    public int toLogicalYCeil(int physicalY) {
        return ((this.scaledDpi * physicalY) + (this.yDpi - 1)) / this.yDpi;
    }

    public int toPhysicalY(int logicalY) {
        return (this.yDpi * logicalY) / this.scaledDpi;
    }

    protected OutputStream openFileOutput(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    String getStringResource(String name) {
        return getStringResourceByName(name, "notes.res");
    }

    public Bundle takeSavedState() {
        return this.savedState.getAndSet(null);
    }

    public String getString(String name) {
        return getStringResourceByName(name, null);
    }

    public NotesUI getUi() {
        return this.ui;
    }

    public int getStatusBarHeight() {
        NotesUI notesUI = getUi();
        if (notesUI == null || notesUI.activity == null) {
            return 0;
        }
        Rect rect = new Rect();
        notesUI.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    protected void initialize(Context context) throws Exception {
        this.context = context;
        setInstance(this);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SettingsMigration.migrate(this.prefs);
        this.umlautEnabled = this.prefs.getBoolean("umlauting", false);
        this.notesResCache = new LruCache<>(2000);
        this.uiResCache = new LruCache<>(300);
        this.defaultResCache = new LruCache<>(300);
        KeepAliveService.startKeepAliveService(context);
        File notesDir = setupNotesDir(context);
        setupDataDir(notesDir);
        setupDocumentsDir(notesDir);
        setupNativeLibraryDir(context);
        initLocaleStrings();
        loadNativeLibrary();
        startStdOutputRedirect();
        copyAssetFiles(context);
        setupNotesIni(context);
        new File(this.datadir).mkdirs();
        this.secondaryOSName = NotesUI.isPhoneDevice(context) ? "phone" : "tablet";
        configureScreen(context);
        int initNotes = initNotes();
        if (initNotes != 0) {
            throw new Exception("noteslib failed with return code " + initNotes);
        }
        AppRestrictionsManager.getInstance().init(context);
    }

    public native void debugMessage(int level, String tag, String message);

    public native int init(String notesIniPath);

    public native int readStdOutput(StringBuffer stringBuffer);

    public native int redirectStdOutput();

    public native void reportErrorMessage(String fileName, String methodName, int line, int level, String message);

    public native void updateScreenMetrics();

    // In-memory byte image of an ini file, edited line by line and written back in place.
    static class IniFile {
        int lineStart;
        int readPos;
        int lineTerminatorLength;
        byte[] data = null;

        void appendLine(String line) {
            byte[] oldData = this.data;
            byte[] previous = Arrays.copyOf(oldData, oldData.length);
            byte[] lineBytes = (line + "\n").getBytes();
            this.data = new byte[(previous.length + lineBytes.length)];
            int from = 0;
            int to = 0;
            while (from < previous.length) {
                this.data[to] = previous[from];
                from++;
                to++;
            }
            int lineFrom = 0;
            while (lineFrom < lineBytes.length) {
                this.data[to] = lineBytes[lineFrom];
                lineFrom++;
                to++;
            }
        }

        void load(File file) throws IOException {
            this.data = Files.readAllBytes(file.toPath());
            this.lineStart = 0;
        }

        String readLine() {
            byte[] content = this.data;
            if (content == null || this.readPos >= content.length) {
                return null;
            }
            this.lineTerminatorLength = 0;
            this.lineStart = this.readPos;
            while (true) {
                int pos = this.readPos;
                if (pos >= content.length) {
                    break;
                } else if (content[pos] == '\n') {
                    this.readPos = Math.min(content.length, pos + 1);
                    this.lineTerminatorLength = 1;
                    break;
                } else if (content[pos] == '\r') {
                    this.readPos = Math.min(content.length, pos + 1);
                    this.lineTerminatorLength = 1;
                    int next = this.readPos;
                    if (next < content.length && content[next] == '\n') {
                        this.readPos = Math.min(content.length, next + 1);
                        this.lineTerminatorLength = 2;
                    }
                    break;
                } else {
                    this.readPos = pos + 1;
                }
            }
            return new String(Arrays.copyOfRange(this.data, this.lineStart, this.readPos - this.lineTerminatorLength));
        }

        void removeLine() {
            replaceLine(null);
        }

        // Replaces the line last returned by readLine, keeping its terminator; null removes it.
        void replaceLine(String line) {
            byte[] terminator;
            byte[] oldData = this.data;
            int start = this.lineStart;
            byte[] head = Arrays.copyOfRange(oldData, 0, start);
            byte[] lineBytes = null;
            int length = head.length;
            if (line != null) {
                lineBytes = line.getBytes();
                int end = this.readPos;
                terminator = Arrays.copyOfRange(oldData, end - this.lineTerminatorLength, end);
                length += lineBytes.length + terminator.length;
            } else {
                terminator = null;
            }
            byte[] tail = Arrays.copyOfRange(oldData, this.readPos, oldData.length);
            this.data = new byte[(tail.length + length)];
            int headPos = 0;
            int to = 0;
            while (headPos < head.length) {
                this.data[to] = head[headPos];
                headPos++;
                to++;
            }
            if (lineBytes != null) {
                int linePos = 0;
                while (linePos < lineBytes.length) {
                    this.data[to] = lineBytes[linePos];
                    linePos++;
                    to++;
                }
                int terminatorPos = 0;
                while (terminatorPos < terminator.length) {
                    this.data[to] = terminator[terminatorPos];
                    terminatorPos++;
                    to++;
                }
            }
            int tailPos = 0;
            while (tailPos < tail.length) {
                this.data[to] = tail[tailPos];
                tailPos++;
                to++;
            }
            this.readPos = this.lineStart;
        }

        void save(File file) throws IOException {
            Files.write(file.toPath(), this.data, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        }
    }

    public interface OutputListener {
        void onOutput(String output);
    }
}
