/*
 * Stand-in for Tencent YSDK's PayRet (YSDK billing is not rebuilt here): the outcome of a
 * recharge or buyGoods. ret 0 means YSDK reached a pay state (payState), otherwise flag tells why.
 */
package com.tencent.ysdk.module.pay;

public class PayRet {
    public static final int PAYSTATE_PAYUNKOWN = -1;
    public static final int PAYSTATE_PAYSUCC = 0;
    public static final int PAYSTATE_PAYCANCEL = 1;
    public static final int PAYSTATE_PAYERROR = 2;

    public int ret = -1;
    public int flag = -1;
    public String msg = "";
    public int payState = PAYSTATE_PAYUNKOWN;
    public int realSaveNum = 0;
    public int payChannel = 0;
    public int provideState = 0;
    public String extendInfo = "";

    @Override
    public String toString() {
        return "PayRet{ret=" + ret + ", flag=" + flag + ", msg=" + msg + ", payState=" + payState
                + ", realSaveNum=" + realSaveNum + ", payChannel=" + payChannel
                + ", provideState=" + provideState + ", extendInfo=" + extendInfo + "}";
    }
}
