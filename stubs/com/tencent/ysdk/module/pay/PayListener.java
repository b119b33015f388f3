/*
 * Stand-in for Tencent YSDK's PayListener (YSDK billing is not rebuilt here).
 */
package com.tencent.ysdk.module.pay;

public interface PayListener {
    void OnPayNotify(PayRet ret);
}
