/*
 * Asks for a work email, normalises it, stores it in the logged-in user's preferences, then opens
 * MainchatActivity in a new task and closes itself. The cloud copy is sent by updatetask on a
 * worker thread, and only when the network is connected and a user is logged in. A
 * CloudConfigManager is created on demand if the login happened after onCreate. An empty entry
 * shows a toast and keeps the page open.
 */
package com.alibaba.easytest.perfcontrol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.device.NetworkUtil2;
import com.alibaba.easytest.http.CloudConfigManager;

public class NotifySettingActivity extends TBSActivity {

    private SharedPreferences sp;
    private String email;
    private Button nextButton;
    private EditText mailEdit;
    private CloudConfigManager configcloud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createPage("设置邮箱页面");
        setContentView(R.layout.activity_notify_setting);

        // The final width is 90% of the display width (e.g. 972 px of 1080 px), set through the
        // attributes below, and the height wraps the content.
        getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        Display d = getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.9);    //宽度设置为屏幕的0.9
        p.alpha = 1.0f;      //设置本身透明度
        getWindow().setAttributes(p);


        // sp is only set here, so the email is saved locally only if a user was logged in when the
        // page opened.
        if (LoginApplication.username != null) {
            sp = LoginApplication.context.getSharedPreferences(
                    LoginApplication.username, MODE_PRIVATE);
            configcloud = new CloudConfigManager(
                    LoginApplication.context,LoginApplication.username);
        }


        mailEdit=(EditText)findViewById(R.id.notifymail);

        nextButton=(Button)findViewById(R.id.notifymailbutton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email= mailEdit.getText().toString().toLowerCase().trim();
                // All-whitespace input trims to empty and goes to the toast branch.
                if(email!=null && !"".equals(email)) {
                    if (sp != null) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("email", email);
                        editor.commit();
                    }

                    // The cloud update is attempted only when connected.
                    boolean isconnected = NetworkUtil2.isNetworkConnected(getApplicationContext());
                    if(isconnected) {
                        // configcloud is set in onCreate when username was non-null, or here if
                        // the user logged in since then. updatetask does not check it.
                        if (LoginApplication.username != null) {
                            if (configcloud == null) {
                                configcloud = new CloudConfigManager(
                                        LoginApplication.context, LoginApplication.username);
                            }
                            // Started just before finish(). The Runnable holds the activity, so
                            // email and configcloud are still readable after the page closes.
                            new Thread(updatetask).start();
                        }
                        // Both branches open MainchatActivity the same way; they differ only in
                        // whether the cloud update is attempted.
                        Intent test = new Intent(NotifySettingActivity.this, MainchatActivity.class);
                        test.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(test);
                        finish();
                    }
                    else{
                        Intent test = new Intent(NotifySettingActivity.this, MainchatActivity.class);
                        test.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(test);
                        finish();
                    }

                }
                else{
                    showToast("请输入您的工作邮箱");
                }
            }
        });

    }

    /**
     * Reads email when it runs, so it sends the value set by the click that started it.
     */
    private Runnable updatetask=new Runnable() {
        @Override
        public void run() {
            configcloud.updateConfigBytype("email", email);
        }
    };

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

}
