package com.pelrara.noteslib;

import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreference;

import java.util.HashSet;
import java.util.Set;

/**
 * Toggles a single value inside the "glDebugFlagsList" string set rather than a boolean
 * preference.
 */
public class DebugPreferencesFragment extends androidx.preference.g {
   /**
    * These defaults are overwritten from resources in S1 before they are used.
    */
   private String debugFlagKey = "safe_ldebug";
   private String debugFlagValue = "0x4";

   private void hideSafeSettingsGroup() {
      if (!WindowUtils.hasWaterfall) {
         boolean debuggable = NotesLib.isDebuggable();
         PreferenceCategory group = (PreferenceCategory)this.g("safe settings");
         // A missing group or key is fatal only in non-debuggable builds. When
         // WindowUtils.hasWaterfall is set, the whole step is skipped.
         if (group == null && !debuggable) {
            throw new RuntimeException("Invalid preference category key: safe settings");
         }

         String key = this.V(StringIds.safeSettingsKey);
         Preference preference = this.g(key);
         if (preference == null && !debuggable) {
            throw new RuntimeException("Invalid preference key: " + key);
         }

         if (group != null && preference != null) {
            group.M0(preference);
         }
      }

   }

   @Override
   public void S1(Bundle savedInstanceState, String rootKey) {
      this.debugFlagKey = this.n().getString(StringIds.debugFlagKey);
      this.debugFlagValue = this.n().getString(StringIds.debugFlagValue);
      this.a2(Styles.styleAlt, rootKey);
      PreferenceGroup screen = this.O1();
      // Assumes the first child of the screen is a category whose first entry is the debug switch;
      // any other first child makes the cast throw.
      Preference preference = ((PreferenceCategory)screen.I0(0)).I0(0);
      if (preference instanceof SwitchPreference) {
         Set<String> flagsList = PreferenceManager.getDefaultSharedPreferences(this.n()).getStringSet("glDebugFlagsList", new HashSet<>());
         SwitchPreference switchPreference = (SwitchPreference)preference;
         boolean checked;
         if (flagsList.contains(this.debugFlagValue)) {
            checked = true;
         } else {
            checked = false;
         }

         switchPreference.E0(checked);
         String primaryKey = this.V(StringIds.primaryRestrictionKey);
         String secondaryKey = this.V(StringIds.secondaryRestrictionKey);
         // The switch is disabled only when both restrictions apply; either one alone leaves it
         // editable.
         if (AppRestrictionsManager.getInstance().isRestricted(primaryKey) && AppRestrictionsManager.getInstance().isRestricted(secondaryKey)) {
            preference.l0(false);
         }
      }

      this.hideSafeSettingsGroup();
   }

   @Override
   public boolean f(Preference preference) {
      if (preference.o().equalsIgnoreCase(this.debugFlagKey) && preference instanceof SwitchPreference) {
         // The set is copied because a set returned by SharedPreferences must not be modified in
         // place.
         Set<String> flagsList = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(this.n()).getStringSet("glDebugFlagsList", new HashSet<>()));
         if (((SwitchPreference)preference).D0()) {
            flagsList.add(this.debugFlagValue);
         } else {
            flagsList.remove(this.debugFlagValue);
         }

         PreferenceManager.getDefaultSharedPreferences(this.n()).edit().putStringSet("glDebugFlagsList", flagsList).apply();
         SettingsActivity.onDebugFlagsChanged();
         return true;
      } else {
         // Returning false leaves every other preference to the default click handling.
         return false;
      }
   }
}
