/*
 * Shows a check-code input box beside a send button and runs a resend countdown on that button. A
 * click hands the sending to the OnSendCallback along with a SendResultCallback. onFail re-enables
 * the button. onSuccess starts a Timer that decrements currentSecond once a second and posts
 * messages to a Handler, which rewrites the button label or restores it when the count runs out.
 * The button's enabled state always goes through updateSendButtonEnableStatus, where an optional
 * SendButtonEnableChecker can override the internal flag.
 */
package com.ali.user.mobile.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ali.user.mobile.security.ui.R;
import com.taobao.statistic.TBS;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class AUCheckCodeHorizontalView extends RelativeLayout {
	private AUInputBox mCheckCodeInputBox;

	private Button mSendButton;
	private OnSendCallback mSendCallback;

	private SendResultCallback mResultCallback;

	/**
	 * Built with the view, so the timer's messages are handled on the thread that created the
	 * view, and label and enabled changes happen there rather than on the Timer thread.
	 */
	private Handler mTimerHanlder = new TimerHanlder();
	private static final int UPDATEMESSAGE = 1;
	private static final int STOPMESSAGE = 2;

	private int currentSecond;

	/**
	 * Static, so all instances share one countdown timer: scheduleTimer in any view cancels a
	 * timer started by another.
	 */
	private static Timer sScheduleTimer;

	private String timeStr;

	private boolean showInputBox = true;

	/**
	 * The internal part of the enabled rule; it is false while a send is pending or a countdown is
	 * running.
	 */
	private boolean sendButtonInnerCheckEnable = true;

	private SendButtonEnableChecker mSendButtonEnableChecker;

	public AUCheckCodeHorizontalView(Context content) {
		super(content);
	}

	public AUCheckCodeHorizontalView(Context content, AttributeSet attrs) {
		super(content, attrs);
		LayoutInflater inflate = LayoutInflater.from(content);
		inflate.inflate(R.layout.alimember_ap_checkcode_sender_horizontal_view, this, true);
		TypedArray a = content.obtainStyledAttributes(attrs, R.styleable.checkcode_sender);
		// Styleable index 0 decides whether the input box is shown; if the attribute is absent the
		// box stays visible.
		showInputBox = a.getBoolean(0, true);
		a.recycle();
		
		resetTime();
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		mCheckCodeInputBox = (AUInputBox) findViewById(R.id.checkCodeSendInputBox);
		mSendButton = (Button) findViewById(R.id.checkCodeSendButton);
		// Label template; the handler replaces its "$s$" placeholder with the remaining seconds.
		timeStr = getContext().getText(R.string.alimember_timeAfter)+"";
		mResultCallback = new CheckCodeSendResultCallback();

		setInputboxVisiable(showInputBox);
		mSendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a registered callback a click does nothing. The button is disabled
				// before onSend, so it stays off until onFail or the end of the countdown turns it
				// back on.
				if (null != mSendCallback) {
					// 交由开发者处理发送
					sendButtonInnerCheckEnable = false;
					updateSendButtonEnableStatus();
					TBS.Page.buttonClicked("Button_resendMessage");
					mSendCallback.onSend(mResultCallback);
				}
			}
		});
	}

	private void setInputboxVisiable(boolean visiable) {
		mCheckCodeInputBox.setVisibility(visiable ? View.VISIBLE : View.GONE);
	}

	public void setOnSendCallback(OnSendCallback sendCallback) {
		// A null argument is ignored, so a callback that is already set stays in place.
		if (sendCallback != null) {
			mSendCallback = sendCallback;
		}
	}

	public String getText() {
		return mCheckCodeInputBox.getInputedText();
	}

	public AUInputBox getInputBox() {
		return mCheckCodeInputBox;
	}

	private class CheckCodeSendResultCallback implements SendResultCallback {

		@Override
		public void onSuccess() {
			scheduleTimer();
		}

		@Override
		public void onFail() {
			sendButtonInnerCheckEnable = true;
			updateSendButtonEnableStatus();
		}
	}

	private class TimerHanlder extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATEMESSAGE:
				// Seconds under 10 get two leading spaces: 5 becomes "  5", while 12 stays "12".
				int second = (Integer) msg.obj;
				String time = "";
				if (second < 10) {
					time = "  " + second;
				} else {
					time = "" + second;
				}
				mSendButton.setText(timeStr.replace("$s$", time));
				break;
			case STOPMESSAGE:
				sendButtonInnerCheckEnable = true;
				updateSendButtonEnableStatus();
				mSendButton.setText(getContext().getText(R.string.alimember_resendCheckCode));
				// Restores 60 so the next scheduleTimer runs a full countdown.
				resetTime();
				break;
			default:
				break;
			}
		}
	}

	private void resetTime() {
		currentSecond = 60;
	}

	/**
	 * The next tick decrements this to -1, which is under 1, so the handler gets STOPMESSAGE and
	 * the countdown ends early.
	 */
	public void currentSecond2Zero() {
		currentSecond = 0;
	}

	public void setCurrentSecond(int current) {
		currentSecond = current;
	}

	public int getCurrentSecond() {
		return currentSecond;
	}

	public Button getSendCodeButton() {
		return mSendButton;
	}

	public void stopTimer() {
		if (sScheduleTimer != null) {
			sScheduleTimer.cancel();
			sScheduleTimer = null;
		}
	}

	public void scheduleTimer() {
		sendButtonInnerCheckEnable = false;
		updateSendButtonEnableStatus();
		if (sScheduleTimer != null) {
			sScheduleTimer.cancel();
			sScheduleTimer = null;
		}
		final Timer timer = new Timer();
		sScheduleTimer = timer;
		// The first run has no delay, then one runs every 1000 ms. Starting from 60, ticks post
		// UPDATEMESSAGE for 59 down to 1, and the 60th tick reaches 0 and posts STOPMESSAGE.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				currentSecond--;
				Message message = mTimerHanlder.obtainMessage();
				if (currentSecond >= 1) {
					message.what = UPDATEMESSAGE;
					message.obj = currentSecond;
				} else {
					message.what = STOPMESSAGE;
					// Cancels both the task and its timer, so no tick runs after the stop message.
					cancel();
					timer.cancel();
				}
				mTimerHanlder.sendMessage(message);
			}
		}, 0, 1000);
	}

	public void addTextChangedListener(TextWatcher watcher) {
		mCheckCodeInputBox.addTextChangedListener(watcher);
	}
	
	public void setSendButtonEnableChecker(SendButtonEnableChecker sendButtonEnableChecker) {
		mSendButtonEnableChecker = sendButtonEnableChecker;
	}

	/**
	 * 外部依赖不可用的时候禁用按钮
	 */
	public void updateSendButtonEnableStatus() {
		// A checker that returns false disables the button whatever the internal flag says. With
		// no checker, or one that returns true, the flag decides.
		if (mSendButtonEnableChecker != null && !mSendButtonEnableChecker.checkIsEnabled()) {
			mSendButton.setEnabled(false);
		} else {
			mSendButton.setEnabled(sendButtonInnerCheckEnable);
		}
	}

	public interface SendButtonEnableChecker {
		boolean checkIsEnabled();
	}

}
