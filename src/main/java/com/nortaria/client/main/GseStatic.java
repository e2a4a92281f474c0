/*
 * Holds the app's process-wide constants and the mutable static state of the current session:
 * preference keys, broadcast action names and extra keys, timeouts, notification IDs, status codes
 * and department codes. LoginActivity loads server, operator and device fields from the
 * preferences file named by STR_SHARED_NAME into these statics. It then overwrites them from the
 * login form and reads them back to build the push alias and to choose the main screen for the
 * department. Other screens reach the same values through the class name, so any write here is
 * seen everywhere in the process.
 */
package com.nortaria.client.main;

import com.nortaria.client.comm.OrgInfo;

import java.util.ArrayList;
import java.util.List;

// 本模块参数都为临时存储
public class GseStatic {
    /**
     * Card event codes have no value 2, so code that adds a type or range-checks these must not
     * assume they are contiguous.
     */
    public final static int CARD_EVENT_TYPE_UNKNOWN=0;   //无效的卡操作
    public final static int CARD_EVENT_TYPE_TASK=1;    //任务操作
    public final static int CARD_EVENT_TYPE_ARRIVE=3;    //到位操作
    public final static int CARD_EVENT_TYPE_LEAVE=4;    //离位操作
    public final static int CARD_EVENT_TYPE_ONDUTY=5;   //值班操作
    public final static int CARD_EVENT_TYPE_NOTONDUTY=6;    //非值班操作

    /**
     * Keys into the preferences file named by STR_SHARED_NAME. After a successful login,
     * LoginActivity rewrites the department, the operator number and the WWW push flag, and
     * deletes the saved password.
     */
    public static final String PARAM_LOGIN_SAVEPSWD = "PARAM_LOGIN_SAVEPSWD";           //保存登录密码
    public static final String PARAM_LOGIN_TELEPHONE="PARAM_LOGIN_TELEPHONE";           //手机号码
    public static final String PARAM_USER_DEPT="PARAM_USER_DEPT";           //用户部门
    public static final String PARAM_VIBRATEENABLED="PARAM_VIBRATEENABLED";         //震动标志
    public static final String PARAM_ALARMSOUNDENABLED="PARAM_ALARMSOUNDENABLED";           //声音标志
    public static final String PARAM_LOGIN_SERVERADDR="PARAM_LOGIN_SERVERADDR"; //服务器地址
    /**
     * The stored key string ends in 2 and so differs from the constant's name. Readers and writers
     * must go through this constant, because a port saved under the bare name would not be found.
     */
    public static final String PARAM_LOGIN_SERVERPORT="PARAM_LOGIN_SERVERPORT2"; //服务器端口号
    public static final String PARAM_LOGIN_OPERATORNO="PARAM_LOGIN_OPERATORNO"; //工作账户号
    public static final String PARAM_LOGIN_PASSWORD="PARAM_LOGIN_PASSWORD";     //工作密码
    public static final String PARAM_DEVICE_VERIFY_CODE="PARAM_DEVICE_VERIFY_CODE";     //设备代码
    public static final String PARAM_DEVICE_VERIFY_STATUS="PARAM_DEVICE_VERIFY_STATUS";     //设备验证状态
    public static final String PARAM_CHECK_HIDE_FLIGHT="PARAM_CHECK_HIDE_FLIGHT";           //隐藏已确认航班
    public static final String PARAM_CONNECT_WWW="PARAM_CONNECT_WWW";       //接入外网Jpush服务器
    public static final String PARAM_BAIDU_AK_VALIDATION="PARAM_BAIDU_AK_VALIDATION";
    /**
     * Values kept under PARAM_DEVICE_VERIFY_STATUS. LoginActivity writes VERIFY_STATUS_NONE when
     * the server reports the device as invalid, before sending the user to verification.
     */
    public static final int VERIFY_STATUS_NONE=0;           //设备验证状态-无效
    public static final int VERIFY_STATUS_WAIT=1;           //设备验证状态-验证中
    public static final int VERIFY_STATUS_PASS=2;           //设备验证状态-通过
    public static final int VERIFY_STATUS_REJC=3;           //设备验证状态-拒绝

    /**
     * LoginActivity resets systemstatus to SYSSTATUS_INVALID each time it is created.
     */
    public static final int SYSSTATUS_INVALID=0;    //无效
    public static final int SYSSTATUS_MAIN=1;        //主界面
    public static final int SYSSTATUS_TASK=2;   //等待接收任务

