package com.pelrara.noteslib;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import java.util.ArrayList;
import java.util.List;

public class OptionsFragment extends PreferenceFragmentCompat {
    private final List<PreferenceVisibility> preferenceVisibilities = new ArrayList<>();

    /**
     * Each entry is a category key plus a preference key. An empty category key means a top-level
     * preference.
     */
    public OptionsFragment()
    {
        // Preferences that are removed when NotesLib.isReleaseBuild() is true
        preferenceVisibilities.add(new PreferenceVisibility("development Settings", "debug_event"));
        preferenceVisibilities.add(new PreferenceVisibility("development Settings", "log_obfuscation"));
        preferenceVisibilities.add(new PreferenceVisibility("debug Settings", "enable_addins"));
        preferenceVisibilities.add(new PreferenceVisibility("debug Settings", "umlauting"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // The preferences must be loaded before apply, because findPreference searches the loaded
        // screen.
        setPreferencesFromResource(PreferenceIds.PREFERENCES, rootKey);

        // Update visibility for debug only preferences
        for (PreferenceVisibility preferenceVisibility : preferenceVisibilities)
            preferenceVisibility.apply();

        //Debug only preferences that also need to be locked
        String key1_restricted = getString(StringIds.FIRST_RESTRICTION_KEY);
        String key2_restricted = getString(StringIds.SECOND_RESTRICTION_KEY);

        // The glDebugFlagsList entry is handled only when both restriction keys are restricted.
        if (AppRestrictionsManager.getInstance().isRestricted(key1_restricted)
                && AppRestrictionsManager.getInstance().isRestricted(key2_restricted)) {
            PreferenceVisibility glDebugVisibility = new PreferenceVisibility("debug Settings", "glDebugFlagsList");
            glDebugVisibility.apply();
        }
    }

    /**
     * Provides a convenience object for showing/hiding a preference.
     *
     * Note: On non-release builds, the categoryKey and preferenceKey must exist in the xml, otherwise
     * a runtime exception is thrown.
     */
    class PreferenceVisibility {
        // The parent category for preferenceKey.  May be empty if the preference
        // is a top level group.
        private final String categoryKey;
        // The individual preference key.
        private final String preferenceKey;

        public PreferenceVisibility(String categoryKey, String preferenceKey) {
            this.categoryKey = categoryKey;
            this.preferenceKey = preferenceKey;
        }

        /**
         * Update a debug only preference for visibility based off debug vs release builds
         */
        public void apply() {
            // On non-release builds a missing key throws. On release builds missing keys are
            // tolerated.
            final boolean isReleaseBuild = NotesLib.isReleaseBuild();

            // In case this is a top level preference (preference rather than preference in a group)
            if (TextUtils.isEmpty(categoryKey)) {
                // Load the target preference or category
                PreferenceGroup parent = getPreferenceScreen();

                Preference preference = findPreference(preferenceKey);

                // A missing key throws only on non-release builds.
                if (preference == null && !isReleaseBuild) {
                    throw new RuntimeException("Invalid preference key: " + preferenceKey);
                }

                if (preference != null && isReleaseBuild) {
                    // Only on release builds, and only when the preference is found, is it
                    // handed to the screen's removePreference.
                    parent.removePreference(preference);
                }
                return;
            }

            // A category key that names a non-category preference throws ClassCastException here.
            PreferenceCategory category = findPreference(categoryKey);
            if (category == null && !isReleaseBuild) {
                throw new RuntimeException("Invalid preference category key: " + categoryKey);
            }

            Preference preference = findPreference(preferenceKey);
            if (preference == null && !isReleaseBuild) {
                throw new RuntimeException("Invalid preference key: " + preferenceKey);
            }

            // Remove the preference from the group
            if (category != null && preference != null && isReleaseBuild) {
                category.removePreference(preference);
            }
        }
    }
}
