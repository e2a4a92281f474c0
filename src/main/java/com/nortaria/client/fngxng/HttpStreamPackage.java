package com.nortaria.client.fngxng;

// 封装指令及其内容
public class HttpStreamPackage
{
    private String  mCmd;
    private String  mContext;

    public void SetCmd( String cmd )
    {
        this.mCmd = cmd;
    }

    public String GetCmd()
    {
        return this.mCmd;
    }

    public void SetContext( String context )
    {
        this.mContext = context;
    }

    public String GetContext()
    {
        return this.mContext;
    }

}
