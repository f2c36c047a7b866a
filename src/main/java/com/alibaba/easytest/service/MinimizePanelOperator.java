/*
 * Wires the floating panel's back button so that a click records a "minimum_panel" statistics
 * event and then calls inifloatingview on the same panel; getParams ignores its map.
 */
package com.alibaba.easytest.service;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.alibaba.easytest.R;
import com.taobao.statistic.TBS;

import java.util.HashMap;

public class MinimizePanelOperator implements ServiceFloatViewInterface {


    @Override
    public void floatViewOperate(final FloatingPanel FloatingPanel,
            final Context context) {
        Button permissionButton = (Button) FloatingPanel.getFloatingView()
                .findViewById(R.id.back);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TBS.Ext.commitEvent("minimum_panel", null);
                // Runs after the event is committed, so each click is counted before the panel is
                // reset.
                FloatingPanel.inifloatingview();
            }
        });
    }

    @Override
    public void getParams(HashMap map) {

    }

}
