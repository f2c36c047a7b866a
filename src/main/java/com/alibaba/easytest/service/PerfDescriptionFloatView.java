/*
 * Attaches click handlers to the panel's CPU, memory and network description views; each tap logs
 * an analytics event and shows a system-alert dialog. The constructor's type picks the dialog for
 * each view: 2 gives the CPU threshold alert, 1 the memory alert, and 3 or 4 the traffic alert.
 * For a view whose value is not matched, the calculation formula is shown instead. Threshold
 * values are read from the application object at click time, so each dialog shows the current
 * settings.
 */
package com.alibaba.easytest.service;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.Util.FlowFormatter;
import com.taobao.statistic.TBS;

import java.util.HashMap;

public class PerfDescriptionFloatView implements ServiceFloatViewInterface {
	private String packageName;
	/**
	 * Only 1, 2, 3 and 4 are tested below, and a single value selects the alert dialog for at most
	 * one of the three views.
	 */
	private int type; // 控制显示类型
	/**
	 * Divisor in the memory alert percentage; because the division is float, zero yields Infinity
	 * or NaN instead of throwing.
	 */
	private float threshold;
	public LoginApplication loginApp;

	public PerfDescriptionFloatView(String packageName, int type, float threshold) {
		this.packageName = packageName;
		this.type = type;
		this.threshold = threshold;
	}

	@Override
	public void floatViewOperate(final FloatingPanel floatView,
			final Context context) {
		// Requires the passed context to be the LoginApplication instance; any other context
		// throws ClassCastException here, before any listener is set.
		loginApp = (LoginApplication) context;
		// Built once per call from packageName and captured by the CPU and network listeners for
		// their non-alert branch.
		final String cpuFormula = "计算依据:Cpu%=" + packageName + "的Cpu%)";

		final String outInFormula = "计算依据:Out=" + packageName
				+ "的发送流量累计值,In=" + packageName
				+ "的接收流量累计值";

		floatView.getCpudescription().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						AlertDialog dlg1;
						TBS.Ext.commitEvent("cpuDes_panel", null);
						String titlestring1 = "Cpu告警计算说明";
						String messagestring1 = packageName + "的Cpu占用已达到告警阀值. 当前Cpu告警阀值为 "
								+ String.valueOf(loginApp.getProccpuremote())
								+ "%";
						if (type == 2) {
							dlg1 = new AlertDialog.Builder(context).create();
							// The system-alert window type lets the dialog show from a
							// non-activity context; it needs the overlay permission.
							dlg1.getWindow().setType(
									WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);// 关键代码
							dlg1.setTitle(titlestring1);
							dlg1.setMessage(messagestring1);
							dlg1.setCanceledOnTouchOutside(true);
							dlg1.show();
						} else {
							dlg1 = new AlertDialog.Builder(context).create();
							dlg1.getWindow().setType(
									WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);// 关键代码
							dlg1.setTitle("Cpu数值计算说明");
							dlg1.setMessage(cpuFormula);
							dlg1.setCanceledOnTouchOutside(true);
							dlg1.show();
						}
					}
				});
		floatView.getMemdescription().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						AlertDialog dlg;
						TBS.Ext.commitEvent("memoryDes_panel", null);
						// Converts the remote memory threshold to a float through its string form;
						// a non-numeric value throws NumberFormatException before any dialog
						// appears.
						float memprecent = Float
								.parseFloat(String.valueOf(loginApp
										.getProcmemoremote()));

						// Example: a threshold of 128 with a divisor of 512 gives 0.25. That ratio
						// passes through getfourflow, is scaled by 100, and passes through
						// gettwoflow, giving 25 when the helpers leave those values unchanged.
						memprecent = FlowFormatter
								.gettwoflow(FlowFormatter
										.getfourflow(memprecent / threshold) * 100);
						String titlestring = "Mem告警计算说明";
						String messagestring = packageName
								+ "的Mem占用已达到告警阀值. 当前阀值为 "
								+ String.valueOf(loginApp.getProcmemoremote())
								+ "M, " + memprecent + "%. 注:默认值为andriod系统为每个Apk分配的预设值";
						if (type == 1) {
							dlg = new AlertDialog.Builder(context).create();
							dlg.getWindow().setType(
									WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);// 关键代码
							dlg.setTitle(titlestring);
							dlg.setMessage(messagestring);
							dlg.setCanceledOnTouchOutside(true);
							dlg.show();
						} else {
							dlg = new AlertDialog.Builder(context).create();
							dlg.getWindow().setType(
									WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);// 关键代码
							dlg.setTitle("Mem数值计算说明");
							dlg.setMessage("计算依据:Pss(进程实际使用的物理内存), 内存占比 = 进程Pss值/总物理内存");
							dlg.setCanceledOnTouchOutside(true);
							dlg.show();
						}
					}
				});
		floatView.getNetdescription().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						TBS.Ext.commitEvent("flow_panel", null);
						AlertDialog dlg;
						String messagestring = packageName
								+ "流量消耗增量已达到预设的告警阀值. 当前阀值为 "
								+ "Out" + "="
								+ String.valueOf(loginApp.getProctxremote())
								+ " K, " + "In" + "="
								+ String.valueOf(loginApp.getProcrxremote()) + " K";
						// Both 3 and 4 select the traffic alert, which shows the current Out and
						// In thresholds in K.
						if (type == 3 || type == 4) {
							dlg = new AlertDialog.Builder(context).create();
							dlg.getWindow().setType(
									WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);// 关键代码
							dlg.setTitle("Out/In告警计算说明");
							dlg.setMessage(messagestring);
							dlg.setCanceledOnTouchOutside(true);
							dlg.show();
						} else {
							dlg = new AlertDialog.Builder(context).create();
							dlg.getWindow().setType(
									WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);// 关键代码
							dlg.setTitle("Out/In数值计算说明");
							dlg.setMessage(outInFormula);
							dlg.setCanceledOnTouchOutside(true);
							dlg.show();
						}
					}
				});
	}
	@Override
	public void getParams(HashMap param) {
	}
}
