/*
 * Builds the two tcpdump notice screens with Robolectric. It checks the tips screen's message and
 * its coloured span, then expects each screen to finish once its acknowledge button is clicked.
 */
package com.alibaba.easytest.perfcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.alibaba.easytest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** JOBS 19: the tcpdump tips and end screens show their text and close on their buttons. */
@RunWith(RobolectricTestRunner.class)
public class TcpdumpScreensTest {

	@Test
	public void tipsNameThePackageAndBothScreensCloseOnTheirButton() {
		Intent intent = new Intent().putExtra("packagename", "com.example.shop");
		TcpdumptipsActivity tips = Robolectric.buildActivity(TcpdumptipsActivity.class, intent).setup().get();
		CharSequence text = ((TextView) tips.findViewById(R.id.tcpdumpstarttxt)).getText();
		assertEquals("抓包已启动，请操作com.example.shop产生数据", text.toString());
		Spanned spanned = (Spanned) text;
		// Takes the first ForegroundColorSpan in the text. The next assertion expects it to cover
		// exactly the package name: the nine-character prefix "抓包已启动，请操作" puts the 16-character
		// name at offsets 9 to 25.
		ForegroundColorSpan span = spanned.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
		assertEquals("com.example.shop", text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
		tips.findViewById(R.id.notifytcpknow).performClick();
		assertTrue(tips.isFinishing());

		// The end screen gets no intent extras, and one click on its button must be enough for
		// isFinishing to turn true.
		TcpdumpendActivity end = Robolectric.buildActivity(TcpdumpendActivity.class).setup().get();
		end.findViewById(R.id.tcpdumpendknow1).performClick();
		assertTrue(end.isFinishing());
	}
}
