/*
 * Feeds three samples to PerfGradient and checks the differences it reports between the last two,
 * then passes those differences with thresholds on LoginApplication to ResourceCompare.Compare.
 * The thresholds are CPU 50, memory 300, and 500 for sent and received traffic. Compare returns 3
 * for sent traffic alone, 5 once CPU is over as well, 1 for memory alone, and 0 when no value is
 * strictly over or a value is empty.
 */
package com.alibaba.easytest.Util;

import static org.junit.Assert.assertEquals;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.device.PerfMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JOBS 8: the gradient between the last two samples and the threshold alarm on it. */
@RunWith(RobolectricTestRunner.class)
public class PerfGradientTest {

	@Test
	public void gradientOfLastTwoSamplesDrivesTheAlarm() {
		PerfGradient gradient = new PerfGradient();
		gradient.addgradperf(sample("10", "100", "100", "50"));
		// With one sample there is nothing to subtract, so the increment stays 0.
		assertEquals("one sample: no gradient yet", 0, gradient.getTxincrement(), 0);
		gradient.addgradperf(sample("35.5", "120.25", "400", "80"));
		// a third sample drops the first; an unset value counts as 0
		gradient.addgradperf(sample("20", "130", "1000", ""));
		// Differences of samples two and three: sent 1000 − 400 = 600, received 0 − 80 = −80 with
		// "" counted as 0, CPU 20 − 35.5 = −15.5, memory 130 − 120.25 = 9.75.
		assertEquals(600, gradient.getTxincrement(), 0.001);
		assertEquals(-80, gradient.getRxincrement(), 0.001);
		assertEquals(-15.5, gradient.getCpuincrement(), 0.001);
		assertEquals(9.75, gradient.getMemoincrement(), 0.001);

		LoginApplication app = (LoginApplication) RuntimeEnvironment.getApplication();
		app.setProccpuremote(50);
		app.setProcmemoremote(300);
		app.setProctxremote(500);
		app.setProcrxremote(500);
		PerfMetrics record = sample("20", "130", "1000", "");
		record.setTxincrement(gradient.getTxincrement() + "");
		record.setRxincrement(gradient.getRxincrement() + "");
		// 600 is over the sent threshold of 500, while −80 is under the received threshold.
		assertEquals("sent traffic over its threshold", 3, ResourceCompare.Compare(record, app));
		record.setProcesscpu("80.4");
		assertEquals("two over: 5", 5, ResourceCompare.Compare(record, app));
		record.setProcesscpu("50");
		record.setTxincrement("500.0");
		// CPU 50 and sent 500.0 equal their thresholds, and equal does not count, so nothing is
		// over.
		assertEquals("equal to the threshold is not over", 0, ResourceCompare.Compare(record, app));
		record.setProcessmem("301");
		assertEquals(1, ResourceCompare.Compare(record, app));
		record.setProcessmem("");
		assertEquals("a value not yet read is not over", 0, ResourceCompare.Compare(record, app));
	}

	private static PerfMetrics sample(String cpu, String mem, String sent, String received) {
		PerfMetrics metrics = new PerfMetrics();
		metrics.setProcesscpu(cpu);
		metrics.setProcessmem(mem);
		metrics.setProcesstrafficsend(sent);
		metrics.setProcesstrafficreceive(received);
		return metrics;
	}
}
