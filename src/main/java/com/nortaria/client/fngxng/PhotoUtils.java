/*
 * Camera capture and image helpers. takePicture asks a camera app to write a photo to a given Uri.
 * getBitmapFormUri reads that photo back in two passes: the first reads only the bounds to choose
 * a subsample factor, and the second decodes the scaled pixels, rotates them by the EXIF
 * orientation from readPictureDegree and re-encodes them through compressImage. drawDate2Bitmap
 * stamps the current time and three text fields from the shared static param onto a copy, so param
 * must be filled before it is called. The Base64 and file helpers convert between bitmaps, JPEG
 * bytes on disk and Base64 text, and several of them print exceptions instead of throwing.
 */
package com.nortaria.client.fngxng;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoUtils {
	private static final String TAG = "GSETAG";
	
	/**
	 * Shared, mutable text for drawDate2Bitmap. Its three string fields are measured and drawn
	 * directly, so each must be set to a non-null string before a stamp is drawn; a null field
	 * throws on length().
	 */
	public static PhotoParam param = new PhotoParam(); 
	
	public static void initPhotoError(){
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
	}
	
	/**
	 * 拍照
	 * @param imageUri 照片存放地址  
	 */
	public static void takePicture(Activity activity, Uri imageUri,int requestCode){
		Intent takePhotoIntent = new Intent();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Lets the camera app that handles the intent read the target Uri; the flag is only
			// added on API 14 and later.
			takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		takePhotoIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full-size image to imageUri instead of returning a thumbnail, and
		// the outcome comes back to the activity's onActivityResult under requestCode.
		takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		activity.startActivityForResult(takePhotoIntent, requestCode);
	}
	
   /**
    * Returns null when the first pass cannot read dimensions; otherwise it returns the subsampled,
    * EXIF-rotated, JPEG-re-encoded bitmap. The uri is opened twice because the bounds pass
    * consumes the first stream.
    */
   public static Bitmap getBitmapFormUri(Context ac, Uri uri) throws FileNotFoundException, IOException {
        InputStream input = ac.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled in this pass, and no pixel memory is allocated.
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional 
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        // BitmapFactory reports -1 when the stream could not be decoded as an image.
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;
        float hh = 1080f;//这里设置高度为1080f 
        float ww = 720f;//这里设置宽度为720f
        boolean isCompareWidth = false;//缩放以宽或者高为标准，默认以高为标准
        // Landscape images wider than 720 are scaled by width, and portrait images by height
        // against 1080. A square image, or a landscape one no wider than 720, keeps be = 1.
        if(originalWidth>originalHeight && originalWidth > ww){
        	isCompareWidth = true;
        }
        //缩放比，由于是固定比例缩放，只用高或者宽其中的一个数据进行计算即可
        int be = 1;//be=1表示不缩放
        if (isCompareWidth) {//如果宽度大的话根据宽度固定大小缩放
            // The cast truncates, so a 1400-wide image gives 1400/720 = 1.94, which becomes 1, and
            // is decoded at full size.
            be = (int) (originalWidth / ww);
        } else if (originalWidth < originalHeight) {//如果高度高的话根据高度固定大小缩放
            be = (int) (originalHeight / hh);
        }
        // be is 0 when the long side is below the target; for example, 600x900 gives 900/1080,
        // which truncates to 0, and that is raised to 1.
        if (be <= 0)
            be = 1;
        // For a positive be, be % 2 is 0 or 1, so an odd factor above 1 is raised to the next even
        // one; 1 stays, so an image needing no scaling is decoded whole. For example, 4000x3000
        // gives 4000/720 = 5, which becomes 6, and 3000x4000 gives 4000/1080 = 3, which becomes 4.
        if (be > 1 && (be % 2) != 0) {
            be += (be % 2);
        }
        // 比例压缩
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = be;//设置缩放比例
        bitmapOptions.inDither = true;//optional 
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        input = ac.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        // Orientation is read from the file at uri.getPath(). If that path cannot be opened,
        // readPictureDegree returns 0 and the image is left unrotated.
        bitmap = rotateToDegrees(bitmap, readPictureDegree(uri.getPath()));
        return compressImage(bitmap);//再进行质量压缩
    }
   
   /**
    * Returns a new mutable copy with one line of text 10 px above the bottom edge. The time is
    * right-aligned, and the title, plane number and flight site run left to right from x=4 with 10
    * px gaps, each x offset taken from the measured width of the text before it.
    */
   public static Bitmap drawDate2Bitmap(Bitmap bitmap) {
       // 获取日期
       SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
       String date = formatter.format(new Date());
       // 初始化 canvas
       Bitmap.Config bitmapConfig = bitmap.getConfig();
       // source 的 config 可能为 null
       if (bitmapConfig == null) {
           bitmapConfig = Bitmap.Config.ARGB_8888;
       }
       // A Canvas can only draw into a mutable bitmap, so a mutable copy is made and the caller's
       // bitmap is left as it was.
       bitmap = bitmap.copy(bitmapConfig, true);
       Canvas canvas = new Canvas(bitmap);
       // 初始化画笔
       Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
       paint.setColor(Color.RED);
       // The size is in pixels, so the stamp takes up a smaller share of a larger bitmap.
       paint.setTextSize(18);
       // 绘制文本
       
       Rect date_rect = new Rect();
       paint.getTextBounds(date, 0, date.length(), date_rect);
       // The date's right edge ends 10 px from the right border; for example, on a 720-wide bitmap
       // a 150 px wide date starts at x = 560.
       canvas.drawText(date, bitmap.getWidth() - date_rect.width() - 10, bitmap.getHeight() - 10, paint);
       
       Rect IT_rect = new Rect();
       paint.getTextBounds(param.mStrImageTitle, 0, param.mStrImageTitle.length(), IT_rect);
       canvas.drawText(param.mStrImageTitle, 4, bitmap.getHeight() - 10, paint);
       
       Rect PlaneNo_rect = new Rect();
       paint.getTextBounds(param.mstrPlaneNo, 0, param.mstrPlaneNo.length(), PlaneNo_rect);
       // For example, a 60 px wide title puts the plane number at 4 + 60 + 10 = 74.
       canvas.drawText(param.mstrPlaneNo, 4+IT_rect.width()+10, bitmap.getHeight() - 10, paint);
       
       Rect FlightSite_rect = new Rect();
       paint.getTextBounds(param.mstrFlightSite, 0, param.mstrFlightSite.length(), FlightSite_rect);
       canvas.drawText(param.mstrFlightSite, 4+IT_rect.width()+10+PlaneNo_rect.width()+10, bitmap.getHeight() - 10, paint);
       // 保存所有元素
       canvas.save();
       return bitmap;
   }
   
   /**
    * Bitmap --> 压缩后 --> Bitmap
    */
    public static Bitmap compressImage(Bitmap bitmap) {
        ByteArrayOutputStream baos = null;
        ByteArrayInputStream isBm = null;
        Bitmap res = null;
        try {
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            isBm = new ByteArrayInputStream(baos.toByteArray());
            res = BitmapFactory.decodeStream(isBm, null, null);
            isBm.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                baos.close();
                isBm.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return  res;
    }
	    
    /**
     * Bitmap --> 压缩、编码 --> String
     *
     * @param bitmap	原图
     * @param format	图片压缩的格式
     * @return			string（BASE64编码）
     */
    public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format)
    {
        String result = "";
        ByteArrayOutputStream baos = null;
        try
        {
            if (bitmap != null)
            {
                baos = new ByteArrayOutputStream();
                bitmap.compress(format, 100, baos);
                baos.flush();
                // toByteArray still works after close, because closing a ByteArrayOutputStream has
                // no effect.
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The first log carries the full Base64 text. The second reports the compressed byte count
        // in whole KiB, or 0 when no bitmap was given.
        Log.d("it520","result="+result);
        Log.d("it520","size="+(baos == null ? 0 : baos.toByteArray().length / 1024));
        return result;
    }
    
    /**
     * 文件(JPG/JPEG) --> Base64
     */
    public static String fileToBase64(String fileName )
    {
    	byte[] by=null;
    	try {
			// FileNotFoundException is an IOException, so a missing file lands in the catch below.
			InputStream in = new FileInputStream(fileName);
			by = new byte[in.available()];
			in.read(by);
			in.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			return "";     // the caller takes "" for no file
		}
        return Base64.encodeToString(by, Base64.DEFAULT);
    }
    
    /**
     * Base64 --> Bitmap
     */
    public static Bitmap base64ToBitmap(String base64Data)
    {
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
	
	public static void saveBitmapFile(Bitmap bitmap){
		try {
			// The name is the wall-clock time in milliseconds, so later sessions do not reuse it.
			// All errors are only printed.
			File file= new File(android.os.Environment.getExternalStorageDirectory().getPath() + "/" +
					System.currentTimeMillis() + ".jpg");			
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * With a 90 or 270 degree matrix the returned bitmap has its width and height swapped;
	 * filter=true smooths the resampled pixels.
	 */
	public static Bitmap rotateToDegrees(Bitmap tmpBitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.reset();
		matrix.setRotate(degrees);
		return Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(),
				tmpBitmap.getHeight(), matrix, true);
	}
	
	/**
	 * Only the three plain rotation tags map to a clockwise degree. Mirrored orientations, a
	 * missing tag and an unreadable file all give 0.
	 */
	public static int readPictureDegree(String path) {
		int degree  = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
   
}
