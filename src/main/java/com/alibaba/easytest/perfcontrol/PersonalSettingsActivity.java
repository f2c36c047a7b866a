/*
 * Loads three settings from the SharedPreferences file named after the signed-in user into the
 * checkboxes and text field. On save it writes them back to that file, then sends each one to the
 * cloud config on a background thread, and closes the screen. A checked transparent box is stored
 * as "0", and a checked logcat box as "on".
 */
package com.alibaba.easytest.perfcontrol;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.http.CloudConfigManager;

/**
 * 个性化设置: the user's settings that the panel and the services read from the user's prefs
 * ("transparent": "0" transparent / "1" opaque panel; "logcatsetting": "on"/"off"; "email"), shown
 * and saved locally and to the cloud config.
 */
public class PersonalSettingsActivity extends TBSActivity {
	private SharedPreferences sp;
	private CheckBox transparent;
	private CheckBox logcat;
	private EditText email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_settings);
		createPage("个性化设置");
		((TextView) findViewById(R.id.title_text)).setText("个性化设置");
		findViewById(R.id.title_button).setVisibility(View.GONE);
		findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The prefs file is chosen per username, so each account keeps its own settings. The save
		// handler below edits the same object.
		sp = getSharedPreferences(LoginApplication.username, MODE_PRIVATE);
		transparent = (CheckBox) findViewById(R.id.settings_transparent);
		logcat = (CheckBox) findViewById(R.id.settings_logcat);
		email = (EditText) findViewById(R.id.settings_email);
		// Uses contains, not equals: the box is checked for any stored value holding a "0". With
		// the default "1" it starts unchecked.
		transparent.setChecked(sp.getString("transparent", "1").contains("0"));
		logcat.setChecked(sp.getString("logcatsetting", "off").equals("on"));
		email.setText(sp.getString("email", ""));

		findViewById(R.id.settings_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One table drives both the local write and the cloud update, so both get the same
				// keys and values. The email is trimmed first. The table is final so the thread
				// can read it.
				final String[][] settings = {
						{ "transparent", transparent.isChecked() ? "0" : "1" },
						{ "logcatsetting", logcat.isChecked() ? "on" : "off" },
						{ "email", email.getText().toString().trim() } };
				SharedPreferences.Editor editor = sp.edit();
				for (String[] setting : settings) {
					editor.putString(setting[0], setting[1]);
				}
				// commit writes synchronously, so the prefs already hold the new values when
				// finish runs.
				editor.commit();
				// Cloud updates run off the main thread and may still be running after the
				// activity has finished. The local values are already committed by then.
				new Thread(new Runnable() {
					@Override
					public void run() {
						CloudConfigManager cloud = new CloudConfigManager(LoginApplication.context,
								LoginApplication.username);
						for (String[] setting : settings) {
							cloud.updateConfigBytype(setting[0], setting[1]);
						}
					}
				}).start();
				finish();
			}
		});
	}
}
