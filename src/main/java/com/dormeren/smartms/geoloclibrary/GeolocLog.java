/*
 * Thin wrapper over android.util.Log. Verbose, info, debug and warning messages are written only
 * while LocationPoller.isLoggingEnabled is true, a flag LocationPoller sets from each request's
 * extras, whereas both error methods always log.
 */
package com.dormeren.smartms.geoloclibrary;

import android.util.Log;

import java.io.IOException;

public class GeolocLog {
    
  public static void v(String tag, String msg) {
      if (LocationPoller.isLoggingEnabled) {
          Log.v(tag, msg);
      }      
  }
  
  public static void i(String tag, String msg) {
      if (LocationPoller.isLoggingEnabled) {
          Log.i(tag, msg);
      }      
  }
  
  public static void d(String tag, String msg) {
      if (LocationPoller.isLoggingEnabled) {
          Log.d(tag, msg);
      }      
  }
  
  public static void w(String tag, String msg) {
      if (LocationPoller.isLoggingEnabled) {
          Log.w(tag, msg);
      }      
  }
  
  /**
   * Only the message reaches Log.e; the exception argument is not written.
   */
  public static void e(String tag, String msg, IOException e) {
    Log.e(tag, msg);     
  }
  
  public static void e(String tag, String msg) {
      Log.e(tag, msg);     
    }

}
