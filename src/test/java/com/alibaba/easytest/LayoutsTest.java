/*
 * Inflates each listed layout under Robolectric and checks that every id the app's code looks up
 * is present and is an instance of the class the code casts it to. check takes one shared list and
 * the layout's own list, both written as id and class pairs, and runs the same test over each.
 * Shared lists such as TITLE, row, remote and commit hold ids several layouts carry, so each is
 * written once. A single test covers every layout, so the first missing or mistyped view fails it
 * and the later layouts go unchecked.
 */
package com.alibaba.easytest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Every layout the app's code uses inflates, and holds each id the code looks up in it, as the
 * type the code casts it to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	/**
	 * Title bar ids carried by the four layouts that pass TITLE, given as id and class pairs like
	 * every list in this file.
	 */
	private static final Object[] TITLE = { R.id.title_back, TextView.class, R.id.title_button, Button.class,
			R.id.title_text, TextView.class };

	private static void check(int layout, Object[] shared, Object... idsAndTypes) {
		// The layout is inflated with no parent, so each call gets a fresh tree and an id may
		// recur across layouts without one check affecting another.
		View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
		// Shared pairs are checked before the layout's own pairs; both arrays alternate id and
		// class, so i steps by 2 and list[i + 1] is always the class for list[i].
		for (Object[] list : new Object[][] { shared, idsAndTypes }) {
			for (int i = 0; i < list.length; i += 2) {
				// findViewById searches the whole inflated tree, so an id on a nested child is
				// found as well as one on the root.
				View v = root.findViewById((Integer) list[i]);
				// The entry name makes failures readable: a missing R.id.submit reports "submit in
				// layout" followed by the layout's numeric id.
				String name = RuntimeEnvironment.getApplication().getResources().getResourceEntryName((Integer) list[i]);
				assertNotNull(name + " in layout " + layout, v);
				// isInstance accepts subclasses, so View.class passes any view and Button.class
				// passes any Button subclass; on a mismatch the message gives the class actually
				// found.
				assertTrue(name + " is " + v.getClass().getSimpleName(), ((Class<?>) list[i + 1]).isInstance(v));
			}
		}
	}

	@Test
	public void everyLayoutInflatesWithTheViewsTheCodeLooksUp() {
		// Passed where a layout shares no ids, so only its own pairs are checked.
		Object[] none = {};
		// activity_splash only has to inflate, since no ids are checked in it.
		check(R.layout.activity_splash, none);
		// line3 and line4 are checked only as View, so any view class passes for them;
		// realtime_panel checks the same two ids again in its own tree.
		check(R.layout.main_chat, none, R.id.line3, View.class, R.id.line4, View.class, R.id.tabradiogroup, RadioGroup.class,
				R.id.radio_process, RadioButton.class, R.id.radio_system, RadioButton.class, R.id.listview, ListView.class);
		check(R.layout.mainprogress, none, R.id.img, ImageView.class);
		// Both row layouts must hold these three views, so row is the shared list and neither
		// passes its own pairs.
		Object[] row = { R.id.title, TextView.class, R.id.secondLine, TextView.class, R.id.icon, ImageView.class };
		check(R.layout.app_row, row);
		check(R.layout.spinner_app_row, row);
		check(R.layout.progress, none, R.id.progress, ProgressBar.class);
		// Each layout that passes TITLE also checks its root id under the class code expects; here
		// the root must be a LinearLayout.
		check(R.layout.activity_feedback, TITLE, R.id.activity_feedback, LinearLayout.class, R.id.edit_bugtitle, EditText.class,
				R.id.edit_description, EditText.class, R.id.text_mobileaccount1, TextView.class, R.id.text_mobileaccount2, TextView.class,
				R.id.text_mobilecellphone_model, TextView.class, R.id.text_mobileapplicationName, TextView.class,
				R.id.text_mobileandroid_system, TextView.class, R.id.text_mobileeasytest_version, TextView.class,
				R.id.imgbtn_attachment, ImageButton.class, R.id.submit, Button.class, R.id.bug_imageView, ImageView.class);
		check(R.layout.activity_modifyhosts, TITLE, R.id.activity_modifyhosts, LinearLayout.class, R.id.edit_hosts, EditText.class,
				R.id.btn_modify_hosts, Button.class, R.id.btn_save_hosts, Button.class, R.id.btn_rollback_hosts, Button.class,
				R.id.btn_initial_hosts, Button.class);
		// This root must be a RelativeLayout, unlike the LinearLayout roots of the two layouts
		// before it.
		check(R.layout.activity_warning_threshold, TITLE, R.id.warning_layout, RelativeLayout.class, R.id.alarmbell_switch, CheckBox.class,
				R.id.alarmbell_duration_seekbar, SeekBar.class, R.id.app_cpu_seekbar, SeekBar.class, R.id.app_memory_seekbar, SeekBar.class,
				R.id.app_upstream_traffic_seekbar, SeekBar.class, R.id.app_downstream_traffic_seekbar, SeekBar.class,
				R.id.alarmbell_duration_seekbar_tip, TextView.class, R.id.app_cpu_tip, TextView.class, R.id.app_memory_tip, TextView.class,
				R.id.app_upstream_traffic_tip, TextView.class, R.id.app_downstream_traffic_tip, TextView.class);
		check(R.layout.activity_perfbattary_test_report, TITLE, R.id.perfReport_layout, RelativeLayout.class, R.id.textDuration, TextView.class,
				R.id.textBatteryUse, TextView.class, R.id.textProCPU, TextView.class, R.id.textProMonery, TextView.class,
				R.id.textProTraffic, TextView.class, R.id.textWakeLock, TextView.class, R.id.textViewemail, TextView.class,
				R.id.textUserName, TextView.class, R.id.buttonCopyReport, Button.class, R.id.buttonSendToWW, Button.class);
		// activity_securityh5 has no title bar in the checked lists, so none is passed and only
		// its own five ids are checked.
		check(R.layout.activity_securityh5, none, R.id.h5compatibilitycheck, CheckBox.class, R.id.h5ergodiccheck, CheckBox.class,
				R.id.securityh5checkedit, EditText.class, R.id.h5checksure, Button.class, R.id.h5checkno, Button.class);
		check(R.layout.h5uploading, none, R.id.h5uploadingtxt, TextView.class, R.id.h5uploadingimg, ImageView.class);
		check(R.layout.h5upload, none, R.id.h5know, Button.class);
		check(R.layout.h5uploadfail, none, R.id.notifyprogresstxt, TextView.class, R.id.notifyprogressimg, ImageView.class,
				R.id.h5failknow, Button.class);
		// securityitemtxt is checked only as a View, so any view class passes for it, while its
		// neighbours need the exact types listed.
		check(R.layout.activity_security_select, none, R.id.secrutiysapkaddress, Spinner.class, R.id.secrutiyapkedit, EditText.class,
				R.id.urlradio, RadioButton.class, R.id.localradio, RadioButton.class, R.id.checksure, Button.class, R.id.checkno, Button.class,
				R.id.securityitemimg, ImageView.class, R.id.securityauthimg, ImageView.class, R.id.securityitemtxt, View.class);
		check(R.layout.apkuploading, none, R.id.apkuploadingtxt, TextView.class, R.id.apkuploadingimg, ImageView.class);
		check(R.layout.apkupload, none, R.id.apkknow, Button.class);
		check(R.layout.apkuploadfail, none, R.id.apkuploadfailtxt, TextView.class, R.id.apkuploadfailimg, ImageView.class,
				R.id.apkuploadfailknow, Button.class);
		// Both security notice layouts must carry these three views, so remote is passed as the
		// shared list with no own pairs.
		Object[] remote = { R.id.securityremotetxt, TextView.class, R.id.securityremoteimg, ImageView.class, R.id.notifyremoteknow, Button.class };
		check(R.layout.securityshow, remote);
		check(R.layout.securityshowpermission, remote);
		check(R.layout.activity_notify_setting, none, R.id.notifymail, EditText.class, R.id.notifymailbutton, Button.class);
		check(R.layout.activity_huaweinotify, none, R.id.notifyhuaweirecord, Button.class, R.id.notifyhuaweiknow, Button.class);
		check(R.layout.activity_meizunotify, none, R.id.notifymeizurecord, Button.class, R.id.notifymeizuknow, Button.class);
		check(R.layout.activity_muinotify, none, R.id.notifymuirecord, Button.class, R.id.notifymuiknow, Button.class);
		check(R.layout.activity_tcpdumptips, none, R.id.tcpdumpstarttxt, TextView.class, R.id.notifytcpknow, Button.class);
		check(R.layout.activity_tcpdumpend, none, R.id.tcpdumpendknow1, Button.class);
		check(R.layout.realtime_panel, none, R.id.imgbtn_pullup, ImageView.class, R.id.tools, RelativeLayout.class,
				R.id.rootreal, RelativeLayout.class, R.id.hide, View.class, R.id.packagename, TextView.class,
				R.id.current_cpu, TextView.class, R.id.current_memory, TextView.class, R.id.current_network, TextView.class,
				R.id.change_cpu, TextView.class, R.id.change_memory, TextView.class, R.id.change_network, TextView.class,
				R.id.cpulay, LinearLayout.class, R.id.memlay, LinearLayout.class, R.id.networklay, LinearLayout.class,
				R.id.line2, View.class, R.id.line3, View.class, R.id.line4, View.class, R.id.line5, View.class,
				R.id.cpudes, ImageView.class, R.id.memdes, ImageView.class, R.id.netdes, ImageView.class,
				R.id.apkperfermance, Button.class, R.id.h5perfermance, Button.class, R.id.back, Button.class, R.id.wornset, Button.class,
				R.id.logcatitem, Button.class, R.id.screenshot, Button.class, R.id.monkey, Button.class, R.id.tcpdump, Button.class,
				R.id.feedbackitem, View.class, R.id.personalsettings, View.class, R.id.offline, ImageView.class,
				R.id.badnet, ImageView.class, R.id.rate_test, ImageView.class);
		check(R.layout.hide, none, R.id.open, Button.class);
		check(R.layout.crashcountdown, none, R.id.crashcountdowntime, TextView.class, R.id.stopMonkeyBtn, Button.class);
		check(R.layout.tcpdump_end, none, R.id.tcpdumpendtxt, TextView.class, R.id.notifybadnetimg, ImageView.class,
				R.id.notifybadnetknow, Button.class);
		check(R.layout.exitsystem, none, R.id.exittxt, TextView.class, R.id.buttongoon, Button.class, R.id.buttonselecttxt, TextView.class,
				R.id.buttonexit, Button.class, R.id.buttonconfirm, Button.class);
		// monkeysure and monkeyno are checked here and again in mondialog, so code can look them
		// up under the same ids in either dialog.
		check(R.layout.logcatdialog, none, R.id.logcatemail_text, TextView.class, R.id.catchANRlogcheckbox, CheckBox.class,
				R.id.monkeysure, Button.class, R.id.monkeyno, Button.class);
		check(R.layout.mondialog, none, R.id.monkeyemail_text, TextView.class, R.id.sendlogemail, CheckBox.class,
				R.id.restartappaftercrash, CheckBox.class, R.id.networkautoreconnect, CheckBox.class, R.id.monkeycmduserdefined, CheckBox.class,
				R.id.monkeycmduserdefinededit, EditText.class, R.id.monkeyruntime, TextView.class, R.id.monkeyintervaltime, TextView.class,
				R.id.monkeytime, TextView.class, R.id.monkeyintervaltime_seekbar, SeekBar.class, R.id.monkeyincrease, Button.class,
				R.id.monkeyreduce, Button.class, R.id.monkeysure, Button.class, R.id.monkeyno, Button.class,
				R.id.monkeydlg_layout, RelativeLayout.class);
		// The confirm and cancel buttons shared by netchoose, networkflow and lostpakge, checked
		// before each layout's own radio groups and seek bars.
		Object[] commit = { R.id.commit, Button.class, R.id.cancle, Button.class };
		check(R.layout.netchoose, commit, R.id.RadioGroup01, RadioGroup.class, R.id.RadioButton1, RadioButton.class,
				R.id.RadioButton2, RadioButton.class);
		check(R.layout.networkflow, commit, R.id.RadioGrouplimit, RadioGroup.class, R.id.badRadio, RadioButton.class,
				R.id.g2Radio, RadioButton.class, R.id.g3Radio, RadioButton.class, R.id.g4Radio, RadioButton.class,
				R.id.recivedata, TextView.class, R.id.sentdata, TextView.class, R.id.sent_seekbar, SeekBar.class, R.id.recive_seekbar, SeekBar.class);
		check(R.layout.lostpakge, commit, R.id.radiogroup, RadioGroup.class, R.id.lost_seekbar, SeekBar.class, R.id.lostvalue, TextView.class,
				R.id.all, RadioButton.class, R.id.tcp, RadioButton.class, R.id.udp, RadioButton.class);
		// notifybadnetknow is also checked in tcpdump_end, so a Button under that id must be
		// present in both.
		check(R.layout.badnettips, none, R.id.notifybadnetknow, Button.class);
		check(R.layout.perfbatterytestdialog, none, R.id.pertbatterytestok, Button.class, R.id.pertbatterytestcancle, Button.class,
				R.id.testdurationbar, SeekBar.class, R.id.batterytestdiscription2, TextView.class);
		check(R.layout.remotetips, none, R.id.notifyremoteknow, Button.class);
		check(R.layout.tcp_dump, none, R.id.defineedit, EditText.class, R.id.httpradio, RadioButton.class, R.id.tcpradio, RadioButton.class,
				R.id.otherradio, RadioButton.class, R.id.tcpdumpsure, Button.class, R.id.tcpdumpno, Button.class);
		// notifyprogressimg is also checked in h5uploadfail, where it must likewise be an
		// ImageView.
		check(R.layout.progresstips, none, R.id.notifyprogressimg, ImageView.class);
	}
}
