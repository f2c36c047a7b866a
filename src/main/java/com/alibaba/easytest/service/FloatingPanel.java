/*
 * Shows a performance overlay for one target app as a system window with two states: a full panel
 * with CPU, memory and network figures, and a small icon that replaces it when collapsed. The
 * constructor scales sizes to the screen and inflates both views. managerFlowingViewShow must then
 * run once to show the icon, bind the open, close and toolbar buttons and look up the panel's
 * widgets, before setMsgColor or setbackcolor can be called. Open and close swap the two views
 * through attachToWindow, which adds a view to the WindowManager and installs drag listeners that
 * share one set of touch fields and one LayoutParams field. The application object, cast from the
 * context, receives the WindowManager and a flagview of 0 when the panel is open and 1 when it is
 * collapsed.
 */
package com.alibaba.easytest.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.user.aliuserlogindemo.LoginApplication;
import com.alibaba.easytest.R;
import com.alibaba.easytest.Util.AppLogger;
import com.alibaba.easytest.Util.FlowFormatter;
import com.alibaba.easytest.Util.ProcessUtil2;
import com.taobao.statistic.TBS;

public class FloatingPanel {

    private Context context;
    private String label;// 当前应用的label
    /**
     * Touch point inside the dragged view, in view coordinates, captured on ACTION_DOWN and reset
     * to 0 on ACTION_UP; subtracting it in updatePosition keeps the view from jumping under the
     * finger.
     */
    private float downX;
    private float downY;
    /**
     * Raw screen touch position minus the view's scaled width (x) or topOffset (y), recomputed on
     * every touch event before updatePosition reads it.
     */
    private float moveX;
    private float moveY;
    /**
     * The context cast to LoginApplication; it receives the WindowManager and the flagview state.
     */
    public LoginApplication pf;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    /**
     * Static, so both views are shared by all instances; constructing another FloatingPanel
     * inflates new ones, and an older instance then refers to them too.
     */
    private static View floatingView = null;
    private static View hideView = null;
    private LinearLayout networkLayout;
    private LinearLayout memLayout;
    private LinearLayout cpuLayout;
    private TextView packageNameText;
    private TextView currentCpu;
    private TextView currentMemory;
    private TextView currentNetwork;
    private TextView changeCpu;
    private TextView changeMemory;
    private TextView changeNetwork;
    private View line2;
    private View line3;
    private View line4;
    private View line5;
    private ImageView memDescription;
    private ImageView cpuDescription;
    private ImageView netDescription;
    /**
     * Pixel defaults that the constructor always replaces with values scaled to the screen.
     */
    private int floatWidth = 300;
    private int hideWidth = 840;
    private int topOffset = 75;
    private String targetPackage;

    private int screenWidth;
    private int screenHeight;

    /**
     * Sizes are scaled from a 1080x1920 reference by integer division, which truncates.
     */
    public FloatingPanel(Context con,String packageName,String label,int screenWidth,int screenHeight ) {
        this.context = con;
        // 得到当前包名
        this.targetPackage = packageName;
        this.label = label;

        // 得到显示屏的宽和高
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // 对此时设备的朝向做出判定
        int deviceOri = context.getResources().getConfiguration().orientation;
        // 针对不同的设备朝向采用不同的悬浮窗显示策略应对不同的设备尺寸
        if (deviceOri == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait example on a 720x1280 screen: floatWidth 300*720/1080 = 200, hideWidth
            // 840*720/1080 = 560, topOffset 75*1280/1920 = 50.
            floatWidth = 300 * screenWidth / 1080;
            hideWidth = 840 * screenWidth / 1080;
            topOffset = 75 * screenHeight / 1920;
        } else {
            // Landscape scales from the height instead: at a height of 1080, floatWidth =
            // 1140*1080/1920 = 641 (641.25 truncated), hideWidth = 945, and topOffset is 0.
            floatWidth = 1140 * screenHeight / 1920;
            hideWidth = 1680 * screenHeight / 1920;
            topOffset = 0;
        }
        // Throws ClassCastException unless the given context is the LoginApplication instance.
        pf = (LoginApplication) context;
        inflateViews();
    }