    public static final String STR_SHARED_NAME="CLIENTSHARED";
    public static final String MESSAGE_RECEIVED_ACTION_CUSTOMER="com.nortaria.client.MESSAGE_RECEIVED_ACTION_CUSTOMER";     //TCP长连接消息广播
    public static final String MESSAGE_RECEIVED_ACTION_JPUSH="com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH";  //极光推送消息广播
    public static final String MESSAGE_RECEIVED_ACTION_CMD_RESULT="com.nortaria.client.MESSAGE_RECEIVED_ACTION_CMD_RESULT";  //命令返回广播
    public static final String MESSAGE_RECEIVED_ACTION_MESSAGE="com.nortaria.client.MESSAGE_RECEIVED_ACTION_MESSAGE";  //有新消息时广播
    public static final String MESSAGE_RECEIVED_ACTION_APP_WAKEUP="com.nortaria.client.MESSAGE_RECEIVED_ACTION_APP_WAKEUP";  //程序被唤醒时广播
    public static final String MESSAGE_ACTION_JPUSH_CONNECT="com.nortaria.client.MESSAGE_ACTION_JPUSH_CONNECT";  //极光链接状态改变时广播
    public static final String KEY_MESSAGE_CONNECT="KEY_MESSAGE_CONNECT";  //极光链接状态字段
    //传递的字段信息
    public static final String KEY_MESSAGE_CUSTOMER = "MESSAGE_CUSTOMER";
    public static final String KEY_MESSAGE_JPUSH = "MESSAGE_JPUSH";
    public static final String KEY_MESSAGE_MESSAGE_OBJ = "MESSAGE_MESSAGE_OBJ";
    public static final String KEY_MESSAGE_CMD_RESULT_OBJ = "KEY_MESSAGE_CMD_RESULT_OBJ";

    /**
     * 15*60*1000 gives 900000 ms, which is 15 minutes. The next line's 60*1000 gives 60000 ms,
     * which is one minute.
     */
    public static final long CMD_TIMEOUT_TIME=15*60*1000;   //接收命令超时时间-ms
    public static final long CMD_TIMEOUT_BGCOUNT_TIME=60*1000;   //命令超时后台计算时间-ms
    public static final int NOTIFICATION_ID_APPRUNNING=0;              //应用程序在运行的通知
    public static final int NOTIFICATION_ID_DISPATCHCMD=1;              //调度命令通知
    public static final int NOTIFICATION_ID_UPDATEINFOM=2;         //短信更新通知

    public static final int CMD_RESULT_OK=0;
    public static final int CMD_RESULT_CANCEL=1;
    public static final int CMD_RESULT_TIMEOUT=2;

    /**
     * The statics below live only in memory. LoginActivity replaces operatorno and password with
     * the trimmed form input before it calls the login client.
     */
    public static int  TCPPUSH_PORT= 8007;         //长连接端口
    public static String operatorname ="";               //当前登录的操作员姓名
    public static String operatorno ="";               //当前登录的操作员工号
    public static String password ="";               //当前登录的操作员登录密码
    public static String airportcode ="";            //机场代码
    public static String sysdevice_code ="";         //登录设备的代码
    /**
     * Defaults to 1, USER_DEPT_BRIDGE, which is also the fallback LoginActivity uses when no
     * department has been saved.
     */
    public static int logindept=1;                //当前用户的所在部门
    public static int systemstatus=SYSSTATUS_INVALID;             //当前系统状态
    public static boolean isLowResolution=false;                        //当前设备的屏幕分辨率
    public static String sessionid="";
    public static String tcppush_session="";

    public static boolean isVibrateEnabled=true;        //震动提示标志
    public static boolean isAlarmSoundEnabled=true;     //声音提示标志
    public static int sysdevice_status=0;           //登录设备的服务器验证状态

    public static List<OrgInfo> mOrgList=new ArrayList<>();

    public static boolean isUseJpush=false;     //是否接入WWW极光服务器
    public static boolean isUseLngcn=false;     //是否使用老版CN极光服务器
    public static final String SIGN_SRC_NAME = "gsesign_src.png";   //签名中间文件名
    public static final String SIGN_PIC_NAME = "gsesign.png";   //签名文件名
    public static final String SYS_AIRPORT_CODE="CGO";

    /**
     * Set after a successful login to operatorno alone, or to airportcode + "_" + operatorno when
     * airportcode is non-empty. For example, airportcode "X1" and operatorno "1001" give
     * "X1_1001". LoginActivity clears it in onCreate and on the airport-code and generic failure
     * results.
     */
    public static String jpushalias="";
    public static int onduty=0;

    public static String telephoneno ="";        //电话号码
    public static String serveraddress ="";      //服务器IP地址
    /**
     * The default 8008 matches the fallback LoginActivity passes when no port is stored.
     */
    public static int SERVERPORT =8008;         //服务器端口

    //  单位编码：
    public static final int USER_DEPT_UNKNOWN=0;    //未知单位
    public static final int USER_DEPT_BRIDGE=1;    //停机坪单位
    public static final int USER_DEPT_DEVICE=2;    //设备单位
    public static final int USER_DEPT_WHEELC=3;    //轮挡
    public static final int USER_DEPT_FNGXNG=8;    //服务公司
    public static final int USER_DEPT_KETICH=11;    //客梯车
    public static final int USER_DEPT_PASSRV=12;//旅服单位
    public static final int USER_DEPT_QWLCAR=13;//清污车
    public static final int USER_DEPT_CLEANS=14;//清扫车
    public static final int USER_DEPT_ICEWIP=15;//吹冰车
    public static final int USER_DEPT_MAINTAIN=400;    //检修单位
    public static final int USER_DEPT_SCHEDALL=500;    //全专业单位
}
