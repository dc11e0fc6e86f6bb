/*
 * Upgrades SharedPreferences, first through the two SettingsActivity migrations and then through a
 * numbered list of rule groups. The stored "settings_version" is the index of the next group to
 * run; each group is applied and the version is then raised by one, so each group runs once for a
 * given set of preferences. Rules change only keys that already exist. An int, string or boolean
 * is replaced when it equals oldValue, and a set rule adds or removes the oldValue string
 * depending on the newValue flag.
 */
package com.pelrara.noteslib;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class SettingsMigration {

    static void migrate(SharedPreferences sp) {
        SettingsActivity.migrateDebugFlags(sp);
        SettingsActivity.migrateOptionFlags(sp);
        runMigrations(sp, MIGRATIONS);
    }

    static class SettingRule {
        enum ValueType {
            TYPE_INT,
            TYPE_STRING,
            TYPE_SET,
            TYPE_BOOLEAN
        }

        final String key;
        final ValueType type;
        final Object oldValue;
        final Object newValue;

        SettingRule(String key, ValueType type, Object oldValue, Object newValue) {
            this.key = key;
            this.type = type;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }
    }

    /**
     * The index of each group is the stored version at which it runs.
     */
    private static final SettingRule[][] MIGRATIONS = {
            { // starting version; previous version is implicitly 0
                    new SettingRule("device_scaled_dpi", SettingRule.ValueType.TYPE_INT, 150, 134),
                    new SettingRule("fontSizeDelta", SettingRule.ValueType.TYPE_INT, 10, 10)
            }, { // version 1
                    new SettingRule("device_scaled_dpi", SettingRule.ValueType.TYPE_INT, 120, 134),
                    new SettingRule("fontSizeDelta", SettingRule.ValueType.TYPE_INT, 7, 10)
            }, { // version 2
                    // add flag 0x8 to the set; glOptionFlags is then recomputed from the set
                    new SettingRule("glOptionFlagsList", SettingRule.ValueType.TYPE_SET, "0x8", true)
            }, { // version 3
                    new SettingRule("glOptionFlagsList", SettingRule.ValueType.TYPE_SET, "0x8", true)
            }
    };

    static void runMigrations(SharedPreferences sp, SettingRule[][] migrations) {
        // A missing version counts as 0, so every group runs. With 4 groups, a stored 2 runs
        // groups 2 and 3 and then stores 4, and a stored value of 4 or more runs nothing.
        int oldVersion = sp.getInt("settings_version", 0);
        int newVersion = migrations.length;

        for (int v = oldVersion; v<newVersion; ++v) {
            for (SettingRule rule : migrations[v]) {
                applyRule(rule, sp);
            }
            // The version is saved after each group, so an interrupted run resumes at the next
            // group.
            sp.edit().putInt("settings_version", v+1).apply();
        }
    }

    static void applyRule(SettingRule rule, SharedPreferences sp) {
        String key = rule.key;
        // An absent key is never created, and this holds for set rules too.
        if (sp.contains(key)) {
            switch (rule.type) {
                case TYPE_INT: {
                    int value = sp.getInt(key, -1);
                    // oldValue.equals() compares against the boxed value, so a rule whose oldValue
                    // has a different boxed type never matches.
                    if (rule.oldValue.equals(value))
                        sp.edit().putInt(key, (Integer) rule.newValue).apply();
                    }
                    break;

                case TYPE_STRING: {
                    String value = sp.getString(key, null);
                    if (rule.oldValue.equals(value))
                        sp.edit().putString(key, (String) rule.newValue).apply();
                    }
                    break;

                case TYPE_BOOLEAN: {
                    boolean value = sp.getBoolean(key, false);
                    if (rule.oldValue.equals(value))
                        sp.edit().putBoolean(key, (Boolean) rule.newValue).apply();
                    }
                    break;

                case TYPE_SET: {
                    Set<String> value = sp.getStringSet(rule.key, null);
                    if (value==null)
                        value = new HashSet<>();
                    else
                        value = new HashSet<>(value); // the set returned by the preferences must not be modified
                    // For set rules, a newValue of true adds the oldValue string to the set, and
                    // false removes it.
                    if ((Boolean) rule.newValue)
                        value.add((String) rule.oldValue);
                    else
                        value.remove((String) rule.oldValue);
                    // The set is written before the flags are worked out, so a failure to parse
                    // leaves the new set stored and glOptionFlags unchanged.
                    sp.edit().putStringSet(rule.key, value).apply();
                    if (rule.key.equals("glOptionFlagsList")) {
                        try {
                            int flags = 0;
                            for (String v : value)
                                flags |= Integer.parseInt(v.substring(2), 16);
                            String sflags = "0x"+Integer.toString(flags, 16);
                            sp.edit().putString("glOptionFlags", sflags).apply();
                        } catch (Exception e) {
                            // ignore if there is a problem parsing
                        }
                    }
                    }
                    break;
            }
        }
    }

}
