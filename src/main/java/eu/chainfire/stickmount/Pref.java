/*
 * Builds a preference screen in code. Category creates a titled group and attaches it to the root
 * screen. Preference, Check and Edit each create one item, set its title, summary and other
 * fields, and add it to a given category. Each returns the new object so callers can adjust it
 * further. Items need a category that Category has already attached, since they join that group.
 */
package eu.chainfire.stickmount;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/**
 * Helpers to build the preference hierarchy
 */
public class Pref {
    public static PreferenceCategory Category(Context context, PreferenceScreen root, String title) {
        PreferenceCategory category = new PreferenceCategory(context);
        category.setTitle(title);
        // The category is attached here, before any item is added to it, because Android's
        // preference groups bind each new child to the group's preference manager.
        root.addPreference(category);
        return category;
    }

    /**
     * A plain row with no key, so nothing is stored. When enabled is false the row is greyed out
     * and clicks never reach clickListener.
     */
    public static Preference Preference(Context context, PreferenceCategory category, String title, String summary, boolean enabled, Preference.OnPreferenceClickListener clickListener) {
        Preference pref = new Preference(context);
        pref.setTitle(title);
        pref.setSummary(summary);
        pref.setEnabled(enabled);
        pref.setOnPreferenceClickListener(clickListener);
        category.addPreference(pref);
        return pref;
    }

    public static CheckBoxPreference Check(Context context, PreferenceCategory category, String title, String summary, String key, Object defaultValue) {
        // Delegates with enabled set to true.
        return Check(context, category, title, summary, key, defaultValue, true);
    }

    public static CheckBoxPreference Check(Context context, PreferenceCategory category, String title, String summary, String key, Object defaultValue, boolean enabled) {
        CheckBoxPreference check = new CheckBoxPreference(context);
        check.setTitle(title);
        check.setSummary(summary);
        check.setKey(key);
        // The default is used only while the key has no stored value yet.
        check.setDefaultValue(defaultValue);
        check.setEnabled(enabled);
        category.addPreference(check);
        return check;
    }

    /**
     * The key ties the typed text to stored preferences, and dialogTitle heads the editing dialog
     * that opens on click.
     */
    public static EditTextPreference Edit(Context context, PreferenceCategory category, String title, String summary, String dialogTitle, String key, Object defaultValue) {
        EditTextPreference edit = new EditTextPreference(context);
        edit.setTitle(title);
        edit.setSummary(summary);
        edit.setDialogTitle(dialogTitle);
        edit.setKey(key);
        edit.setDefaultValue(defaultValue);
        category.addPreference(edit);
        return edit;
    }
}
