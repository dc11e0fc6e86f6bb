/*
 * Shows the debug preference screen and keeps one switch in step with the string set
 * "glDebugFlagsList" in default shared preferences. The switch is checked when the set holds
 * debugFlagValue, and toggling it adds or removes that value, saves the set and calls
 * SettingsActivity.applyDebugFlags. onCreatePreferences must run before any click is handled,
 * since it loads that key and value from string resources. It also disables the switch under
 * restrictions and may drop the screen-wrap preference.
 */
package com.pelrara.noteslib;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import java.util.HashSet;
import java.util.Set;

public class DebugPreferencesFragment extends androidx.preference.PreferenceFragmentCompat {
   /**
    * These defaults are overwritten from resources in onCreatePreferences before they are used.
    */
   private String debugFlagKey = "safe_ldebug";
   private String debugFlagValue = "0x4";

   private void removeScreenWrapPreference() {
      if (!WindowUtils.hasWaterfall) {
         boolean releaseBuild = NotesLib.isReleaseBuild();
         PreferenceCategory group = this.findPreference("safe settings");
         // A missing group or key is fatal only in non-release builds. When
         // WindowUtils.hasWaterfall is set, the whole step is skipped.
         if (group == null && !releaseBuild) {
            throw new RuntimeException("Invalid preference category key: safe settings");
         }

         String key = this.getString(StringIds.allowScreenWrapKey);
         Preference preference = this.findPreference(key);
         if (preference == null && !releaseBuild) {
            throw new RuntimeException("Invalid preference key: " + key);
         }

         // Removal needs both lookups to succeed, so in a release build a missing group or key
         // leaves the screen as it is.
         if (group != null && preference != null) {
            group.removePreference(preference);
         }
      }

   }

   @Override
   public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
      this.debugFlagKey = this.getContext().getString(StringIds.debugFlagKey);
      this.debugFlagValue = this.getContext().getString(StringIds.debugFlagValue);
      this.setPreferencesFromResource(Styles.safePreferences, rootKey);
      PreferenceGroup screen = this.getPreferenceScreen();
      // Assumes the screen's first child is a PreferenceCategory with at least one child;
      // otherwise this line throws. Only that first entry is synced, and only if it is a
      // SwitchPreference.
      Preference preference = ((PreferenceCategory)screen.getPreference(0)).getPreference(0);
      if (preference instanceof SwitchPreference) {
         Set<String> flagsList = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getStringSet("glDebugFlagsList", new HashSet<>());
         SwitchPreference switchPreference = (SwitchPreference)preference;
         boolean checked;
         if (flagsList.contains(this.debugFlagValue)) {
            checked = true;
         } else {
            checked = false;
         }

         switchPreference.setChecked(checked);
         String primaryKey = this.getString(StringIds.primaryRestrictionKey);
         String secondaryKey = this.getString(StringIds.secondaryRestrictionKey);
         // One restricted key alone leaves the switch enabled.
         if (AppRestrictionsManager.getInstance().isRestricted(primaryKey) && AppRestrictionsManager.getInstance().isRestricted(secondaryKey)) {
            preference.setEnabled(false);
         }
      }

      this.removeScreenWrapPreference();
   }

   @Override
   public boolean onPreferenceTreeClick(Preference preference) {
      // Matches the resource-loaded key ignoring case; any other preference returns false so
      // default handling applies.
      if (preference.getKey().equalsIgnoreCase(this.debugFlagKey) && preference instanceof SwitchPreference) {
         // Copied because the set returned by getStringSet must not be modified in place.
         Set<String> flagsList = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(this.getContext()).getStringSet("glDebugFlagsList", new HashSet<>()));
         if (((SwitchPreference)preference).isChecked()) {
            flagsList.add(this.debugFlagValue);
         } else {
            flagsList.remove(this.debugFlagValue);
         }

         PreferenceManager.getDefaultSharedPreferences(this.getContext()).edit().putStringSet("glDebugFlagsList", flagsList).apply();
         SettingsActivity.applyDebugFlags();
         return true;
      } else {
         return false;
      }
   }
}
