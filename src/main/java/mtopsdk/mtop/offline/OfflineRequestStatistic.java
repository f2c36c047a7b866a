/*
 * Counts offline-request events per day and commits them to UtAnalytics as one event. Four
 * synchronized counters are bumped: the checker bumps total and offline, the queue bumps enqueue
 * failures, and the manager bumps send failures. After a bump, whenever total plus offline is a
 * multiple of ten, a check runs. It commits and resets the counters if the day of year has
 * changed, then writes them to shared preferences. The holder class restores the saved counters on
 * first use and commits at once if the saved day differs from today.
 */
package mtopsdk.mtop.offline;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import mtopsdk.common.ut.analytics.UtAnalytics;
import mtopsdk.common.util.TBSdkLog;
import mtopsdk.mtop.config.MtopConfig;

public class OfflineRequestStatistic {
    /**
     * 离线请求相关数据参数名称
     */
    public static final String TOTAL_OP_COUNT = "totalOpCount";
    public static final String OFFLINE_OP_COUNT = "offlineOpCount";
    public static final String SEND_FAIL_COUNT = "sendFailCount";
    public static final String OP_ENQUEUE_FAIL_COUNT = "opEnqueueFailCount";
    public static final String STATISTIC_DATE = "statisticDate";
    public static final String PAGE_NAME = "Page_OfflineOp";
    public static final int EVENT_ID = 65151;
    /**
     * 离线请求日志TAG
     */
    public static final String TAG = "mtopsdk.OfflineRequestStatistic";

    public static final String OFFLINE_REQUEST_STATISTIC = "offlineRequest_statistic";

    private int totalOpCount = 0;
    private int offlineOpCount = 0;
    private int sendFailCount = 0;
    private int opEnqueueFailCount = 0;
    /**
     * Day of year the counters belong to. Comparing it with today's day of year decides when to
     * commit.
     */
    private int statisticDate = 0;

    private OfflineRequestStatistic(){
    }

    private static class StatisticHolder {
       //EAGER Initialize for upload UT while App first start in new Day ( for next day .)
        public static OfflineRequestStatistic instance = new OfflineRequestStatistic();
        /**
         * Created before the static block below, which restores from it, because static
         * initializers run in textual order.
         */
        public static SharedPreferences sp = MtopConfig.getInstance().getGlobalContext().getSharedPreferences(OFFLINE_REQUEST_STATISTIC, Activity.MODE_PRIVATE);

        static {
            // Any failure while restoring or committing is logged rather than thrown, since an
            // exception escaping a static initializer would leave the class unusable.
            try {
                instance.restoreFromSharedPreferences();
                if (TBSdkLog.isPrintLog()) {
                    Log.d(TAG, instance.toString());
                }
                if( instance.isNewDay()) {
                    instance.performUTCommit();
                }
            }catch(Throwable t) {
                TBSdkLog.e(TAG, "static initialize failed.", t);
            }
        }
    }
    /**
     * 使用内部持有类和静态初始化的方式，实现OfflineRequestStatistic单例和懒加载
     *
     * @return the single instance of OfflineRequestStatistic
     */
    public static OfflineRequestStatistic getInstance() {
        return StatisticHolder.instance;
    }

    public synchronized void onTotalOpCount() {
        this.totalOpCount ++;
        Log.d(TAG, "onTotalOpCount:" + this.totalOpCount);
        checkAndReport();
    }

    public synchronized void onOfflineOpCount() {
        this.offlineOpCount ++;
        Log.d(TAG, "onOfflineOpCount:" + this.offlineOpCount);
        checkAndReport();
    }

    public synchronized void onSendFailCount() {
        this.sendFailCount ++;
        Log.d(TAG, "onSendFailCount:" + this.sendFailCount);
        checkAndReport();
    }

    public synchronized void onOpEnqueueFailCount() {
        this.opEnqueueFailCount ++;
        Log.d(TAG, "onOpEnqueueFailCount:" + this.opEnqueueFailCount);
        checkAndReport();
    }

