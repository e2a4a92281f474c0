/*
 * Keeps a TCP push link to GseStatic.serveraddress on TCPPUSH_PORT while the static
 * isServiceRunnable flag is true. run connects and registers, retrying every 3 s. It then
 * broadcasts "connected", starts a 10 s heartbeat timer, and reads framed JSON messages,
 * forwarding each as a broadcast except keepalive acknowledgements. When the heartbeat marks the
 * link unhealthy, run broadcasts "disconnected", cancels the timer and reconnects. Each frame is a
 * 17-byte header carrying an 8-digit body length, then the body decoded as UTF-8. The reading
 * thread, the timer thread and a watcher thread per beat share isHeartbeatHealth and
 * isHeartbeatAck, and when the flag clears run unregisters and closes the socket.
 */
package com.nortaria.client.receiver;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.util.GseUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SockRecvService extends Service implements Runnable {
    private static final String TAG = "GSETAG";
    private Socket mClient = null;
    private InputStream mInput = null;
    private OutputStream mOuput = null;
    /**
     * Set false by a failed heartbeat write or a beat without acknowledgement, which makes the
     * read loop drop the connection; connect, startHeartbeatTask and every timer tick set it true
     * again.
     */
    private volatile boolean isHeartbeatHealth = true;
    private static final int HEART_BEAT_ACK = 5;
    private Timer mHeartbeatTimer = null;
    private static final int HEART_BEAT_SEC = 10;
    /**
     * Upper bound of the body read buffer; larger bodies arrive in pieces of this size.
     */
    private static final int MAX_BUFF_SIZE = 4096;
    /**
     * Checked by every loop and every sleep in this class; clearing it stops the reader, the
     * retries and the watchers.
     */
    public static boolean isServiceRunnable = false;
    /**
     * Header layout: "GSE@00", a two-char code, "#" and eight length digits, so the digits start
     * at offset 9.
     */
    final static private int MSG_HEAD_SIZE = 17;
    final static private int MSG_SUBSTR_INDEX = 9;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "SockRecvService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "SockRecvService onStartCommand");
        // A port of 0 means no push link. Each start command with a nonzero port starts a new run
        // thread.
        if(GseStatic.TCPPUSH_PORT != 0)
            new Thread(this).start(); //new connect process
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Time in ms of the latest heartbeat tick, set by the timer task.
     */
    long lastTickcount = System.currentTimeMillis();
    @Override
    public void run() {
        Log.d(TAG, "SockRecvService Thread running...");

        // These intents reuse the JPush connect action and key, so the socket state reaches the
        // same listeners as JPushErrorReceiver.onConnected.
        Intent connectIntent = new Intent("com.nortaria.client.MESSAGE_ACTION_JPUSH_CONNECT");
        connectIntent.putExtra("KEY_MESSAGE_CONNECT", true);
        Intent disconnectIntent = new Intent("com.nortaria.client.MESSAGE_ACTION_JPUSH_CONNECT");
        disconnectIntent.putExtra("KEY_MESSAGE_CONNECT", false);

        while (isServiceRunnable) {
            Log.d(TAG, "run: start new connection...");
            // connect closes the previous socket on each try, so failed attempts do not pile up
            // open sockets.
            while (isServiceRunnable && !connect()) {
                svrSleep(3000);
            }
            if (!isServiceRunnable)
                break;

            Log.d(TAG, "SockRecvService run: sendBroadcast...");
            sendBroadcast(connectIntent);
            startHeartbeatTask();
            while (isServiceRunnable) {
                if (isHeartbeatHealth) {
                    // On an idle link readBuffer returns null after the 3 s socket timeout, and
                    // then the 1 s sleep follows, so health is checked about every 4 s.
                    String strResp = readBuffer();
                    if (GseUtil.isEmpty(strResp)) {
                        svrSleep(1000);
                        continue;
                    }
                    try {
                        JSONObject jsObject = new JSONObject(strResp);
                        // A body without "head" or "msg" throws JSONException and is logged and
                        // dropped.
                        JSONObject jsHead = jsObject.getJSONObject("head");
                        int msgcode = jsHead.getInt("msg");
                        // heartbeat acknowledgement
                        if(msgcode == Cmd.PUSHRECV_CMD_SMS_KEEPALIVE) {
                            // Tells the watcher thread of the current beat that the server
                            // answered; the ack is not forwarded.
                            isHeartbeatAck = true;
                            continue;
                        }
                        //forward push message
                        Intent msgIntent = new Intent("com.nortaria.client.MESSAGE_RECEIVED_ACTION_JPUSH");
                        // The whole body string is forwarded, not only its "body" part.
                        msgIntent.putExtra("MESSAGE_JPUSH", strResp);
                        sendBroadcast(msgIntent);
                    } catch (JSONException e) {
                        Log.d(TAG, "[SockRecvService] JSONException:" + e.toString());
                    }
                } else {
                    Log.d(TAG, "run: isHeartbeatHealth="+isHeartbeatHealth+", break!");
                    break;
                }
            }

            Log.d(TAG, "SockRecvService run: sendBroadcast disconnect...");
            sendBroadcast(disconnectIntent);
            // Cancelling the timer here means that, until the next connection starts its own
            // timer, readMore throws timeouts instead of waiting through them.
            if (mHeartbeatTimer != null) {
                mHeartbeatTimer.cancel();
                mHeartbeatTimer = null;
            }
            svrSleep(1000);
        }

        // Reached only after the flag clears, so an unregister is sent only at shutdown, not
        // between reconnects.
        disconnect();
        Log.d(TAG, "[SockRecvService] Thread running exit !");
    }

    /**
     * Returns true only when the socket opens and the server answers the register frame with
     * errorcode 0; every other path returns false, and run retries after 3 s.
     */
    protected boolean connect() {
        try {
            // The socket of a dropped link or a refused attempt is closed before it is replaced.
            if (mClient != null)
                mClient.close();
            Log.d(TAG, "connect: address:" + GseStatic.serveraddress+", port:"+GseStatic.TCPPUSH_PORT);
            mClient = new Socket(GseStatic.serveraddress,GseStatic.TCPPUSH_PORT);
            // Reads block for at most 3 s, and readBuffer turns a timeout before a frame begins
            // into null.
            mClient.setSoTimeout(3000); //recv timeout: 3s
            mInput = mClient.getInputStream();
            mOuput = mClient.getOutputStream();
        } catch (UnknownHostException ex) {
            Log.d(TAG, "连接错误 UnknownHostException: "+ex.toString());
            ex.printStackTrace();
            return false;
        } catch (IOException ex) {
            Log.d(TAG, "连接错误 IOException: "+ex.toString());
            ex.printStackTrace();
            return false;
        } catch (Exception ex) {
            Log.d(TAG, "连接服务器错误 Exception: "+ex.toString());
            ex.printStackTrace();
            return false;
        }

        // Guards against a socket that opened without connecting or without streams.
        if ((mClient == null) || (mInput == null) ||(mOuput == null) || !mClient.isConnected()){
            return false;
        }

        //生成sessionid
        GseStatic.tcppush_session = new SimpleDateFormat("yyyyMMddHHmmss.SSS").format(Calendar.getInstance().getTime());
        //send register
        JSONObject onTcpObject = new JSONObject();
        try {
            JSONObject headTcp = new JSONObject();
            headTcp.put("errorcode", 0);
            headTcp.put("errormsg", "");
            headTcp.put("msg", Cmd.STR_CMD_REGISTER);
            onTcpObject.put("head", headTcp);
            JSONObject bodyTcp = new JSONObject();
            bodyTcp.put("msg", Cmd.STR_CMD_REGISTER);
            bodyTcp.put("operatorno", GseStatic.operatorno);
            bodyTcp.put("sessionid", GseStatic.tcppush_session);
            bodyTcp.put("tel", GseStatic.telephoneno);
            bodyTcp.put("logtype", GseStatic.logindept);
            bodyTcp.put("devicetoken", GseStatic.sysdevice_code);
            onTcpObject.put("body", bodyTcp);
        } catch (JSONException ex) {
            Log.d(TAG, "connect: json make error:" + ex.toString());
            return false;
        }

        //send
        String json = onTcpObject.toString();
        // The length field counts body bytes, e.g. a 123-byte body gives "GSE@0076#00000123".
        json = getMsgHead(Cmd.STR_CMD_REGISTER, json)+json;
        try {
            mOuput.write(json.getBytes());
            mOuput.flush();
        } catch (IOException ex) {
            Log.d(TAG, "connect: send register exception:" + ex.toString());
            return false;
        }
        //recv
        String strResp = readBuffer();
        if (GseUtil.isEmpty(strResp)) {
            return false;
        }
        try {
            JSONObject jsonData = new JSONObject(strResp);
            JSONObject jsonHead = jsonData.getJSONObject("head");
            int errcode = jsonHead.getInt("errorcode");
            if (errcode == 0) {
                Log.d(TAG, "connect: register success!");
                isHeartbeatHealth = true;
                return true;
            } else {
                String errmsg = jsonHead.getString("errormsg");
                Log.d(TAG, "connect: register response errorcode:" + errcode + ", msg:" + errmsg);
                return false;
            }
        } catch (JSONException ex) {
            Log.d(TAG, "connect: register recv err:" + ex.toString());
            return false;
        }
    }

    /**
     * Builds the keepalive frame once, so every beat of this connection carries the same session
     * id. The frame has a "body" and no "head", unlike the register frame.
     */
    private void startHeartbeatTask() {
        isHeartbeatHealth = true;
        JSONObject onTcpObject = new JSONObject();
        try {
            JSONObject b_Tcp = new JSONObject();
            b_Tcp.put("msg", Cmd.STR_CMD_KEEPALIVE);
            b_Tcp.put("sessionid", GseStatic.tcppush_session);
            b_Tcp.put("devicetoken", GseStatic.sysdevice_code); //设备号
            onTcpObject.put("body", b_Tcp);
        } catch (JSONException ex) {
            Log.d(TAG, "connect: json make error:" + ex.toString());
        }
        String json = onTcpObject.toString();
        final String strheartbeat = getMsgHead(Cmd.STR_CMD_KEEPALIVE, json)+json;
        //start task

        mHeartbeatTimer = new Timer();
        // Uses fixed-delay scheduling: the first beat fires 10 s after connecting, and each later
        // one 10 s after the previous run.
        mHeartbeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                lastTickcount = System.currentTimeMillis();
                // Each tick starts the beat as healthy; only this beat's write or its watcher can
                // mark it unhealthy.
                isHeartbeatHealth = true;
                try {
                    mOuput.write(strheartbeat.getBytes());
                    mOuput.flush();
                    // The watcher starts only after a successful write; a failed write marks the
                    // link unhealthy at once.
                    startHtbcount();
                } catch (IOException e1) {
                    Log.d(TAG, "run: send heartbeat e:"+e1.toString());
                    isHeartbeatHealth = false;
                }
            }
        }, HEART_BEAT_SEC*1000, HEART_BEAT_SEC*1000);
    }

    /**
     * Cleared by startHtbcount at each beat and set by the read loop when a keepalive reply
     * arrives.
     */
    private volatile boolean isHeartbeatAck = false;
    // waits up to 5s for the heartbeat acknowledgement
    private void startHtbcount() {
        // Cleared before the watcher starts, so an ack from an earlier beat cannot satisfy this
        // one.
        isHeartbeatAck = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i;
                // Polls 100 times with 50 ms sleeps, so the ack has 5 s to arrive.
                for (i = 0; isServiceRunnable && i < 100; i++) {
                    svrSleep(50);
                    if(isHeartbeatAck)
                        break;
                }
                // i reaches 100 only when all polls pass without an ack while the service runs. A
                // stop or an early ack leaves i below 100 and the link marked healthy.
                if(i >= 100)
                    isHeartbeatHealth = false;
                else
                    isHeartbeatHealth = true;
            }
        }).start();
    }

    /**
     * Cancels the timer, sends an unregister frame if the socket is connected, reads one reply,
     * and then closes the streams and the socket.
     */
    private void disconnect() {
        if (mHeartbeatTimer != null) {
            mHeartbeatTimer.cancel();
            mHeartbeatTimer = null;
        }
        if (mClient != null && mClient.isConnected()) {
            //send release
            JSONObject onTcpObject = new JSONObject();
            try {
                JSONObject b_Tcp = new JSONObject();
                b_Tcp.put("msg", Cmd.STR_CMD_UNREGISTER);
                b_Tcp.put("sessionid", GseStatic.tcppush_session);
                b_Tcp.put("devicetoken", GseStatic.sysdevice_code); //设备号
                b_Tcp.put("operatorno", GseStatic.operatorno);
                onTcpObject.put("body", b_Tcp);
            } catch (JSONException e) {
            }
            String json = onTcpObject.toString();
            json = getMsgHead(Cmd.STR_CMD_UNREGISTER, json)+json;
            Log.d(TAG, "disconnect send:"+json);
            try {
                mOuput.write(json.getBytes());
                mOuput.flush();
            } catch (IOException e) {
                Log.d(TAG, "disconnect: send e:"+e.toString());
            }
            //recv resp
            readBuffer();
        }
        // Fields are nulled after closing so that readBuffer sees no stream.
        try {
            if(mInput != null) {
                mInput.close();
                mInput = null;
            }
            if(mOuput != null) {
                mOuput.close();
                mOuput = null;
            }
            if(mClient != null) {
                mClient.close();
                mClient = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "SockRecvService onDestroy");
    }

    /**
     * Reads one frame and returns its body. Returns null when its length is not numeric or not
     * positive, the stream ends mid-frame, a read fails, or no frame begins before the read times
     * out.
     */
    private String readBuffer() {
        if(mInput == null)
            return null;
        try {
            byte[] buffer = new byte[MSG_HEAD_SIZE];
            // A timeout before any header byte arrives is thrown here directly, not through
            // readMore, and ends in the catch below as null.
            int readsize = mInput.read(buffer, 0, MSG_HEAD_SIZE);
            // The header may come in more than one segment.
            while (readsize > 0 && readsize < MSG_HEAD_SIZE) {
                int more = readMore(buffer, readsize, MSG_HEAD_SIZE - readsize);
                if (more <= 0)
                    return null;
                readsize += more;
            }
            // Catches end of stream (-1) or an empty first read.
            if (readsize != MSG_HEAD_SIZE)
                return null;
            //解析消息头: body length
            String recvsize = new String(buffer, MSG_SUBSTR_INDEX, 8);
            if(!GseUtil.isNumeric(recvsize)) { //exception process!
                Log.d(TAG, "readBuffer: headBuf=" + buffer);
                // A bad header leads to one read of up to 10240 bytes to discard what is buffered,
                // and this frame is given up; the next call reads a header from whatever follows.
                byte[] buftmp = new byte[10240];
                mInput.read(buftmp, 0, buftmp.length);
                return null;
            }

            //创建正式内容
            int intbuflen = GseUtil.parseInt(recvsize);
            if(intbuflen <= 0)
                return null;
            // For example, a 10000-byte body uses a 4096-byte chunk and reads at most 4096, 4096
            // and 1808 bytes, or more and smaller reads if the stream returns less.
            int chunklen = Math.min(intbuflen, MAX_BUFF_SIZE);
            ByteArrayOutputStream realbuff = new ByteArrayOutputStream(chunklen);
            byte[] chunk = new byte[chunklen];
            int remain = intbuflen;
            while (remain > 0) {
                readsize = readMore(chunk, 0, Math.min(remain, chunklen));
                if (readsize <= 0)
                    return null;
                realbuff.write(chunk, 0, readsize);
                remain -= readsize;
            }
            // The bytes are decoded only after the whole body has arrived, so a multi-byte
            // character split across reads stays intact.
            return new String(realbuff.toByteArray(), "UTF-8");
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    /**
     * Reads as InputStream.read does, for the rest of a frame that has begun. A read timeout is
     * waited through while the heartbeat runs and finds the link healthy, so a slow frame is not
     * cut; otherwise it is thrown as before.
     */
    private int readMore(byte[] buffer, int offset, int length) throws IOException {
        while (true) {
            try {
                return mInput.read(buffer, offset, length);
            } catch (SocketTimeoutException ex) {
                // A stalled frame blocks the read loop, so the beat's ack is never seen; after 5 s
                // the watcher marks the link unhealthy, and the next timeout is thrown.
                if (!isServiceRunnable || mHeartbeatTimer == null || !isHeartbeatHealth)
                    throw ex;
            }
        }
    }

    private String getMsgHead(String msgCode, String body) {
        // msgCode must be two chars, and the "00000000" pattern pads the length to exactly 8
        // digits, so the header stays 17 chars. The length is that of the bytes sent.
        return "GSE@00" + msgCode + "#" + new DecimalFormat("00000000").format(body.getBytes().length);
    }

    /**
     * Same stepping as NetService.svrSleep: 3000 ms gives 300 sleeps of 10 ms. It returns early
     * once isServiceRunnable goes false.
     */
    protected void svrSleep(long time) {
        time = (time+9)/10;
        while (isServiceRunnable && (--time)>=0)
        {
            GseUtil.sleep(10);
        }
    }
}
