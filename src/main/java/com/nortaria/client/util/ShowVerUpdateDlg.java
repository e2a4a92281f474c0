/*
 * Runs the app-update flow from one shared instance. An AlertDialog offers the version the server
 * reported. Choosing update downloads the package into the app's external files dir behind a
 * horizontal progress dialog. On success, the file is handed to the system installer.
 * isDownloading and the dialog check in show() stop a second flow while one is active. Every
 * ending calls notifyClose, which fires the listener set for that showing once and then clears it:
 * cancel, back press, missing storage, request error, download failure, or after the install step.
 */
package com.nortaria.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.nortaria.client.cgo.BuildConfig;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDownloadListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 版本更新对话框：显示新版本信息，“更新”时下载安装包并打开系统安装界面。
 * 安装包保存为 getExternalFilesDir("/")/gseclient-cgo-<版本名>.apk，
 * 新版本启动时由 WelcomeActivity 删除。
 */
public class ShowVerUpdateDlg {
    private static final String TAG = "GSETAG";
    /** FileProvider 的 authority，须与 AndroidManifest 中的 provider 一致 */
    private static final String FILE_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider";

    private static ShowVerUpdateDlg mInstance = null;

    private AlertDialog mVerDialog = null;
    private Activity mVerActivity = null;           //显示更新对话框的Activity
    private ProgressDialog mProgressDlg = null;
    private boolean isDownloading = false;
    private OnDismissListener mOnDismissListener = null;

    /**
     * 更新流程结束时回调：点“取消”、下载失败、或已打开安装界面。
     */
    public interface OnDismissListener {
        void onClickClose();
    }

    public static ShowVerUpdateDlg instance() {
        if (mInstance == null)
            mInstance = new ShowVerUpdateDlg();
        return mInstance;
    }

    /**
     * 设置本次显示的结束监听。监听在流程结束时才读取，所以可以在 show() 之后设置。
     */
    public void setmOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    public void show(final Activity activity, final VerHelper.VerBean verBean) {
        // Calls with a null argument or a finishing Activity are ignored, and no listener is
        // notified.
        if (activity == null || verBean == null || activity.isFinishing())
            return;
        // 已经在显示或正在下载时不重复显示
        if (isDownloading || isVerDialogShowing())
            return;
        // 监听只对本次显示有效：调用者在 show() 之后设置，不设置的调用者不会收到上一个调用者的监听
        mOnDismissListener = null;

        String msg = "发现新版本：" + verBean.strVerName + "\n当前版本：" + GseUtil.getVersion(activity);
        if (!GseUtil.isEmpty(verBean.strVerDesc))
            msg += "\n\n" + verBean.strVerDesc;

        mVerActivity = activity;
        mVerDialog = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("版本更新")
                .setMessage(msg)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss() does not fire the OnCancelListener, so notifyClose is left to
                        // whichever way the download ends.
                        dialog.dismiss();
                        download(activity, verBean);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        notifyClose();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Covers the back key or a tap outside the dialog, which close it without
                        // either button.
                        notifyClose();
                    }
                })
                .show();
    }

    /**
     * 更新对话框正在显示（所属Activity已关闭的不算）。
     */
    private boolean isVerDialogShowing() {
        if (mVerDialog == null || !mVerDialog.isShowing())
            return false;
        // A dialog still reporting isShowing after its Activity finished or was destroyed would
        // otherwise block every later show().
        return mVerActivity != null && !mVerActivity.isFinishing() && !mVerActivity.isDestroyed();
    }

    private void notifyClose() {
        // The listener is read and cleared before it is called, so repeated calls do nothing and a
        // listener set from inside the callback survives.
        OnDismissListener listener = mOnDismissListener;
        mOnDismissListener = null;
        if (listener != null)
            listener.onClickClose();
    }

    private void download(final Activity activity, VerHelper.VerBean verBean) {
        File dir = activity.getExternalFilesDir("/");
        if (dir == null) {
            Toast.makeText(activity, "存储不可用，无法下载更新", Toast.LENGTH_SHORT).show();
            notifyClose();
            return;
        }
        // For example, version 3.2.190 gives <files dir>/gseclient-cgo-3.2.190.apk.
        final String savePath = dir + "/gseclient-cgo-" + verBean.strVerName + ".apk";

        String url;
        try {
            // The file name is URL-encoded into the query. UTF-8 is a charset every Java platform
            // must support, so the catch below only rethrows unchecked.
            url = "http://" + GseStatic.serveraddress + ":" + GseStatic.SERVERPORT
                    + "/download?file=" + URLEncoder.encode(verBean.strVerFile, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        Log.d(TAG, "ShowVerUpdateDlg download: " + url + " -> " + savePath);

        mProgressDlg = new ProgressDialog(activity);
        mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDlg.setTitle("正在下载新版本");
        mProgressDlg.setMax(100);
        mProgressDlg.setProgress(0);
        // Not cancelable: the dialog goes away only through the download callbacks or the
        // exception handler below.
        mProgressDlg.setCancelable(false);
        mProgressDlg.show();
        // Set before the request starts, so a show() from another screen while the download runs
        // is refused.
        isDownloading = true;

        try {
            CommonOkHttpClient.downloadFile(url, null, new DisposeDownloadListener() {
                @Override
                public void onProgress(int progress) {
                    // Once closeProgress has nulled the dialog, progress reports that arrive later
                    // are dropped.
                    if (mProgressDlg != null)
                        mProgressDlg.setProgress(progress);
                }

                @Override
                public void onSuccess(Object responseObj, Object obj) {
                    closeProgress();
                    // Uses the File the client hands back if there is one, otherwise the path
                    // passed as the save target.
                    File apk = (responseObj instanceof File) ? (File) responseObj : new File(savePath);
                    install(activity, apk);
                    notifyClose();
                }

                @Override
                public void onFailure(Object reasonObj, Object obj) {
                    Log.d(TAG, "ShowVerUpdateDlg download failed: " + reasonObj);
                    closeProgress();
                    // Removes whatever was written, so a failed download leaves no package file.
                    new File(savePath).delete();
                    if (!activity.isFinishing())
                        Toast.makeText(activity, "下载更新失败", Toast.LENGTH_SHORT).show();
                    notifyClose();
                }
            }, savePath);
        } catch (RuntimeException e) {
            // 例如服务器地址无效，请求无法建立
            Log.d(TAG, "ShowVerUpdateDlg download: " + e.toString());
            closeProgress();
            Toast.makeText(activity, "下载更新失败", Toast.LENGTH_SHORT).show();
            notifyClose();
        }
    }

    private void closeProgress() {
        isDownloading = false;
        if (mProgressDlg != null) {
            try {
                // Dismissing a dialog whose window has already gone throws
                // IllegalArgumentException, which is ignored here.
                mProgressDlg.dismiss();
            } catch (IllegalArgumentException e) {
                // 所属Activity已经关闭
            }
            mProgressDlg = null;
        }
    }

    /**
     * 打开系统安装界面安装 apk（Android 7.0 起通过 FileProvider 提供文件）。
     */
    private void install(Activity activity, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installer is started in a new task, separate from this app's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= 24) {
                uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, apk);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(apk);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            activity.startActivity(intent);
        } catch (IllegalArgumentException | ActivityNotFoundException e) {
            Log.d(TAG, "ShowVerUpdateDlg install: " + e.toString());
            Toast.makeText(activity, "无法打开安装界面", Toast.LENGTH_SHORT).show();
        }
    }
}
