/*
 * Holds one chat-list entry, either a time separator (nType 0) stamped HH:mm or a message (nType
 * 1) with bridge, content and an HH:mm:ss time taken from now or from a given millisecond value.
 */
package com.nortaria.client.comm;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessgInfo implements Serializable {
	public String strTimeinMinites;
	public String strBridge;
	public String strContent;
	public String strTime;
	public int nType = 0; //0:时间，1：消息
	/**
	 * Shared by all instances and updated only by the separator constructor, so it records when
	 * the latest separator was made.
	 */
	public static long nCurrentTimeStamp = 0;
	public final static long TIME_SPLIT = 5*60*1000; //5分钟
	public MessgInfo(){
		nCurrentTimeStamp = System.currentTimeMillis();
		nType = 0;
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");//设置日期格式
		strTimeinMinites = df.format(new Date());// new Date()为获取当前系统时间
	}
	public MessgInfo(String bridge, String conent){
		nType = 1;
		strBridge = bridge;
		strContent = conent;
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");//设置日期格式
		strTime = df.format(new Date());// new Date()为获取当前系统时间
	}
	public MessgInfo(String bridge, String conent, long time){
		nType = 1;
		strBridge = bridge;
		strContent = conent;
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");//设置日期格式
		strTime = df.format(new Date(time));
	}
	/**
	 * True once at least TIME_SPLIT has passed since the last separator. For example, a separator
	 * at 10:00:00 checked at 10:05:00 gives 300000 ≥ 300000, which is true. Before any separator
	 * the stamp is 0, so it returns true.
	 */
	public static boolean isCurrentNewTime(){
		long ctime = System.currentTimeMillis();
		return ((ctime-nCurrentTimeStamp)>=TIME_SPLIT);
	}
}
