/*
 * Turns installed applications and running processes into lists of ProcessInfo entries, and looks
 * up process ids, uids and version names. Each list builder calls getSortedApplications for a
 * fresh, label-sorted list of installed apps, then keeps the system apps or the non-system ones.
 * The non-system builders leave out com.alibaba.easytest, and only getActiveProcess matches apps
 * against running processes to fill pid. getProcessidByTop and getProcessidByPs instead run shell
 * commands and read the pid from their text output. The class has no fields, so calls share no
 * state and may come in any order.
 */
package com.alibaba.easytest.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class ProcessHelper {

  /**
   * Returns one entry per non-system app, in label order, whether or not it is running. pid and
   * uid are set only from the first running process whose name equals the app's processName. A
   * null processName is replaced by the package name, and icons load only when flag is true.
   */
  public List<ProcessInfo> getActiveProcess(Context mContext, boolean flag) {
    ActivityManager am =
        (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();// 获取正在运行的程序
    PackageManager pm = mContext.getPackageManager();
    List<ApplicationInfo> packages = getSortedApplications(mContext);
    List<ProcessInfo> listProcess = new ArrayList<ProcessInfo>();
    for (ApplicationInfo applicationInfo : packages) {
      ProcessInfo pInfo = new ProcessInfo();
      // Masking flags with FLAG_SYSTEM yields 0 or FLAG_SYSTEM, so <= 0 means not a system app; a
      // null processName passes the self-exclusion test and the app stays in the list.
      if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0
          && (applicationInfo.processName == null || !applicationInfo.processName
              .equals("com.alibaba.easytest"))) {
        for (ActivityManager.RunningAppProcessInfo ra : procList) {
          if (ra.processName != null && ra.processName.equals(applicationInfo.processName)) {
            pInfo.setPid(ra.pid);
            pInfo.setUid(ra.uid);
            break;
          }
        }
        if (applicationInfo.processName != null) {
          pInfo.setPackageName(applicationInfo.processName);
        } else {
          pInfo.setPackageName(applicationInfo.packageName);
        }
        pInfo.setProcessName(applicationInfo.loadLabel(pm).toString());
        if (flag) {
          pInfo.setIcon(applicationInfo.loadIcon(pm));
        }
        listProcess.add(pInfo);
      }
    }
    return listProcess;
  }

  /**
   * Queries installed apps afresh on every call and sorts the returned list in place by display
   * label. GET_UNINSTALLED_PACKAGES also brings in apps removed with their data kept, so each list
   * builder repeats this full query and sort.
   */
  private List<ApplicationInfo> getSortedApplications(Context context) {

    PackageManager mPackageManager = context.getApplicationContext().getPackageManager();
    List<ApplicationInfo> packages = mPackageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

    Collections.sort(packages, new ApplicationInfo.DisplayNameComparator(mPackageManager));
    return packages;
  }


  /**
   * Keeps only system apps that have a processName; uid comes from ApplicationInfo, so it is set
   * even for apps that are not running, while pid and version are never set here.
   */
  public List<ProcessInfo> getSystemProcessFromPackages(Context mContext,
                                                        boolean flag) {
    PackageManager pm = mContext.getPackageManager();
    List<ApplicationInfo> packages = getSortedApplications(mContext);
    List<ProcessInfo> listProcessFromPackages = new ArrayList<ProcessInfo>();
    for (ApplicationInfo applicationInfo : packages) {
      ProcessInfo pInfo = new ProcessInfo();
      if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
        if (applicationInfo.processName != null) {
          pInfo.setUid(applicationInfo.uid);
          pInfo.setPackageName(applicationInfo.processName);
          pInfo.setProcessName(applicationInfo.loadLabel(pm).toString());
          if (flag) {
            pInfo.setIcon(applicationInfo.loadIcon(pm));
          }

          listProcessFromPackages.add(pInfo);
        }
      }
    }
    return listProcessFromPackages;
  }

  /**
   * Keeps non-system apps with a non-null processName other than com.alibaba.easytest; unlike
   * getActiveProcess it drops null names, and it fills version and the installed uid but no pid.
   */
  public List<ProcessInfo> getActiveProcessFromPackages(Context mContext,
                                                        boolean flag) {
    PackageManager pm = mContext.getPackageManager();
    List<ApplicationInfo> packages = getSortedApplications(mContext);
    List<ProcessInfo> listProcessFromPackages = new ArrayList<ProcessInfo>();
    for (ApplicationInfo applicationInfo : packages) {
      ProcessInfo pInfo = new ProcessInfo();
      if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
        if ((applicationInfo.processName != null && !applicationInfo.processName.equals("com.alibaba.easytest"))) {
          // getVersion looks this value up as a package name and returns an empty string when no
          // package has that name.
          pInfo.setVersion(getVersion(mContext, applicationInfo.processName));
          pInfo.setUid(applicationInfo.uid);
          pInfo.setPackageName(applicationInfo.processName);
          pInfo.setProcessName(applicationInfo.loadLabel(pm).toString());


          if (flag) {
            pInfo.setIcon(applicationInfo.loadIcon(pm));
          }

          listProcessFromPackages.add(pInfo);
        }
      }
    }
    return listProcessFromPackages;
  }

  /**
   * Calendar.MONTH counts from 0, hence the +1. Fields are not zero-padded and date and time are
   * joined by two spaces, so 9 hours, 5 minutes and 7 seconds become 9:5:7.
   */
  public String getdatetime() {
    Calendar ca = Calendar.getInstance();
    int year = ca.get(Calendar.YEAR);
    int month = ca.get(Calendar.MONTH) + 1;
    int day = ca.get(Calendar.DATE);
    int hour = ca.get(Calendar.HOUR_OF_DAY);
    int minute = ca.get(Calendar.MINUTE);
    int second = ca.get(Calendar.SECOND);
    String perftime = year + "-" + month + "-" + day + "  " + hour + ":"
        + minute + ":" + second + "";
    return perftime;
  }

  public String getSDKVersion() {
    return android.os.Build.VERSION.RELEASE;
  }

  public String getPhoneType() {
    return android.os.Build.MODEL;
  }

  /**
   * Returns the pid of the first running process whose name equals processName exactly, or -1 when
   * none does; getProcessUid does the same for the uid.
   */
  public static int getProcessPid(Context mContext, String processName) {
    ActivityManager am =
        (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
    for (ActivityManager.RunningAppProcessInfo ra : procList) {
      if (ra.processName.equals(processName)) {
        return ra.pid;
      }
    }
    return -1;
  }

  public static int getProcessUid(Context mContext, String processName) {
    ActivityManager am =
        (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
    for (ActivityManager.RunningAppProcessInfo ra : procList) {
      if (ra.processName.equals(processName)) {
        return ra.uid;
      }
    }
    return -1;
  }

  /**
   * Returns the package's versionName, or an empty string when the lookup throws; the exception is
   * printed, not rethrown.
   */
  public static String getVersion(Context context, String PACKAGE_NAME) {
    PackageInfo packageInfo = null;
    String versionName = "";
    try {
      packageInfo = context.getPackageManager().getPackageInfo(PACKAGE_NAME, PackageManager.GET_CONFIGURATIONS);
      versionName = packageInfo.versionName;
    } catch (Exception e) {
      e.printStackTrace();
      if (packageInfo != null)
        versionName = packageInfo.versionName;
    }
    return versionName;
  }


  /**
   * Runs top once and takes the first token of the first line that contains packagename and whose
   * last whitespace-separated token equals it, so a line ending in packagename:remote is passed
   * over. "0" comes back both when nothing matches and when an exception occurs.
   */
  public static String getProcessidByTop(String packagename) {
    ArrayList list = new ArrayList();
    String cmd = "top -n 1";
    String cmdinfo = null;
    String pid = "0";
    try {
      Process process = Runtime.getRuntime().exec(cmd);
      BufferedReader cmdreader = new BufferedReader(
          new InputStreamReader(process.getInputStream()));
      try {
      while ((cmdinfo = cmdreader.readLine()) != null) {
        if (cmdinfo.contains(packagename)) {
          StringTokenizer tempart = new StringTokenizer(cmdinfo);

          int size = tempart.countTokens();
          // tokens of the current line only
          list.clear();
          while (tempart.hasMoreTokens()) {
            list.add(tempart.nextToken());
          }

          // size was counted before the tokens were read out, so size - 1 indexes the last token
          // of this line.
          String finalname = (String) list.get(size - 1);
          if (finalname.equals(packagename)) {
            pid = (String) list.get(0);
            Log.e("xxxx", "top获取的pid为：" + pid);
            break;
          }
        }
      }
      } finally {
        try {
          cmdreader.close();
          process.getErrorStream().close();
          process.getOutputStream().close();
        } finally {
          process.destroy();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return pid;
  }

  /**
   * Same scan over ps output, but the pid is the second token: for the line "u0_a12 4321 ...
   * com.example.app" and packagename com.example.app it returns "4321".
   */
  public static String getProcessidByPs(String packagename) {
    ArrayList list = new ArrayList();
    String cmd = "ps";
    String cmdinfo = null;
    String pid = "0";
    try {
      Process process = Runtime.getRuntime().exec(cmd);
      BufferedReader cmdreader = new BufferedReader(
          new InputStreamReader(process.getInputStream()));

      try {
      while ((cmdinfo = cmdreader.readLine()) != null) {
        if (cmdinfo.contains(packagename)) {
          StringTokenizer tempart = new StringTokenizer(cmdinfo);

          int size = tempart.countTokens();
          // tokens of the current line only
          list.clear();
          while (tempart.hasMoreTokens()) {
            list.add(tempart.nextToken());
          }

          String finalname = (String) list.get(size - 1);
          if (finalname.equals(packagename)) {
            pid = (String) list.get(1);
            break;
          }
        }
      }

      } finally {
        try {
          cmdreader.close();
          process.getErrorStream().close();
          process.getOutputStream().close();
        } finally {
          process.destroy();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return pid;
  }
}
