/*
 * Holds the protocol constants shared by the client: two-character string codes sent as the cmd
 * request parameter, integer codes for pushed messages, and integer states of a dispatched item.
 * LoginClient, for instance, puts STR_CMD_REGISTER and STR_CMD_KEEPALIVE into the request
 * parameters under the key cmd. Several string constants share one value, so a code alone cannot
 * tell those names apart.
 */
package com.nortaria.client.okhttp;

/**
 * Only static final constants; nothing here is instantiated or changes at run time.
 */
public class Cmd {
    /**
     * Values are Strings, not numbers, so the leading zero in codes like 00 and 08 is part of the
     * code that is sent.
     */
    public static final String STR_CMD_HEARTBT_RECV = "00";
    public static final String STR_CMD_GETSCHEDULE_RECV = "08";
    public static final String STR_CMD_DISPATCH = "07";
    public static final String STR_CMD_FAULT_RECV = "0A";
    public static final String STR_CMD_FAULTSOLUTION_RECV = "0B";
    /**
     * Shares 0B with STR_CMD_FAULTSOLUTION_RECV, so send and receive use the same code.
     */
    public static final String STR_CMD_FAULTSOLUTION_SEND = "0B";
    public static final String STR_CMD_FLIGHTINFO_UPDATE = "0C";
    public static final String STR_CMD_SCHEDULE_DELETE = "09";
    public static final String STR_CMD_SEND_CGDISP_RESULT = "90";
    public static final String STR_CMD_GETCHARTDATA = "96";
    public static final String STR_CMD_FAULT_SEND = "7A";
    /**
     * STR_CMD_GETFALL_FINISH, STR_CMD_GETSCHEDULE_FINISH and STR_CMD_GETFAULT_FINISH all hold 79.
     */
    public static final String STR_CMD_GETFALL_FINISH = "79";
    public static final String STR_CMD_GETSCHEDULE_FINISH = "79";
    public static final String STR_CMD_GETFAULT_FINISH = "79";
    public static final String STR_CMD_LOADHISTSUPP_SEND = "81";
    public static final String STR_CMD_UPLOADHISTSUPP_SEND = "82";
    public static final String STR_CMD_KEEPALIVE = "77";
    public static final String STR_CMD_REGISTER = "76";
    public static final String STR_CMD_GETSCHEDULE_SEND = "78";
    public static final String STR_CMD_GETFLIGHT_ALL = "80";
    public static final String STR_CMD_UNREGISTER = "75";
    public static final String STR_CMD_MODPASSWORD = "74"; //修改密码
    /**
     * Same value, 7B, as STR_CMD_CG_RELOADDATA below.
     */
    public static final String STR_CMD_RELOADDATA = "7B";
    /**
     * Same value, 94, as STR_CMD_CG_DISPATCH below.
     */
    public static final String STR_CMD_SEND_DISPATCH_FINISHED = "94";
    public static final String STR_CMD_CG_DISPNOTIFY = "95";
    public static final String STR_CMD_CG_RELOADDATA = "7B";
    public static final String STR_CMD_CG_DISPATCH = "94";
    public static final String STR_CMD_AMS_REQBDGANDDEVSTATUS = "50";
    public static final String STR_CMD_AMS_REQRESTARTBRIDGE = "51";
    public static final String STR_CMD_AMS_REQRESTARTBDGCOMPUTER = "52";
    public static final String STR_CMD_AMS_REQRQDF = "53";
    public static final String STR_CMD_UPDATE_FAULT_STATIS = "83";
    public static final String STR_CMD_NFC = "60";
    public static final String STR_CMD_GETTASK_BY_NFC = "61";
    public static final String STR_CMD_SETTASK_BY_NFC = "62";
    public static final String STR_CMD_GETCARGUILDLIST = "89";
    public static final String STR_CMD_ADDCARGUILD = "91";
    public static final String STR_CMD_MODCARGUILD = "93";
    public static final String STR_CMD_DELCARGUILD = "92";

    // 飞行动态
    public static final String STR_CMD_ADD_FLIGHTITEM = "A0"; //add
    public static final String STR_CMD_UPDATE_FLIGHTITEM = "A1"; //update
    public static final String STR_CMD_DELETE_FLIGHTITEM = "A2";
    public static final String STR_CMD_FLIGHT_SEARCH = "A3";

