/*
 * Plain holder that pairs a command string with its content; both fields stay null until their
 * setters are called.
 */
package com.nortaria.client.fngxng;

// 封装指令及其内容
public class HttpStreamPackage
{
    private String  mCmd;
    private String  mContent;

    public void SetCmd( String cmd )
    {
        this.mCmd = cmd;
    }

    public String GetCmd()
    {
        return this.mCmd;
    }

    public void SetContent( String content )
    {
        this.mContent = content;
    }

    public String GetContent()
    {
        return this.mContent;
    }

}
