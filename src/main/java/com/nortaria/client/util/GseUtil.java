/*
 * Static helpers for tolerant parsing, device and dialog tasks, "yyyy-MM-dd HH:mm:ss" time
 * strings, and loading organisations with their sites. The time helpers all parse through
 * getDateFromString, which returns null instead of throwing, and fall back to the raw text.
 * loadFlsite clears GseStatic.mOrgList and the site map, fetches the organisation list, then walks
 * the organisations one request at a time through loadOrgSites, each response starting the next.
 * Every outcome on these paths ends in finishLoad.
 */
package com.nortaria.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.nortaria.client.cgo.BuildConfig;
import com.nortaria.client.comm.OrgInfo;
import com.nortaria.client.comm.SiteInfo;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.okhttp.Cmd;
import com.nortaria.client.okhttp.CommonOkHttpClient;
import com.nortaria.client.okhttp.DisposeDataListener;
import com.nortaria.client.okhttp.RequestParams;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公共工具函数（全部为静态方法）。
 * 时间字符串的格式统一为 "yyyy-MM-dd HH:mm:ss"。
 */
public class GseUtil {
    private static final String TAG = "GSETAG";
    private static final String DTIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** 机位代码 -> 机位信息，由 loadFlsite 填充 */
    private static final Map<String, SiteInfo> mFlsiteMap = new HashMap<>();

