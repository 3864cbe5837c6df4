/*
 * Watches a preferences file and, when any IAB TCF key changes, schedules the trigger manager's
 * consent task with a delay of 500.
 */
package measurement;

import android.content.SharedPreferences;

public class ConsentPrefListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final TriggerManager manager;

    public ConsentPrefListener(TriggerManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Null keys and non-TCF keys are ignored.
        if (key != null && key.startsWith("IABTCF_")) {
            manager.consentTask.schedule(500);
        }
    }
}
