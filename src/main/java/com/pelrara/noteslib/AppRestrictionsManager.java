/*
 * Keeps the app's managed-configuration restrictions and exposes typed getters that fall back to
 * defaults read from the restrictions XML named in the manifest meta-data. init loads those
 * defaults and the last saved bundle, sets the reporter, reloads, and registers a receiver. After
 * that, each restrictions-changed broadcast reloads again and queues a native settings refresh.
 * Each reload fetches the MDM bundle from RestrictionsManager, normalizes a copy against the
 * defaults, reports the differences from the previous state and overwrites the saved copy.
 */
package com.pelrara.noteslib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import androidx.annotation.Keep;

import androidx.enterprise.feedback.KeyedAppState;
import androidx.enterprise.feedback.KeyedAppStatesCallback;
import androidx.enterprise.feedback.KeyedAppStatesReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Singleton that merges MDM restrictions with defaults from the app-restrictions XML. It persists
 * the last received set to preferences and reports each difference to the reporter.
 */
public class AppRestrictionsManager
{
    /**
     * Normalized current bundle, null until the first reload; getRestrictions triggers that reload
     * on demand.
     */
    private Bundle appliedRestrictions;
    /**
     * Null until getDefaults first runs; computeChanges reports nothing while it is null.
     */
    private Bundle defaultRestrictions;
    /**
     * While null, changes are only logged.
     */
    private KeyedAppStatesReporter reporter;

    private static final AppRestrictionsManager INSTANCE = new AppRestrictionsManager();

    /**
     * Used only as the type argument for List.toArray.
     */
    private static final String[] EMPTY_STRINGS = new String[0];

    /**
     * A null or String[] first value accepts only a null or String[] second value. Otherwise the
     * classes must match or the second value must be null. For example, an Integer default with a
     * String value "5" fails, while a null default array with a String[] value passes.
     */
    private boolean isSameType(Object value1, Object value2)
    {
        if (value1 == null || value1 instanceof String[])
            return value2 == null || value2 instanceof String[];
        return value2 == null || value1.getClass().equals(value2.getClass());
    }

    /**
     * msg is a string key resolved through NotesLib.getString. The value is formatted with
     * formatValue, so strings are passed through Trace.hashForLog.
     */
    private KeyedAppState buildChange(String key, int status, String msg, Object value)
    {
        return KeyedAppState.builder()
                .setKey(key)
                .setSeverity(status)
                .setMessage(NotesLib.getInstance().getString(msg))
                .setData(formatValue(key, value))
                .build();
    }

    /**
     * Returns -1 when the lookup throws, for example when the package has no meta-data bundle and
     * the null metaData raises a caught RuntimeException. Returns 0 when meta-data exists but has
     * no restrictions entry, since Bundle.getInt defaults to 0.
     */
    private int getRestrictionsXmlResId(Context context)
    {
        int resId = -1;
        try
        {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            resId = appInfo.metaData.getInt(RestrictionsManager.META_DATA_APP_RESTRICTIONS);
        }
        catch (PackageManager.NameNotFoundException | RuntimeException e)
        {
            Trace.fineIfEnabled("AppRestrictionsManager::getAppRestrictionsXmlResourceId", e.toString());
        }
        return resId;
    }

    private AppRestrictionsManager()
    {
    }

    @Keep
    public static AppRestrictionsManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Built once and cached; later calls never re-read the XML, even when the first read produced
     * an empty bundle.
     */
    private Bundle getDefaults(Context context)
    {
        if (defaultRestrictions == null)
            defaultRestrictions = readDefaults(context);
        return defaultRestrictions;
    }

    /**
     * Requires defaultRestrictions to be non-null, which computeChanges checks first. It rewrites
     * newRestrictions in place, so the getters later see the normalized form. For example, with a
     * String default, a null value becomes "". With an array default (stored as a null array) or
     * no default, the String "a" becomes {"a"} and "" becomes a null array.
     */
    private Object normalizeValue(String key, Bundle newRestrictions)
    {
        Object value = newRestrictions.get(key);

        Object defaultValue = defaultRestrictions.get(key);
        if (value == null && defaultValue instanceof String)
        {
            // null values are stored as empty strings
            newRestrictions.putString(key, "");
            return "";
        }

        if ((defaultValue == null || defaultValue instanceof String[]) && value instanceof String)
        {
            // Wrap strings in a string array when the Bundle has a string
            // but defaults say array (or there is no info in defaults)
            String s = (String) value;
            if (s.isEmpty())
            {
                newRestrictions.putStringArray(key, null);
                return null;
            }
            else
            {
                String[] wrapped = new String[] { s };
                newRestrictions.putStringArray(key, wrapped);
                return wrapped;
            }
        }

        // Reached for array defaults, unknown keys and any other value that is a String[].
        if (value instanceof String[])
        {
            // Replace null elements with empty strings
            String[] elements = (String[]) value;
            for (int i = 0; i < elements.length; i++)
                if (elements[i] == null)
                    elements[i] = "";
        }
        return value;
    }

