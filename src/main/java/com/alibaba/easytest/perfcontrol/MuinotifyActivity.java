/*
 * Shows a dialog-sized reminder for Xiaomi phones with a record button and a dismiss button. When
 * a user is logged in, onCreate opens that user's SharedPreferences and a CloudConfigManager. The
 * record button stores the flag JSON under "tagflag" locally and starts updatetask on a plain
 * thread to push it to the cloud config. Unlike the dismiss button, the record button does not
 * close the page. Without a login, both stores stay null and recording does nothing that persists.
 */
package com.alibaba.easytest.perfcontrol;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.http.CloudConfigManager;

public class MuinotifyActivity extends TBSActivity {
    private Button notifymuirecord;
    private Button notifymuiknow;

    private SharedPreferences sp;
    private String tagflag;
    private CloudConfigManager configcloud;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_muinotify);
        createPage("小米手机提醒页面");

        // The width set here is overridden below by setAttributes: 90% of the display width, e.g.
        // 648 px on a 720 px screen.
        getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        Display d = getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.9);    //宽度设置为屏幕的0.9
        p.alpha = 1.0f;      //设置本身透明度
        getWindow().setAttributes(p);


        // Per-user storage: the preferences file is named after the username. Both fields stay
        // null when nobody is logged in.
        if (LoginApplication.username != null) {
            sp = LoginApplication.context.getSharedPreferences(
                    LoginApplication.username, MODE_PRIVATE);
            configcloud = new CloudConfigManager(
                    LoginApplication.context,LoginApplication.username);
        }


        notifymuirecord = (Button) findViewById(R.id.notifymuirecord);
        notifymuirecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only xiaomi is set to 1. The field must be assigned before the thread starts,
                // because updatetask reads it when it runs.
                tagflag="{\"xiaomi\":1,\"meizu\":0,\"huawei\":0}";
                new Thread(updatetask).start();

                if (sp != null) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("tagflag", tagflag);
                    // commit() writes synchronously, so the flag is on disk when onClick returns.
                    editor.commit();
                }
            }
        });

        notifymuiknow = (Button) findViewById(R.id.notifymuiknow);
        notifymuiknow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * Runs on a worker thread and sends the tagflag value present at run time to the cloud config.
     */
    private Runnable updatetask=new Runnable() {
        @Override
        public void run() {
            // 未登录时没有云端配置
            if (configcloud != null) {
                configcloud.updateConfigBytype("tagflag", tagflag);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

}