    /////////////////////////////////////////////////////////////////////////////////////////////
    // 字符串与数值

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 容错的整数转换：null、空串或非法内容都返回 0。
     */
    public static int parseInt(String str) {
        if (isEmpty(str))
            return 0;
        try {
            // trim lets " 42 " parse as 42. Values outside the int range also throw
            // NumberFormatException and so give 0.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 容错的浮点转换：null、空串或非法内容都返回 0。
     */
    public static float parseFloat(String str) {
        if (isEmpty(str))
            return 0f;
        try {
            // Float.parseFloat also accepts forms such as "1e3" or "NaN", which come through as
            // numbers, not as 0.
            return Float.parseFloat(str.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * 非空且全部是数字 0-9。
     */
    public static boolean isNumeric(String str) {
        if (isEmpty(str))
            return false;
        for (int i = 0; i < str.length(); i++) {
            // Only ASCII digits count, so signs, spaces, decimal points and other scripts' digits
            // give false; "-1" is not numeric.
            char c = str.charAt(i);
            if (c < '0' || c > '9')
                return false;
        }
        return true;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the calling thread still see the interrupt after
            // the shortened sleep.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 32位小写十六进制的MD5，null按空串处理。
     */
    public static String md5Decode32(String str) {
        if (str == null)
            str = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashing the UTF-8 bytes gives the same result on every device, for example "abc"
            // gives 900150983cd24fb0d6963f7d28e17f72.
            byte[] digest = md.digest(str.getBytes("UTF-8"));
            return bytesToHexString(digest, false);
        } catch (NoSuchAlgorithmException | IOException e) {
            // MD5 和 UTF-8 在所有Android版本上都存在
            throw new IllegalStateException(e);
        }
    }

    /**
     * 字节数组转十六进制字符串（每字节两位，无分隔符）。
     *
     * @param isUpperCase true为大写字母，false为小写字母
     */
    public static String bytesToHexString(byte[] src, boolean isUpperCase) {
        if (src == null)
            return "";
        String digits = isUpperCase ? "0123456789ABCDEF" : "0123456789abcdef";
        StringBuilder sb = new StringBuilder(src.length * 2);
        for (byte b : src) {
            // The high nibble comes first. & 0x0F drops the sign bits that >> copies in for
            // negative bytes, so (byte) 0xA5 gives "a5" in lower case.
            sb.append(digits.charAt((b >> 4) & 0x0F));
            sb.append(digits.charAt(b & 0x0F));
        }
        return sb.toString();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // 设备与界面

    /**
     * 当前运行的版本名（versionName）。
     */
    public static String getVersion(Context context) {
        try {
            String name = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // A null or empty installed versionName, or a package that is not found, falls back to
            // BuildConfig.VERSION_NAME.
            if (!isEmpty(name))
                return name;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "getVersion: " + e.toString());
        }
        return BuildConfig.VERSION_NAME;
    }

    /**
     * 10sp 文字在本机上的像素大小（随系统字体大小设置变化）。
     * 例如 hdpi 屏、标准字体时为 15，字体调大后大于 15。
     */
    public static float getFontSize(Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
                context.getResources().getDisplayMetrics());
    }

    public static int px2dip(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest value: at density 1.5, 100 px is
        // 66.67 + 0.5, which gives 67.
        return (int) (px / density + 0.5f);
    }

    public static void hideInput(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, the decor view's token still names this activity's window for the
        // keyboard request.
        if (view == null)
            view = activity.getWindow().getDecorView();
        hideInput(activity, view);
    }

    public static void hideInput(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 本设备的唯一代码：由 ANDROID_ID 与机型信息计算的32位MD5，每次调用结果相同。
     *
     * @param nType 代码类型，目前只有 0
     */
    public static String getUniqueDeviceID(Context context, int nType) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null)
            androidId = "";
        // The prefix and nType are hashed together with the id, so different nType values give
        // unrelated codes for the same device.
        return md5Decode32("GSE" + nType + androidId + Build.MANUFACTURER + Build.MODEL + Build.BOARD);
    }

    /**
     * 显示只有“确定”按钮的提示框，必须点确定才能关闭。
     */
    public static AlertDialog showAlert(Context context, String msg, DialogInterface.OnClickListener okListener) {
        // show() is called here and the shown dialog is returned, so setAlertDialog can style it
        // straight away.
        return new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("提示")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", okListener)
                .show();
    }

    /**
     * 显示“确定/取消”确认框，确定时回调 okListener。
     */
    public static void showConfig(Context context, String msg, DialogInterface.OnClickListener okListener) {
        // The Cancel button has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_menu_help)
                .setTitle("确认")
                .setMessage(msg)
                .setPositiveButton("确定", okListener)
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 设置已显示的对话框的样式：消息的字号(sp)，按钮的颜色(颜色资源)。
     * 必须在 show() 之后调用，否则对话框的控件还不存在。
     */
    public static void setAlertDialog(Context context, AlertDialog dialog, float textSize, int colorRes) {
        if (dialog == null)
            return;
        int color = ContextCompat.getColor(context, colorRes);

        // android.R.id.message is the message view of the platform AlertDialog layout. The null
        // check covers a dialog without it.
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        if (message != null)
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL};
        for (int which : buttons) {
            Button button = dialog.getButton(which);
            if (button != null)
                button.setTextColor(color);
        }
    }

    public static Bitmap getLocalBitmap(String path) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            // decodeStream returns null for content that is not a decodable image, so callers get
            // null both for a missing file and for bad content.
            return BitmapFactory.decodeStream(fis);
        } catch (IOException e) {
            Log.d(TAG, "getLocalBitmap: " + e.toString());
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // 时间字符串

    /**
     * 解析 "yyyy-MM-dd HH:mm:ss"，失败时返回 null（不抛出）。
     */
    public static Date getDateFromString(String str) {
        if (isEmpty(str))
            return null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DTIME_FORMAT);
            // Strict parsing rejects a month 13 or an hour 25 instead of rolling it over.
            // parse(String) reads only from the start, so extra text after the seconds is ignored.
            // A new formatter per call means none is shared between threads.
            sdf.setLenient(false);
            return sdf.parse(str);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String formatDate(String str, String format) {
        Date date = getDateFromString(str);
        if (date == null)
            return str == null ? "" : str;
        // The output formatter uses the same default time zone as the parser, so the shown clock
        // time matches the input.
        return new SimpleDateFormat(format).format(date);
    }

    /** "yyyy-MM-dd HH:mm:ss" -> "MM-dd HH:mm"，无法解析时原样返回 */
    public static String shortDtime(String str) {
        return formatDate(str, "MM-dd HH:mm");
    }

    /** "yyyy-MM-dd HH:mm:ss" -> "HH:mm"，无法解析时原样返回 */
    public static String shortTime(String str) {
        return formatDate(str, "HH:mm");
    }

    /** "yyyy-MM-dd HH:mm:ss" -> "yyyy-MM-dd"，无法解析时原样返回 */
    public static String shortDate(String str) {
        return formatDate(str, "yyyy-MM-dd");
    }

    /**
     * 上传给服务器的时间，统一为 "yyyy-MM-dd HH:mm:ss"；空串仍为空串，无法解析时原样返回。
     */
    public static String getChgtime(String str) {
        if (isEmpty(str))
            return "";
        return formatDate(str, DTIME_FORMAT);
    }

    /**
     * 按时间先后比较两个时间字符串：a 早于 b 返回负数，相同返回 0，晚于返回正数。
     * 任一方无法解析时按字符串比较（该格式下字符串顺序即时间顺序）。
     */
    public static int getCmpVal(String a, String b) {
        Date da = getDateFromString(a);
        Date db = getDateFromString(b);
        if (da != null && db != null)
            return da.compareTo(db);
        String sa = a == null ? "" : a;
        String sb = b == null ? "" : b;
        // The string fallback is reduced to -1, 0 or 1. A null sorts as the empty string, before
        // any text.
        int cmp = sa.compareTo(sb);
        return cmp < 0 ? -1 : (cmp > 0 ? 1 : 0);
    }

    /**
     * 两个时间之间的小时数，不足一小时按一小时计（向上取整）。
     * 任一时间无法解析，或结束不晚于开始时返回 0。
     */
    public static long getPeriodHours(String start, String end) {
        Date sdate = getDateFromString(start);
        Date edate = getDateFromString(end);
        if (sdate == null || edate == null)
            return 0;
        long diff = edate.getTime() - sdate.getTime();
        if (diff <= 0)
            return 0;
        long hour = 60L * 60 * 1000;
        // Ceiling division: 90 minutes gives (5400000 + 3599999) / 3600000 = 2, exactly 60 minutes
        // gives 1, and one second gives 1.
        return (diff + hour - 1) / hour;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // 组织与机位

    public interface OnLoadFlsListener {
        void onLoadFinished(Context context);
    }

    /**
     * 按机位代码查找机位信息，未知时返回 null。
     */
    public static SiteInfo getFlsiteInfo(String flsite) {
        if (isEmpty(flsite))
            return null;
        // Every access locks the map because loadOrgSites fills it from request callbacks while
        // lookups may be running.
        synchronized (mFlsiteMap) {
            return mFlsiteMap.get(flsite);
        }
    }

    /**
     * 加载所有组织(9A)，再逐个组织加载其机位(9B)，结果存入 GseStatic.mOrgList 和机位表。
     * 无论成功失败，最后都回调 listener.onLoadFinished(context)。
     */
    public static void loadFlsite(final OnLoadFlsListener listener, final Context context) {
        // Clearing first means that lookups made during a load find only the sites loaded so far.
        GseStatic.mOrgList.clear();
        synchronized (mFlsiteMap) {
            mFlsiteMap.clear();
        }

        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_GETALLORG);
        try {
            CommonOkHttpClient.get(params, new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj, Object obj) {
                    List<OrgInfo> orgList = new ArrayList<>();
                    // responseObj is cast to String. jsonToArray fills orgList and reports the
                    // parse result through the ecode.
                    GseException ge = OrgInfo.jsonToArray((String) responseObj, orgList);
                    Log.d(TAG, "loadFlsite 9A: code=" + ge.getEcode() + ", orgs=" + orgList.size());
                    // A non-zero code ends the load with both lists still empty, and the listener
                    // is called all the same.
                    if (ge.getEcode() != 0) {
                        finishLoad(listener, context);
                        return;
                    }
                    GseStatic.mOrgList.addAll(orgList);
                    // Sites are fetched one organisation at a time: each response calls
                    // loadOrgSites for the next index, so the requests of one load do not overlap.
                    loadOrgSites(0, listener, context);
                }

                @Override
                public void onFailure(Object reasonObj, Object obj) {
                    Log.d(TAG, "loadFlsite 9A: request failed");
                    finishLoad(listener, context);
                }
            });
        } catch (RuntimeException e) {
            // 例如服务器地址无效，请求无法建立
            Log.d(TAG, "loadFlsite 9A: " + e.toString());
            finishLoad(listener, context);
        }
    }

    /**
     * 依次加载第 index 个及以后组织的机位，全部完成后回调。某个组织失败时跳过它继续。
     */
    private static void loadOrgSites(final int index, final OnLoadFlsListener listener, final Context context) {
        // Reached after the last organisation. An empty organisation list ends here at once.
        if (index >= GseStatic.mOrgList.size()) {
            finishLoad(listener, context);
            return;
        }
        final OrgInfo org = GseStatic.mOrgList.get(index);

        RequestParams params = new RequestParams();
        params.put("cmd", Cmd.STR_CMD_GETORG_SITE);
        params.put("OrganID", org.strOrganID);
        try {
            CommonOkHttpClient.get(params, new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObj, Object obj) {
                    List<SiteInfo> siteList = new ArrayList<>();
                    GseException ge = SiteInfo.jsonToArray((String) responseObj, siteList);
                    Log.d(TAG, "loadFlsite 9B: organ=" + org.strOrganID + ", code=" + ge.getEcode()
                            + ", sites=" + siteList.size());
                    if (ge.getEcode() == 0) {
                        for (SiteInfo site : siteList) {
                            // A site is indexed only when the organisation has an id, AddSite
                            // accepts the site and the site has a code. A later site with the same
                            // code replaces the earlier one in the map.
                            if (org.strOrganID != null && org.AddSite(site) && !isEmpty(site.strFlightSite)) {
                                synchronized (mFlsiteMap) {
                                    mFlsiteMap.put(site.strFlightSite, site);
                                }
                            }
                        }
                    }
                    // An organisation whose parse fails is skipped, the same as a failed request.
                    loadOrgSites(index + 1, listener, context);
                }

                @Override
                public void onFailure(Object reasonObj, Object obj) {
                    Log.d(TAG, "loadFlsite 9B: organ=" + org.strOrganID + " request failed");
                    loadOrgSites(index + 1, listener, context);
                }
            });
        } catch (RuntimeException e) {
            Log.d(TAG, "loadFlsite 9B: " + e.toString());
            // A request that cannot be built ends the whole load here, so later organisations get
            // no sites.
            finishLoad(listener, context);
        }
    }

    private static void finishLoad(OnLoadFlsListener listener, Context context) {
        if (listener != null)
            listener.onLoadFinished(context);
    }
}
