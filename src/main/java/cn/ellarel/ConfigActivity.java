package cn.ellarel;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; its keys are SettingHelper's CONFIG_* keys in the default preferences.
 */
public class ConfigActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is built from R.layout.config, so its keys must match SettingHelper's
		// CONFIG_* names.
		addPreferencesFromResource(R.layout.config);
	}
}
