/*
 * Holds bind authorization data: a public raw uid and the guest and bound flags, which can only be
 * read.
 */
package com.lanvelor.fnsdk.core.entity;

/**
 * 绑定授权数据
 */
public class FNOauthData {

    public String rawUid;
    private boolean tempUser;
    private boolean bind;

    public boolean isTempUser() {
        return tempUser;
    }

    public boolean hasBind() {
        return bind;
    }
}
