/*
 * Plain holder for an aircraft-status photo and its signature: image IDs, titles, position, stand
 * and plane number, each starting as an empty string.
 */
package com.nortaria.client.fngxng;

/**
 * 本类记录飞机状态照片及签名参数
 */
public class PhotoParam{

    public String mStrImageTitle = ""; 	// 图片标题
    public String mStrCameraImageID = "";
    public String mStrSignImageID = "";	    // 签名
    public String mStrPosition = ""; 	    // 机下蹲位置
    public String mStrShowSign = "";   	// 拍照时界面显示的签名标题
    public String mstrFlightSite = "";  	// 机位
    public String mstrPlaneNo ="";       // 飞机号
}
