/*
 * Stand-in for Tencent YSDK's PersonInfo (YSDK sign-in is not rebuilt here): one person of a
 * relation query.
 */
package com.tencent.ysdk.module.user;

public class PersonInfo {
    public String nickName = "";
    public String openId = "";
    public String gender = "";
    public String pictureSmall = "";
    public String pictureMiddle = "";
    public String pictureLarge = "";
    public String province = "";
    public String city = "";
}