    /**
     * Private preferences file holding the last received MDM bundle; only saveRestrictions writes
     * it.
     */
    private SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences("appRestrictions", Context.MODE_PRIVATE);
    }

    /**
     * The version key is shown in clear, while other strings are hashed. For example, {"a","b"}
     * becomes each hashed element in quotes followed by "; ". A null value, including a null
     * array, prints as null.
     */
    private String formatValue(String key, Object value)
    {
        if (key.equals("appcfg.version"))
            return "\"" + value + "\"";

        StringBuilder result;
        if (value instanceof String[])
        {
            result = new StringBuilder(100);
            String[] arrValue = (String[]) value;
            for (String arr : arrValue)
                result.append('"').append(Trace.hashForLog(arr)).append("\"; ");
            return result.toString();
        }
        else if (value instanceof String)
            return "\"" + Trace.hashForLog((String) value) + "\"";
        else
            return String.valueOf(value);
    }

    /**
     * Returns an empty string when no restrictions are applied, even though defaults exist. Keys
     * known from the defaults come first in sorted order, and one that is absent from the bundle
     * shows its value as null. Keys that exist only in the bundle follow under a single heading.
     */
    public String dumpRestrictions(Context context)
    {
        Bundle restrictions = getRestrictions(context);
        if (restrictions.isEmpty())
            return "";
        StringBuilder result = new StringBuilder(1000);
        Bundle defaults = getDefaults(context);

        // dump defaults with current values, if differ, append the default value

        ArrayList<String> keys = new ArrayList<>(defaults.keySet());
        Collections.sort(keys);
        for (String key : keys)
        {
            Object value = restrictions.get(key);
            result.append(key).append('=').append(formatValue(key, value));
            Object dValue = defaults.get(key);
            if (!Objects.equals(value, dValue))
                result.append("; default=").append(formatValue(key, dValue));
            result.append('\n');
        }

        // Report keys not defined in defaults (unknown keys)

        boolean titleAppended = false;
        keys = new ArrayList<>(restrictions.keySet());
        Collections.sort(keys);
        for (String key : keys)
        {
            if (!defaults.containsKey(key))
            {
                if (!titleAppended)
                {
                    titleAppended = true;
                    result.append("\nNOT defined in defaults:\n");
                }
                result.append(key).append('=').append(formatValue(key, restrictions.get(key))).append('\n');
            }
        }
        return result.toString();
    }

    /**
     * The first call can fetch, save and apply restrictions through reload, including
     * SettingsActivity.applyRestrictedDefaults.
     */
    Bundle getRestrictions(Context context)
    {
        if (appliedRestrictions == null)
            reload(context);
        return appliedRestrictions;
    }

    /**
     * Builds defaults from every "restriction" element in the XML. RestrictionEntry types
     * TYPE_NULL, TYPE_CHOICE and TYPE_STRING become strings, TYPE_BOOLEAN a boolean,
     * TYPE_MULTI_SELECT and TYPE_BUNDLE_ARRAY a null string array, and TYPE_INTEGER an int. Other
     * types add nothing.
     */
    Bundle readDefaults(Context context)
    {
        Bundle defaults = new Bundle();

        try
        {
            int resId = getRestrictionsXmlResId(context);
            // -1 means the lookup failed, and 0 means no meta-data entry; both yield an empty
            // defaults bundle.
            if (resId == -1 || resId == 0)
            {
                Trace.fineIfEnabled("AppRestrictionsManager::getConfigurationDefaultValues", "Unable to access app_restrictions.xml file");
                return defaults;
            }

            XmlResourceParser xpp = context.getResources().getXml(resId);
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next())
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    if (!"restriction".equalsIgnoreCase(xpp.getName()))
                        continue;

                    String key = null;
                    String type = null;
                    String defaultValue = null;

                    for (int i = 0; i < xpp.getAttributeCount(); i++)
                    {
                        String attributeName = xpp.getAttributeName(i);
                        if ("restrictionType".equals(attributeName))
                            type = xpp.getAttributeValue(i);
                        else
                            if ("defaultValue".equals(attributeName))
                                defaultValue = xpp.getAttributeValue(i);
                            else
                                if ("key".equals(attributeName))
                                    key = xpp.getAttributeValue(i);
                    }

                    // A restriction element that lacks a key or a type attribute adds nothing.
                    if (key == null || type == null)
                        continue;

                    final int restrictionType = Integer.parseInt(type);
                    switch (restrictionType)
                    {
                        case RestrictionEntry.TYPE_NULL:
                        case RestrictionEntry.TYPE_CHOICE:
                        case RestrictionEntry.TYPE_STRING:
                            if (defaultValue == null)
                                defaultValue = "";
                            defaults.putString(key, defaultValue);
                            break;
                        case RestrictionEntry.TYPE_BOOLEAN:
                            // A missing defaultValue parses as false.
                            defaults.putBoolean(key, Boolean.parseBoolean(defaultValue));
                            break;
                        case RestrictionEntry.TYPE_MULTI_SELECT:
                        case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                            defaults.putStringArray(key, null);
                            break;
                        case RestrictionEntry.TYPE_INTEGER:
                            // A missing defaultValue becomes 0.
                            int defInt = defaultValue == null ? 0 : Integer.parseInt(defaultValue);
                            defaults.putInt(key, defInt);
                            break;
                    }
                }
            }
            xpp.close();
        }
        catch (XmlPullParserException | IOException e)
        {
            Trace.fineIfEnabled("AppRestrictionsManager::getConfigurationDefaultValues", e.toString());
        }

        return defaults;
    }

    /**
     * These wrappers read the application context; when it is null they return false, 0 or null
     * without loading any bundle.
     */
    @Keep
    boolean getBooleanRestriction(String key)
    {
        final Context context = NomadApplication.getAppContext();
        return context != null && getBooleanWithDefault(context, key);
    }

    @Keep
    int getIntegerRestriction(String key)
    {
        final Context context = NomadApplication.getAppContext();
        return context != null ? getIntWithDefault(context, key) : 0;
    }

    @Keep
    public String[] getStringArrayRestriction(String key)
    {
        final Context context = NomadApplication.getAppContext();
        return context != null ? getStringArrayFrom(context, key) : null;
    }

    @Keep
    public String getStringRestriction(String key)
    {
        final Context context = NomadApplication.getAppContext();
        return context != null ? getStringFrom(context, key) : null;
    }

    /**
     * Only keys in the applied MDM bundle count; having a default does not.
     */
    @Keep
    boolean hasRestriction(String key)
    {
        final Context context = NomadApplication.getAppContext();
        return context != null && getRestrictions(context).containsKey(key);
    }

    /**
     * For example, with the key absent from the MDM bundle and an XML default of true, the result
     * is true. With neither present, Bundle.getBoolean's default of false applies.
     */
    boolean getBooleanWithDefault(Context context, String key)
    {
        final boolean defValue = getDefaults(context).getBoolean(key);
        return getRestrictions(context).getBoolean(key, defValue);
    }

    int getIntWithDefault(Context context, String key)
    {
        final int defValue = getDefaults(context).getInt(key);
        return getRestrictions(context).getInt(key, defValue);
    }

    /**
     * There is no fallback to a default array, and the result is null whenever the applied bundle
     * is empty.
     */
    String[] getStringArrayFrom(Context context, String key)
    {
        final Bundle restrictions = getRestrictions(context);
        return restrictions.isEmpty() ? null : getRestrictions(context).getStringArray(key);
    }

    /**
     * With an empty applied bundle this returns null, even when the XML defines a default.
     * Otherwise a missing key falls back to the default string.
     */
    String getStringFrom(Context context, String key)
    {
        final Bundle restrictions = getRestrictions(context);
        if (restrictions.isEmpty())
            return null;
        final String def = getDefaults(context).getString(key);
        return getRestrictions(context).getString(key, def);
    }

    /**
     * Order matters. Defaults must exist before computeChanges runs, or no changes are reported.
     * Saved restrictions act as the baseline, so only differences since the last save are
     * reported. The reporter is set before reload so those changes reach it.
     */
    void init(Context context)
    {
        getDefaults(context);

        appliedRestrictions = loadSavedRestrictions(context);
        setReporter(KeyedAppStatesReporter.create(context));

        reload(context);

        // Registered after the first reload, so the first broadcast is diffed against the state
        // that reload just set.
        context.registerReceiver(restrictionsReceiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
    }

    /**
     * Reloads on each broadcast, then queues the native settings refresh on MessageQueue so native
     * code reads the new values.
     */
    private final BroadcastReceiver restrictionsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            reload(context);
            MessageQueue.getInstance().post(AppRestrictionsManager.this::jniRefreshSettings, false);
        }
    };

    /**
     * Arrays are compared by content, so {"a"} against a separate {"a"} is unchanged, while a
     * String[] against any non-array value counts as changed. Two nulls are equal.
     */
    boolean valueChanged(Object value1, Object value2)
    {
        if (value1 instanceof String[])
            return !(value2 instanceof String[]) || !Arrays.equals((String[]) value1, (String[]) value2);
        else
            return !Objects.equals(value1, value2);
    }

    public native boolean jniHasBooleanMarvelClientRestriction(String key);
    public native boolean jniGetBooleanMarvelClientRestriction(String key);
    native void jniRefreshSettings();

    /**
     * A boolean MarvelClient restriction takes precedence, and its value is inverted, so true
     * means not restricted. If the native library is not loaded, the UnsatisfiedLinkError is
     * swallowed and only MDM decides.
     */
    public boolean isRestricted(String key)
    {
        try
        {
            if (jniHasBooleanMarvelClientRestriction(key))
            {
                boolean ret = jniGetBooleanMarvelClientRestriction(key);
                Trace.finestIfEnabled("AppRestrictionsManager::isRestricted", key + (ret ? " force enabled" : " disabled") + " by MarvelClient");
                return !ret;
            }
        }
        catch (UnsatisfiedLinkError e)
        {
            // Native library not loaded
        }
        
        // Restricted only when the MDM bundle holds the key and its boolean is false; an absent
        // key is never restricted, whatever its default.
        boolean ret = hasRestriction(key) && !getBooleanRestriction(key);
        if (ret)
            Trace.finestIfEnabled("AppRestrictionsManager::isRestricted", key + "disabled by MDM");
        return ret;
    }

    /**
     * Returns the set of states to report and may rewrite or remove entries of newRestrictions as
     * it goes.
     */
    Set<KeyedAppState> computeChanges(Bundle oldRestrictions, Bundle newRestrictions)
    {
        Set<KeyedAppState> computedChanges = new HashSet<>();

        if (defaultRestrictions == null)
        {
            return computedChanges;
        }

        // The key set is copied because normalizeValue and remove change newRestrictions during
        // the loop.
        Set<String> keys = new HashSet<>(newRestrictions.keySet());
        for (String key : keys)
        {
            Object value = normalizeValue(key, newRestrictions);
            if (!defaultRestrictions.containsKey(key))
            {
                // unknown key added
                if (oldRestrictions == null || !oldRestrictions.containsKey(key))
                    computedChanges.add(buildChange(key, 2, "appcfg.key.unknown.added", value));
            }
            else
            {
                // With no old bundle any non-null value counts as changed.
                Object oldValue = oldRestrictions == null ? null : oldRestrictions.get(key);

                if (valueChanged(oldValue, value))
                {
                    // On a type mismatch the key is dropped from the applied bundle, so the
                    // getters fall back to the default. For example, an int default with a String
                    // "5" value gives wrong.type and no entry.
                    if (isSameType(defaultRestrictions.get(key), value))
                        computedChanges.add(buildChange(key, 1, "appcfg.key.updated", value));
                    else
                    {
                        newRestrictions.remove(key);
                        computedChanges.add(buildChange(key, 2, "appcfg.key.wrong.type", value));
                    }
                }
            }
        }
        // Keys present before but now absent are reported as removed. For unknown keys the
        // reported value is null, since they have no default. Defaults standing in for nothing
        // applied yet were never set, so none of them counts as removed.
        if (oldRestrictions != null && oldRestrictions != defaultRestrictions)
            for (String key : oldRestrictions.keySet())
                if (!newRestrictions.containsKey(key))
                {
                    if (defaultRestrictions.containsKey(key))
                        computedChanges.add(buildChange(key, 1, "appcfg.key.removed", defaultRestrictions.get(key)));
                    else
                        computedChanges.add(
                                buildChange(key, 1, "appcfg.key.unknown.removed", defaultRestrictions.get(key)));
                }

        return computedChanges;
    }

    public void reportSetStatesError(int reason, Throwable throwable)
    {
        String message = null;
        // Reason 0 logs nothing; every other reason is logged with the throwable appended when
        // there is one.
        switch (reason)
        {
            case 0:
                break;
            case 2:
                message = "exceeded the Android binder limit (1MB)";
                break;
            case KeyedAppStatesCallback.STATUS_EXCEEDED_BUFFER_ERROR:
                message = "exceeded local buffer (too many calls without a Device Policy Controller connection)";
                break;
            default:
                message = "failed for an unknown reason";
                break;
        }
        if (message != null)
        {
            if (throwable != null)
                message += ", " + throwable;
            Trace.fineIfEnabled("AppRestrictionsManager::setStatesImmediate", message);
        }
    }

    /**
     * Rebuilds a Bundle from the saved preferences, reversing saveRestrictions. A string set
     * becomes a string array, dropping any non-String elements, and an empty set becomes a null
     * array. Values of any other type are skipped.
     */
    Bundle loadSavedRestrictions(Context context)
    {
        Bundle bundle = new Bundle();

        Map<String, ?> map = getPrefs(context).getAll();
        for (Map.Entry<String, ?> entry : map.entrySet())
        {
            String name = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Boolean)
                bundle.putBoolean(name, (Boolean) value);
            else
                if (value instanceof Integer)
                    bundle.putInt(name, (Integer) value);
                else
                    if (value instanceof String)
                        bundle.putString(name, (String) value);
                    else
                        if (value instanceof Set<?>)
                        {
                            @SuppressWarnings("unchecked")
                            Set<Object> objects = (Set<Object>) value;
                            List<String> s = new ArrayList<>(objects.size());
                            for (Object o : objects)
                                if (o instanceof String)
                                    s.add((String) o);
                            bundle.putStringArray(name, s.size() == 0 ? null : s.toArray(EMPTY_STRINGS));
                        }
                        // else ignore
        }

        return bundle;
    }

    void saveRestrictions(Context context, Bundle bundle)
    {
        // Clearing first makes the file mirror this bundle exactly, and a null bundle leaves it
        // empty.
        SharedPreferences.Editor editor = getPrefs(context).edit().clear();
        if (bundle != null)
            for (String key : bundle.keySet())
            {
                Object value = bundle.get(key);
                if (value instanceof Boolean)
                    editor.putBoolean(key, (Boolean) value);
                else
                    if (value instanceof Integer)
                        editor.putInt(key, (Integer) value);
                    else
                        if (value instanceof String)
                            editor.putString(key, (String) value);
                        else
                            if (value instanceof String[])
                                editor.putStringSet(key, new HashSet<>(Arrays.asList((String[]) value)));
                            else
                                if (value == null)
                                    editor.putStringSet(key, new HashSet<String>(0));
            }
        // apply writes asynchronously; the in-memory preferences update at once.
        editor.apply();
    }

    void reload(Context context)
    {
        // Without a RestrictionsManager an empty bundle is applied and the saved copy is cleared.
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        Bundle mdmRestrictions = (restrictionsManager != null) ? restrictionsManager.getApplicationRestrictions() : null;
        applyRestrictions(mdmRestrictions);
        // Saves mdmRestrictions itself; computeChanges rewrites and removes entries only in the
        // Bundle copy that applyRestrictions makes.
        saveRestrictions(context, mdmRestrictions);
        SettingsActivity.applyRestrictedDefaults(context);
    }

    void applyRestrictions(Bundle mdmRestrictions)
    { // compute appliedRestrictions & notify reporter
        // When nothing has been applied yet, the defaults act as the old state. A known key whose
        // MDM value equals its default is then not reported, and computeChanges reports no
        // removals.
        Bundle old = (appliedRestrictions == null || appliedRestrictions.isEmpty()) ? defaultRestrictions : appliedRestrictions;
        // Copying keeps normalization and type-mismatch removals out of the caller's bundle.
        appliedRestrictions = mdmRestrictions == null ? new Bundle() : new Bundle(mdmRestrictions);
        Set<KeyedAppState> changes = computeChanges(old, appliedRestrictions);
        if (!changes.isEmpty())
        {
            if (reporter != null)
                reporter.setStatesImmediate(changes, this::reportSetStatesError);
            if (Trace.isLoggable(Trace.finer))
                Trace.finerIfEnabled("AppRestrictionsManager::setAppRestrictions", Arrays.toString(changes.toArray()));
        }
    }

    void setReporter(KeyedAppStatesReporter reporter)
    {
        this.reporter = reporter;
    }

}
