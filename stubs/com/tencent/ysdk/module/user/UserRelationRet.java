/*
 * Stand-in for Tencent YSDK's UserRelationRet (YSDK sign-in is not rebuilt here): the persons a
 * relation query found.
 */
package com.tencent.ysdk.module.user;

import java.util.Vector;

public class UserRelationRet {
    public Vector<PersonInfo> persons = new Vector<PersonInfo>();
}
