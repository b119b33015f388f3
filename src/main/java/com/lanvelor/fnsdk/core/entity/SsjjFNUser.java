/*
 * Holds a user's uid, display name and one extra free-form string.
 */
package com.lanvelor.fnsdk.core.entity;

public class SsjjFNUser {

    public String uid;
    public String name;
    public String ext;
}