    private void checkAndReport() {
        // With total 7 and offline 3 the sum is 10 and the check runs; with 7 and 4 it does not.
        // Send and enqueue failures do not change the sum, so they only trigger the check when the
        // sum already sits on a multiple of ten.
        if ( (totalOpCount + offlineOpCount) % 10 != 0) {
            return;
        }
        if (TBSdkLog.isPrintLog()) {
            Log.d(TAG, this.toString());
        }
        // On a new day the counters are uploaded and reset, and the reset values are persisted
        // straight away.
        if(isNewDay()) {
            performUTCommit();
        }
        persistToSharedPreferences();

    }

    private void persistToSharedPreferences() {
        TBSdkLog.d(TAG, "persistToSharedPreferences");
        SharedPreferences.Editor editor= StatisticHolder.sp.edit();
        editor.putInt(TOTAL_OP_COUNT, totalOpCount);
        editor.putInt(OFFLINE_OP_COUNT, offlineOpCount);
        editor.putInt(SEND_FAIL_COUNT, sendFailCount);
        editor.putInt(OP_ENQUEUE_FAIL_COUNT, opEnqueueFailCount);
        editor.putInt(STATISTIC_DATE, statisticDate);
        // apply writes to disk in the background without returning a result. commit blocks and is
        // used only below that level.
        if(Build.VERSION.SDK_INT >= 9){ //apply 函数在 android 2.3 (api level 9) 以上
            editor.apply();
        }else{
            editor.commit();
        }

    }

    private void restoreFromSharedPreferences() {
        this.totalOpCount = StatisticHolder.sp.getInt(TOTAL_OP_COUNT, 0);
        this.offlineOpCount = StatisticHolder.sp.getInt(OFFLINE_OP_COUNT, 0);
        this.sendFailCount = StatisticHolder.sp.getInt(SEND_FAIL_COUNT, 0);
        this.opEnqueueFailCount  = StatisticHolder.sp.getInt(OP_ENQUEUE_FAIL_COUNT, 0);
        // Without a saved date, today is assumed, so a first run does not count as a new day.
        this.statisticDate = StatisticHolder.sp.getInt(STATISTIC_DATE, Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
    }

    private boolean isNewDay() {
        // A saved day of 40 with today at 41 gives true, and so does any other difference,
        // including a jump back across a year end.
        return this.statisticDate !=  Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    private void performUTCommit() {
        TBSdkLog.d(TAG, "performUTCommit");

        Map<String, String> arg = new HashMap<String, String>();

        arg.put(TOTAL_OP_COUNT, String.valueOf(totalOpCount));
        arg.put(SEND_FAIL_COUNT, String.valueOf(sendFailCount));
        arg.put(OP_ENQUEUE_FAIL_COUNT, String.valueOf(opEnqueueFailCount));
        // The offline count goes in as the event's value argument and the other three go in the
        // map. Only after the commit are the counters zeroed and the date set to today.
        UtAnalytics.commit(PAGE_NAME, EVENT_ID, "offlineOp", String.valueOf(offlineOpCount), null, arg);
        resetCounters();
    }

    private void resetCounters() {
        this.totalOpCount = 0;
        this.offlineOpCount = 0;
        this.sendFailCount = 0;
        this.opEnqueueFailCount = 0;
        this.statisticDate =  Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("[OfflineRequestStatistic]: ")
            .append(TOTAL_OP_COUNT).append(":").append(totalOpCount).append(" ")
            .append(OFFLINE_OP_COUNT).append(":").append(offlineOpCount).append(" ")
            .append(SEND_FAIL_COUNT).append(":").append(sendFailCount).append(" ")
            .append(OP_ENQUEUE_FAIL_COUNT).append(":").append(opEnqueueFailCount).append(" ")
            .append(STATISTIC_DATE).append(":").append(statisticDate);
        return sb.toString();
    }
}
