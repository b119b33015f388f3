/*
 * Stand-in for Tencent YSDK's BuglyListener (YSDK's crash reporter is not rebuilt here).
 */
package com.tencent.ysdk.module.bugly;

public interface BuglyListener {
    String OnCrashExtMessageNotify();

    byte[] OnCrashExtDataNotify();
}
