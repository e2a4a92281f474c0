/*
 * The result value returned by parse and request helpers: an ecode, a message and, for paged
 * queries, the highest id kept both as a number and as text, plus the row count. The constructors
 * differ only in which paging fields they fill; the two-argument one leaves 0, "0" and 0. No
 * setters exist, so the fields are fixed once built.
 */
package com.nortaria.client.util;

/**
 * 数据解析/请求的结果对象：由解析函数返回，不抛出。
 * ecode 为 0 表示成功；分页查询时另带本次的最大编号和条数。
 */
public class GseException {
    private int ecode;              //结果代码，0成功
    private String emsg;            //结果描述
    private int nMaxid = 0;         //本次查询的最大编号（数字形式）
    private String nMaxidStr = "0"; //本次查询的最大编号（字符串形式）
    private int listsize = 0;       //本次查询得到的条数

    public GseException(int ecode, String emsg) {
        this.ecode = ecode;
        this.emsg = emsg;
    }

    public GseException(int ecode, String emsg, int maxid, int listsize) {
        this.ecode = ecode;
        this.emsg = emsg;
        this.nMaxid = maxid;
        this.nMaxidStr = String.valueOf(maxid);
        this.listsize = listsize;
    }

    public GseException(int ecode, String emsg, String maxid, int listsize) {
        this.ecode = ecode;
        this.emsg = emsg;
        this.nMaxidStr = maxid;
        // Text that is not a number keeps its form in nMaxidStr while nMaxid falls back to 0, so
        // "A12" gives 0 and "A12".
        this.nMaxid = GseUtil.parseInt(maxid);
        this.listsize = listsize;
    }

    public int getEcode() {
        return ecode;
    }

    public String getEmsg() {
        return emsg;
    }

    public int getnMaxid() {
        return nMaxid;
    }

    public String getnMaxidStr() {
        return nMaxidStr;
    }

    public int getListsize() {
        return listsize;
    }
}
