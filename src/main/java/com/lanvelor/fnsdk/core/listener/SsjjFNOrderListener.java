/*
 * Order callback: a Bundle of result data on completion, or an SsjjFNException on error.
 */
package com.lanvelor.fnsdk.core.listener;

import android.os.Bundle;

import com.lanvelor.fnsdk.core.SsjjFNException;

public interface SsjjFNOrderListener {

    void onCompleted(Bundle data);

    void onException(SsjjFNException e);
}
