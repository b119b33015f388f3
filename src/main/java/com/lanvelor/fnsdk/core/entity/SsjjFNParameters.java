/*
 * Request parameters kept as two lists that share an index. Unlike a map, this keeps duplicate
 * keys and the insertion order, which openUrl follows when it builds the query string.
 */
package com.lanvelor.fnsdk.core.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 请求参数，按加入的顺序保存
 */
public class SsjjFNParameters {

    private final List<String> keys = new ArrayList<String>();
    private final List<String> values = new ArrayList<String>();

    /**
     * Appends to both lists together, so keys and values always stay the same length and share
     * indexes.
     */
    public void add(String key, String value) {
        keys.add(key);
        values.add(value);
    }

    public int size() {
        return keys.size();
    }

    public String getKey(int i) {
        return keys.get(i);
    }

    public String getValue(int i) {
        return values.get(i);
    }
}