    /**
     * Codes here are not in one sequence (9A to 9C, then 97 to 99, then 57 and 55), so a new code
     * must be checked against the whole list for clashes.
     */
    public static final String STR_CMD_GETSITE_FLIGHT  = "9C"; //根据场站查询航班
    public static final String STR_CMD_GETORG_SITE  = "9B"; //根据组织查询所有场站
    public static final String STR_CMD_GETALLORG  = "9A"; //账单，获取远程服务提供的所有组织
    public static final String STR_CMD_FERRYBUS_ADD  = "98"; //轮渡车申请
    public static final String STR_CMD_FERRYBUS_LIST  = "97"; //轮渡车查询
    public static final String STR_CMD_FERRYBUS_DISPATCH  = "99"; //轮渡车派工
    public static final String STR_CMD_LOCATECARD  = "57"; //车辆卡号定位
    public static final String STR_CMD_NEWPOSTFSITECHGCHARGE  = "55"; //新增或更新费用信息
    public static final String STR_GETVERIFY_STATUS = "72"; //单据认证状态查询
    public static final String STR_VERIFY_SUBMIT = "73"; //证照上传认证
    public static final String STR_UPLOADQUERYKMGDEVPICINFO = "BC";
    public static final String STR_NEWQUERYKMGDEVPICINFO = "BD";
    public static final String STR_CMD_FANGX_UPLOAD_PHOTO = "C2";

    public static final String STR_CMD_POSTFSITECHGINFO  = "BF"; //上传能源费用接口
    public static final String STR_CMD_UPLOADFSITECHGINFO  = "BB"; //上传发票信息接口
    public static final String STR_CMD_GET_ADDITIONODER = "C5"; //查询是否存在追加需求接口
    public static final String STR_CMD_GET_DEV_CHARGE = "B1"; //获取设备费用信息接口
    public static final String STR_CMD_GET_SIGNIMG = "B3"; //签字信息获取接口
    public static final String STR_CMD_UPLOAD_SIGNIMG = "B2"; //签字图片提交接口
    public static final String STR_CMD_UPLOAD_CHARGE_PARAM = "B4"; //计费参数上报接口
    public static final String STR_CMD_GET_SIGNCOMPAIR = "C4"; //获取签字信息接口


    /**
     * Push codes are ints, a separate numbering from the string request codes above, grouped in
     * ranges such as 10 to 12, 160 to 162 and 181 to 183.
     */
    public static final int PUSHRECV_CMD_SMS_PHONEFAULTSUPPORT = 10; //手机故障处理建议
    public static final int PUSHRECV_CMD_SMS_PHONEFAULTSUPPORTINFO = 11;
    public static final int PUSHRECV_CMD_SMS_UPDATEFLIGHTINFO = 12; //更新航班信息
    public static final int PUSHRECV_CMD_SMS_FOCUSFLTSITNEWDYNFLIGHT = 160; //新增加重点航班动态 （新增）
    public static final int PUSHRECV_CMD_SMS_FOCUSFLTSITUPTDYNFLIGHT = 161; //新增加重点航班动态 （更新）
    public static final int PUSHRECV_CMD_SMS_FOCUSFLTSITDELDYNFLIGHT = 162; //新增加重点航班动态 （删除）
    public static final int PUSHRECV_CMD_SMS_KEEPALIVE = 119; //心跳
    public static final int PUSHRECV_CMD_SMS_RELOADDATA = 123; //重新加载数据
    public static final int PUSHRECV_CMD_SMS_NEWTASK = 181; //新任务
    public static final int PUSHRECV_CMD_SMS_DELTASK = 182; //任务删除或取消
    public static final int PUSHRECV_CMD_SMS_DISPATCHTASK = 183; //任务派工
    public static final int PUSHRECV_CMD_SMS_NOTIFYCHARGESIGNED = 196; //费用计算完成通知


    //派工条目状态
    public static final int ITEM_STATUS_NVAL_TIMEOUT = -1;
    public static final int ITEM_STATUS_NVAL_INITIAL = 0;
    public static final int ITEM_STATUS_NVAL_ACCPT = 1;
    public static final int ITEM_STATUS_NVAL_REJCT = 2;
    public static final int ITEM_STATUS_NVAL_FINISHED = 3;
    public static final int ITEM_STATUS_NVAL_MAN = 4;

}
