/*
 * Reads device identity from android.os.Build and from system properties fetched by running
 * getprop, and uses it for case-sensitive brand checks.
 */
package com.alibaba.easytest.device;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemUtils {

  /**
   * True if the model contains "HM", the ro.miui.ui.version.name property contains "V5", or the
   * brand contains "Xiaomi"; String.valueOf turns a null property result into the text "null", so
   * a failed lookup just makes that test false.
   */
  public static boolean isMUI() {
    return getSystemMode().contains("HM")
        || String.valueOf(getSystemProperty("ro.miui.ui.version.name")).contains("V5")
        || getSystemBand().contains("Xiaomi");
  }

  public static boolean isMEIZU() {
    return getSystemBand().contains("Meizu");
  }

  public static boolean isHUAWEI() {
    return getSystemBand().contains("Huawei");
  }

  public static String getSystemMode() {
    return android.os.Build.MODEL;
  }

  public static String getSystemBand() {
    return android.os.Build.BRAND;
  }

  public static String getosVersion() {
    return android.os.Build.VERSION.RELEASE;
  }

  /**
   * Returns only the first line getprop prints, or null if it prints nothing or the command cannot
   * be run.
   */
  public static String getSystemProperty(String sysProp) {
    BufferedReader inputStream = null;
    try {
      Process getPropeties = Runtime.getRuntime().exec("getprop " + sysProp);
      inputStream = new BufferedReader(new InputStreamReader(getPropeties.getInputStream()), 1024);
      String retVal = inputStream.readLine();
      return retVal;
    } catch (IOException e) {
      Log.e("haha", "Unable to read sysprop " + sysProp, e);
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          Log.e("haha", "Exception while closing InputStream", e);
        }
      }
    }
    return null;
  }
}
