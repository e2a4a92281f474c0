/*
 * Makes a Uri for a local file. On Android N (API 24) and later it goes through FileProvider; on
 * older versions it is a plain file Uri.
 */
package com.nortaria.client.fngxng;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 适配 android N 以上版本
 */
public class FileUtils {

    /* 在程序中获取文件的 Uri 方式 */
        public static Uri getUri(Context context, String authorites , File file )
        {
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // authorites must match a FileProvider declared in the manifest, and the file must
                // lie under one of its configured paths; otherwise getUriForFile throws.
                fileUri = FileProvider.getUriForFile(context, authorites, file);
            } else {
                fileUri = Uri.fromFile(file);
            }
            return fileUri;
        }

}