    public View getFloatingView() {
        return floatingView;
    }

    public View getFloatinghideView() {
        return hideView;
    }

    public ImageView getCpudescription() {
        return cpuDescription;
    }

    public ImageView getMemdescription() {
        return memDescription;
    }

    public ImageView getNetdescription() {
        return netDescription;
    }

    /**
     * Order matters: inifloatingview attaches the icon first so the overlay starts collapsed, and
     * findViews fills the widget fields that setMsgColor and setbackcolor dereference.
     */
    public  void managerFlowingViewShow() {
        inifloatingview();
        bindOpenButton();
        findViews();
        bindCloseButton();
        bindPullUpButton();
    }

    //隐藏工具图标
    private void bindPullUpButton(){
        final ImageView pullUpButton = (ImageView) floatingView
                .findViewById(R.id.imgbtn_pullup);
        // The tag holds whether the next click shows the toolbar; starting at true means the first
        // click makes it visible, and each click flips it.
        pullUpButton.setTag(R.id.imgbtn_pullup,true);//初始tag为true
        pullUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isShown = (boolean) pullUpButton.getTag(R.id.imgbtn_pullup);
                Drawable down = context.getResources().getDrawable(R.drawable.pulldown);
                RelativeLayout toolLayout = (RelativeLayout)floatingView.findViewById(R.id.tools);
                if(isShown){
                    TBS.Ext.commitEvent("toolbarOn_panel",null);
                    toolLayout.setVisibility(View.VISIBLE);
                    pullUpButton.setImageDrawable(context.getResources().getDrawable(R.drawable.pullup));
                }else {
                    TBS.Ext.commitEvent("toolbarOff_panel",null);
                    toolLayout.setVisibility(View.GONE);
                    pullUpButton.setImageDrawable(down);
                }
                pullUpButton.setTag(R.id.imgbtn_pullup,!isShown);
            }
        });
    }
    /**
     * Only views currently shown are removed, so a view already gone is left alone; nothing
     * happens while windowManager is null.
     */
    public void removeView() {
        if (windowManager != null) {
            if (floatingView.isShown()) {
                windowManager.removeView(floatingView);
            }
            if (hideView.isShown()) {
                windowManager.removeView(hideView);
            }
        }
    }

    //显示浮层并移除隐藏小图标
    public void monkeyFinshremoveView() {
        // Restores the full panel and drops the collapsed icon; unlike the open button, it neither
        // changes flagview nor brings the target app forward.
        if (windowManager != null) {
            if (!floatingView.isShown()) {
                attachToWindow(floatingView);
            }
            if (hideView.isShown()) {
                windowManager.removeView(hideView);
            }
        }
    }

    //更新浮层中的监控数据及其颜色
    public void setMsgColor(String cpuDeltaThr, String ramDeltaThr, String currentRam, String currentCpu, String flowUpThr, String flowDownThr, String currentFlow, String totalFlow, float totalRam, String packageName) {
        // A delta containing a minus sign is shown green (#458B00); anything else, including an
        // unsigned zero, is shown red.
        if (cpuDeltaThr.contains("-")) {
            changeCpu.setTextColor(Color.parseColor("#458B00"));
        } else {
            changeCpu.setTextColor(Color.RED);
        }
        if (ramDeltaThr.contains("-")) {
            changeMemory.setTextColor(Color.parseColor("#458B00"));
        } else {
            changeMemory.setTextColor(Color.RED);
        }

        // Throws NumberFormatException if currentRam is not a number; the parsed value gives the
        // share of totalRam.
        float averageRam = Float.parseFloat(currentRam);
        currentNetwork.setText(currentFlow + "/" + totalFlow);
        changeNetwork.setText("+" + flowUpThr + "/+" + flowDownThr);

        // The ratio goes through getfourflow, is scaled to percent, then goes through gettwoflow;
        // for currentRam 150 and totalRam 600 the ratio 0.25 becomes about 25 before gettwoflow. A
        // totalRam of 0 makes the ratio infinite, or NaN when currentRam is also 0.
        float df = FlowFormatter. gettwoflow(FlowFormatter.getfourflow(averageRam / totalRam) * 100);
        currentMemory.setText(currentRam + "(" + df + "%)");
        changeMemory.setText(ramDeltaThr);
        this.currentCpu.setText(currentCpu);
        changeCpu.setText(cpuDeltaThr);
        //显示包名
        if(packageName != null)
            packageNameText.setText(packageName);
        floatingView.invalidate();
    }

    /**
     * Sets a divider's height in pixels and its colour; the width is fixed at 260 pixels whatever
     * the screen size, and the view must already have layout params from inflation.
     */
    private void styleView(View view, int height, String color){
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        params.width = 260;
        view.setLayoutParams(params);
        view.setBackgroundColor(Color.parseColor(color));
    }


    //设置监听框变色  1:内存 2：CPU  3:流量 4:流量
    public void setbackcolor(int str) {
        // All six drawables are loaded on each call, though each case uses only some of them.
        Drawable intentCpuImg = context.getResources().getDrawable(R.drawable.info_cpu);
        Drawable intentMemImg = context.getResources().getDrawable(R.drawable.info_mem);
        Drawable intentTrafficImg = context.getResources().getDrawable(R.drawable.info_outin);

        Drawable intentCpuQuesImg = context.getResources().getDrawable(R.drawable.info_cpu_ques);
        Drawable intentMemQuesImg = context.getResources().getDrawable(R.drawable.info_mem_ques);
        Drawable intentTrafficQuesImg = context.getResources().getDrawable(R.drawable.info_outin_ques);

        // Highlighting one metric leaves earlier highlights in place; only a value other than 1 to
        // 4, such as 0, clears all three rows and restores the thin grey dividers. Values 3 and 4
        // mark the same network row.
        switch (str) {
            case 1:
                memLayout.setBackgroundColor(Color.parseColor("#50000000"));
                memDescription.setImageDrawable(intentMemQuesImg);
                styleView(line4,3,"#FF0000");
                break;
            case 2:
                cpuLayout.setBackgroundColor(Color.parseColor("#50000000"));
                cpuDescription.setImageDrawable(intentCpuQuesImg);
                styleView(line2,3,"#FF0000");
                break;
            case 3:
                networkLayout.setBackgroundColor(Color.parseColor("#50000000"));
                netDescription.setImageDrawable(intentTrafficQuesImg);
                styleView(line5,3,"#FF0000");
                break;
            case 4:
                networkLayout.setBackgroundColor(Color.parseColor("#50000000"));
                netDescription.setImageDrawable(intentTrafficQuesImg);
                styleView(line5,3,"#FF0000");
                break;
            default:
                cpuLayout.setBackgroundColor(Color.parseColor("#00000000"));
                memLayout.setBackgroundColor(Color.parseColor("#00000000"));
                networkLayout.setBackgroundColor(Color.parseColor("#00000000"));
                cpuDescription.setImageDrawable(intentCpuImg);
                memDescription.setImageDrawable(intentMemImg);
                netDescription.setImageDrawable(intentTrafficImg);
                styleView(line2,1,"#DDDDDD");
                styleView(line4,1,"#DDDDDD");
                styleView(line5,1,"#DDDDDD");
                break;
        }
    }

    // 初始化布局
    private void inflateViews() {
        // Inflated with no parent, so the root's XML layout attributes are not applied; both views
        // exist from construction but stay off screen until attachToWindow.
        floatingView = LayoutInflater.from(context).inflate(R.layout.realtime_panel, null);
        hideView = LayoutInflater.from(context).inflate(R.layout.hide,null);
    }

    // 找到每一个需要用到的布局控件
    private void findViews() {
        // Lookups read the current static floatingView; if a later instance re-inflates it, these
        // fields still point into the old view.
        packageNameText = (TextView) floatingView.findViewById(R.id.packagename);
        currentCpu = (TextView) floatingView.findViewById(R.id.current_cpu);
        currentMemory = (TextView) floatingView
                .findViewById(R.id.current_memory);
        currentNetwork = (TextView) floatingView
                .findViewById(R.id.current_network);
        changeCpu = (TextView) floatingView.findViewById(R.id.change_cpu);
        changeMemory = (TextView) floatingView.findViewById(R.id.change_memory);
        changeNetwork = (TextView) floatingView.findViewById(R.id.change_network);
        cpuLayout = (LinearLayout)floatingView.findViewById(R.id.cpulay);
        memLayout = (LinearLayout)floatingView.findViewById(R.id.memlay);
        networkLayout = (LinearLayout)floatingView.findViewById(R.id.networklay);
        line2 = floatingView.findViewById(R.id.line2);
        line3 = floatingView.findViewById(R.id.line3);
        line4 = floatingView.findViewById(R.id.line4);
        line5 = floatingView.findViewById(R.id.line5);
        cpuDescription = (ImageView)floatingView.findViewById(R.id.cpudes);
        memDescription = (ImageView)floatingView.findViewById(R.id.memdes);
        netDescription = (ImageView)floatingView.findViewById(R.id.netdes);
    }


    /**
     * Each call reapplies transparency, logs a create_panel event, stores float = 1 in float_flag
     * preferences, adds the view, and rebinds the drag listeners on both views.
     */
    void attachToWindow(final View view) {
        applyTransparency();

        TBS.Ext.commitEvent("create_panel", null);
        SharedPreferences sp = context.getSharedPreferences("float_flag", 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("float", 1);
        // commit writes synchronously, so the flag is stored before the window is added.
        editor.commit();

        // 告诉面板管理器，已经建立了悬浮窗，面板开启
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        pf.windowManager = windowManager;
        // 设置相应的窗口参数
        layoutParams = ((LoginApplication) context).getMywmParams();
        // TYPE_PHONE draws over other apps and needs the system alert window permission;
        // FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
        layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With RIGHT gravity, x is measured from the right edge, so x = 0 docks the view on the
        // right, half-way down the screen.
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        layoutParams.x = 0;
        layoutParams.y = screenHeight / 2;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.RGBA_8888;
        // 将悬浮窗效果显示
        windowManager.addView(view, layoutParams);
        AppLogger.getLogger().i("创建浮层成功");

        // 实现可以拖动
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The panel's scaled width is subtracted here; updatePosition turns these values
                // into the window offset.
                moveX = event.getRawX() - floatWidth;
                moveY = event.getRawY() - topOffset;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        updatePosition(floatingView);
                        downY = downX = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        updatePosition(floatingView);
                        break;
                    default:
                        break;
                }
                // Returning true consumes the event so the rest of the gesture keeps coming to
                // this listener.
                return true;
            }
        });

        hideView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Uses hideWidth so the icon is offset by its own scaled width rather than the
                // panel's.
                moveX = event.getRawX() - hideWidth;
                moveY = event.getRawY() - topOffset;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        updatePosition(hideView);
                        downY = downX = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        updatePosition(hideView);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });


    }

    /**
     * Example with floatWidth 200 and topOffset 50: downX 50 and rawX 500 give moveX 300 and x =
     * 50 - 300 = -250; downY 30 and rawY 900 give moveY 850 and y = 850 - 30 = 820. Logs instead
     * of updating when windowManager or view is null.
     */
    private void updatePosition(View view) {
        layoutParams.x = (int) (downX - moveX);
        layoutParams.y = (int) (moveY - downY);
        if (windowManager != null && view != null) {
            windowManager.updateViewLayout(view, layoutParams);
        } else {
            AppLogger.getLogger().i("因为浮层为空或者窗口为空导致浮层移动失败");
        }
    }

    //读取SharedPreferences文件中的透明度设置项
    private void applyTransparency() {
        RelativeLayout layout = (RelativeLayout)floatingView.findViewById(R.id.rootreal);
        SharedPreferences sp = context.getSharedPreferences(LoginApplication.username, 0);
        // The preferences file is named after LoginApplication.username; any value containing the
        // character 0 means transparent, and a missing value defaults to 1, opaque white.
        String transparency = sp.getString("transparent", "1");//默认为不透明

        if(transparency.contains("0")){//如果是透明
            layout.setBackgroundColor(Color.parseColor("#00000000"));//完全透明
        }else{//不透明
            layout.setBackgroundColor(Color.parseColor("#FFFFFF"));//不透明
        }
    }

    //按下关闭按钮
    private void bindCloseButton() {
        floatingView.findViewById(R.id.hide).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TBS.Ext.commitEvent("close_panel", null);
                        // Removes the panel without checking isShown, then nulls windowManager;
                        // attachToWindow sets it again when the icon is added.
                        if (windowManager != null) {
                            // 将面板移除后，销毁WindowManager对象
                            windowManager.removeView(floatingView);
                        }
                        windowManager = null;
                        // The icon is added only if it is not already showing, and gets the
                        // apkicon image.
                        if (!hideView.isShown()) {
                            attachToWindow(hideView);
                            Drawable intentAppImg = context.getResources()
                                    .getDrawable(R.drawable.apkicon);
                            hideView.findViewById(R.id.open).setBackgroundDrawable(intentAppImg);
                        }
                        // 1 tells the application the panel is collapsed.
                        pf.flagview = 1;
                    }
                });
    }

    //按下打开按钮
    private void bindOpenButton() {
        hideView.findViewById(R.id.open).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (windowManager != null && hideView.isShown()) {
                            // 将面板移除后，销毁WindowManager对象
                            windowManager.removeView(hideView);
                        }
                        // Nulled here and set again by attachToWindow when the panel is added
                        // below.
                        windowManager = null;

                        //将目标测试app归属前台运行
                        if (targetPackage != null) {
                            //如果处于后台则运行应用
                            if(ProcessUtil2. isApplicationBroughtToBackground(context, targetPackage)){
                                // When the target package is reported as in the background, its
                                // launch intent is started; a package with no launcher entry
                                // yields null and is skipped.
                                Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(targetPackage);
                                if (mainIntent != null) {
                                    context.startActivity(mainIntent);
                                }
                            }
                        }


                        //显示浮层
                        if (!floatingView.isShown()) {
                            // The panel is added only if not already shown, and flagview then
                            // becomes 0 either way.
                            attachToWindow(floatingView);
                        }
                        pf.flagview = 0; // 0表示此时打开，即主视图显示
                    }
                });
    }

    /**
     * Puts the overlay into the collapsed state: removes the panel if shown, adds the icon only if
     * not shown, so repeated calls leave a single icon, and sets flagview to 1.
     */
    public void inifloatingview() {
        if (windowManager != null && floatingView.isShown()) {
            windowManager.removeView(floatingView);//移除浮层
        }

        if (!hideView.isShown()) {
            //显示隐藏小图标
            attachToWindow(hideView);

            Drawable intentAppImg = context.getResources().getDrawable(R.drawable.apkicon);
            hideView.findViewById(R.id.open).setBackgroundDrawable(intentAppImg);
        }
        pf.flagview = 1; // 1表示此时关闭，即主视图已关闭
    }

    void showToast(String content) {
        Toast toast = Toast.makeText(context, content, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Redraws the panel when it is shown, otherwise the icon.
     */
    public void invalide() {
        if (floatingView.isShown()) {
            floatingView.invalidate();
        } else {
            hideView.invalidate();
        }
    }

}
