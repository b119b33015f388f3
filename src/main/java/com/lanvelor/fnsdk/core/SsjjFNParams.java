/*
 * Result data for SsjjFNListener callbacks; the LinkedHashMap keeps insertion order, and adding a
 * key again replaces its value.
 */
package com.lanvelor.fnsdk.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class SsjjFNParams {

    /**
     * Package-private, so SsjjFNSDK can walk the entries in order when it builds requests and
     * share images.
     */
    final Map<String, String> map = new LinkedHashMap<String, String>();

    public void add(String key, String value) {
        map.put(key, value);
    }

    public String get(String key) {
        return map.get(key);
    }
}
