/*
 * Stores one BatteryStats report through PerfDatabase on Robolectric's application and reads it
 * back with a raw query. It expects null from GetObjectsList while perfReport is empty, and each
 * field set to come back under its own column name.
 */
package com.alibaba.easytest.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.alibaba.easytest.device.BatteryStats;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerfDatabaseTest {

	@Test
	public void batteryReportIsStoredAndReadBack() {
		PerfDatabase db = new PerfDatabase(RuntimeEnvironment.getApplication());
		assertNull(db.GetObjectsList("select * from perfReport"));
		BatteryStats report = new BatteryStats();
		report.setDuration("30");
		report.setTotalBatteryUse("4");
		report.setProMaxCPU("12.5");
		report.setproWakeLockTotalCount("7");
		report.setTester("tester1");
		// A successful insert must return a positive value.
		assertTrue(db.insertperfReport(report) > 0);

		ArrayList<HashMap<String, String>> rows = db.GetObjectsList("select * from perfReport");
		assertEquals(1, rows.size());
		assertEquals("30", rows.get(0).get("duration"));
		assertEquals("4", rows.get(0).get("totalBatteryUse"));
		assertEquals("12.5", rows.get(0).get("proMaxCPU"));
		assertEquals("tester1", rows.get(0).get("tester"));
	}
}
