/*
 * Uploads one file as a multipart POST on a background thread and reports the result on the thread
 * that created the object. The constructor stores its arguments and starts a single-thread
 * executor running run. run calls uploadFile, then posts either the success or the failure
 * Runnable to mHandler if a listener is set. getBmpFile is a separate static helper that turns a
 * Bitmap into a JPEG file that can be passed in as the upload file.
 */
package com.nortaria.client.fngxng;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.nortaria.client.okhttp.DisposeDataListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FangxUploadFile implements Runnable
{
    private static final String TAG = "GSETAG";

    private  String strUploadFullUrl = "";
    private  DisposeDataListener mListener = null;   // 回调函数
    private  Object mObject = null;
    private  File mFile = null;
    private  String strParamName = "";

    /**
     * new Handler() binds to the constructing thread's Looper, so the object must be created on a
     * thread that has one, such as the main thread; callbacks run there.
     */
    private Handler mHandler = new Handler();

    public FangxUploadFile( String fullUrl, File uploadFile, String paramName,
                            DisposeDataListener lisener, Object object ) {
        strUploadFullUrl    = fullUrl;
        mFile   = uploadFile;
        strParamName = paramName;

        mListener   = lisener;
        mObject     = object;

        // 启动线程，传送文件
        ExecutorService threadPool = Executors.newSingleThreadExecutor();
        // Field initializers, including the two Runnables declared below, have all run before this
        // constructor body, so run can post them safely.
        threadPool.execute(this);
        // shutdown lets the single queued task finish and then ends the thread; no further tasks
        // are accepted.
        threadPool.shutdown();
    }
    // 定义线程中执行的动作
    @Override
    public void run()
    {
        // 发送文件
        boolean bSuccess = uploadFile(strUploadFullUrl, mFile, strParamName);

        // 执行回调函数
        if(mListener != null)
        {
            if(bSuccess) {
                mHandler.post( this.mSuccessRunnable );
            }else{
                mHandler.post( this.mFailure );
            }
        }
    }

    private  Runnable mSuccessRunnable = new Runnable() {
        @Override
        public void run() {
            // The result text is always "success"; the server's response body is only logged and
            // is not passed on.
            mListener.onSuccess("success", mObject);
        }
    };

    private  Runnable mFailure = new Runnable() {
        @Override
        public void run() {
            mListener.onFailure("Failure(", mObject);
        }
    };

    // 用于上传文件
    public boolean uploadFile( String strFullUrl, File file, String fileName ) {

        // A null file counts as a failed upload, which is how a null from getBmpFile reaches the
        // listener.
        if(file == null) return false;

        Log.d(TAG, "uploadFile: file.length()=" + file.length());
        // A new random boundary for each upload, so it is very unlikely to occur inside the file
        // bytes.
        String BOUNDARY = UUID.randomUUID().toString();  //  边界标识 随机生成 String
        String PREFIX = "--" , LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";   //  内容类型
        String CHARSET = "utf-8"; //设置编码

        // 发送文件
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            // 日志中不输出查询参数（含sessionid）
            String logUrl = (strFullUrl == null || strFullUrl.indexOf('?') < 0)
                    ? strFullUrl : strFullUrl.substring(0, strFullUrl.indexOf('?'));
            Log.v(TAG, "[FangxUploadFile] uploadFile strFullUrl="+logUrl);
            URL url = new URL(strFullUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Timeouts of 3 s to connect and 10 s per read; when either runs out, an IOException
            // makes the method return false.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Charset", CHARSET);// 设置编码
            conn.setRequestProperty("connection", "keep-alive");
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY); // ;boundary=+字符串


            DataOutputStream dos = new DataOutputStream( conn.getOutputStream());
            StringBuffer sb = new StringBuffer(); //拼接后的字符串

            sb.append(PREFIX );  //--
            sb.append(BOUNDARY); //+boundary的字符串
            sb.append(LINE_END); //结尾结束符

            // The server receives the file under the form field "BlobFile", with fileName as the
            // reported file name.
            sb.append("Content-Disposition: form-data; name=\"BlobFile\"; filename=\"" + fileName  + "\"" + LINE_END);
            sb.append("Content-Type: " + CONTENT_TYPE + "; charset=" + CHARSET + LINE_END);
            // The blank line ends the part headers; the raw file bytes follow right after it.
            sb.append(LINE_END);// 内容和上部分 换行

            Log.d(TAG, "uploadFile: POST write: "+ sb );

            // getBytes() uses the platform default charset, so a non-ASCII fileName is encoded in
            // that charset.
            dos.write(sb.toString().getBytes()); // 写入数据
            int len = 0, allLen = 0;

            is = new FileInputStream(file);
            byte[] bytes = new byte[1024];

            // Copies the file in chunks of up to 1024 bytes; allLen totals the bytes sent, for the
            // log only.
            while ((len = is.read(bytes)) != -1) {
                dos.write(bytes, 0, len);
                allLen = len + allLen;
                Log.d(TAG, "uploadFile: write len=" + len + " alllen:" + allLen);
            }


            is.close();
            dos.write(LINE_END.getBytes());// 上部分和 边界标识 换行
            // The closing boundary is the boundary with "--" on both sides, followed by CRLF.
            byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
            dos.write(end_data);
            dos.flush();

            // 访问网络
            int res = conn.getResponseCode();
            Log.e(TAG, "response code:" + res);
            // Only status 200 counts as success; any other code, including other 2xx codes,
            // returns false.
            if (res == 200) {
                Log.e(TAG, "request success");
                InputStream input = conn.getInputStream();
                StringBuffer sb1 = new StringBuffer();
                int ss;
                // Reads the reply one byte at a time and treats each byte as a char, so multi-byte
                // text appears garbled in the log.
                while ((ss = input.read()) != -1) {
                    sb1.append((char) ss);
                }
                input.close();

                Log.d(TAG, "result : " + sb1.toString());
                return true;
            }
            else {
                Log.d(TAG, "上传失败：code="+ res);
                return false;
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.d(TAG, "uploadFile1: " + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "uploadFile2: " + e.toString());
        } finally {
            // closes the file and the connection also when a write or read fails partway
            try { if (is != null) is.close(); } catch (IOException e) { }
            if (conn != null) conn.disconnect();
        }

        // Reached only after one of the caught exceptions, which are logged and turned into false.
        return false;
    }

    // 自定义将bitmap转换为file，以实现文件上传。
    public static File getBmpFile(Context context, Bitmap bitmap){
        File file = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();//字节数组输出流
        // Compresses the whole bitmap in memory as JPEG at quality 100 before anything is written
        // to disk.
        bitmap.compress(Bitmap.CompressFormat.JPEG,100,baos); //将bitmap放入字节数组流中

        // Always writes to the same temp.jpg in the app's external files folder, so each call
        // replaces the file from the previous call.
        String path = (context.getExternalFilesDir("/") + "/" + "temp.jpg");
        file =new File(path);
        try{
            file.createNewFile();  //会抛出一个IO异常
            FileOutputStream fos = new FileOutputStream(file);   //创建一个文件输出流
            try {
                InputStream input = new ByteArrayInputStream(baos.toByteArray());
                //将字节数组输出流转化为字节数组输入流

                byte[] buffer = new byte[1024*100];
                int n;
                // Copies the in-memory JPEG to the file in chunks of up to 100 KB.
                while ((n = input.read(buffer)) != -1){
                    fos.write(buffer,0,n);  //将指定 byte 数组中从偏移量 off 开始的 len 个字节
                    //写入此文件输出流
                }
            } finally {
                fos.close();
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;    // no file, so uploadFile reports the failure
        }
        return file;
    }
}
