/*
 * Runs the launch screen: it checks the runtime permissions, runs a one-time BaiduAkUtil start-up
 * check that needs GPS, loads the device verification state and server settings from the
 * "CLIENTSHARED" preferences, and may check for a newer version. Control moves through callbacks
 * in a fixed chain: onPostCreate or the permission result goes to baiDcheck, then deviceAccess,
 * then versionCheck where needed. Every path ends by posting mAnimationRunnable. Its fade-out then
 * opens LoginActivity or VerifyActivity and finishes this screen. Verification, device code and
 * server values are shared with later screens through GseStatic fields.
 */
package com.nortaria.client.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortaria.client.cgo.R;
import com.nortaria.client.util.BaiduAkUtil;
import com.nortaria.client.util.GpsUtil;
import com.nortaria.client.util.GseUtil;
import com.nortaria.client.util.ShowVerUpdateDlg;
import com.nortaria.client.util.VerHelper;

import java.io.File;

public class WelcomeActivity extends AppCompatActivity
{
	private static final int INSTALL_PERMISS_CODE = 1;
	private static final int PERMISSION_REQUEST_CODE = 3;

	private static final String TAG = "GSETAG";
	private Handler handle = new Handler();
	private TextView mTextLoading;
	/**
	 * Set only when the user taps the GPS prompt, so that onResume reruns baiDcheck after
	 * returning from the GPS settings. It is cleared once the check reports back, so later resumes
	 * do nothing.
	 */
	private boolean isResumetoCheck = false;
	private BaiduAkUtil mBaiduAkUtil = null;
	/**
	 * checkPermission needs every entry here granted, and requestPermission asks for all of them
	 * together.
	 */
	private String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE
			, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
			, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
			, Manifest.permission.CAMERA, Manifest.permission.NFC};

	private boolean isConnectWww;
	private ImageView mImgLogo;
	private TextView mTxtName;

	/**
	 * Fades the logo and app name from full to zero opacity over 800 ms (1000 - 200). The
	 * listener's onAnimationEnd then leaves this screen.
	 */
	private Runnable mAnimationRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
			animation.setDuration(1000 - 200);
			mImgLogo.startAnimation(animation);
			mTxtName.startAnimation(animation);

			animation.setAnimationListener(mAnimationListener);
		}
	};

	private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation)
		{
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			if (mImgLogo != null) {
				mImgLogo.clearAnimation();
				mImgLogo.setVisibility(View.INVISIBLE);
			}
			if (mTxtName != null) {
				mTxtName.clearAnimation();
				mTxtName.setVisibility(View.INVISIBLE);
			}

			// sysdevice_status is the value deviceAccess loaded, so a device that is not yet
			// verified goes to VerifyActivity.
			if (GseStatic.sysdevice_status == GseStatic.VERIFY_STATUS_PASS)
				startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
			else
				startActivity(new Intent(WelcomeActivity.this, VerifyActivity.class));

			WelcomeActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		super.onCreate(savedInstanceState);

		//通过isTaskRoot()方法的返回值，判断该Activity是否是任务栈的根
		if (!isTaskRoot()) { //如果当前Activity不是任务栈的根
			// Calling finish inside onCreate makes the system go straight to onDestroy.
			// onPostCreate and onResume never run, so the views left unset here are never touched.
			finish();
			return;
		}

		setContentView(R.layout.activity_welcome);
		GseStatic.systemstatus = GseStatic.SYSSTATUS_INVALID;

		mTextLoading = (TextView) findViewById(R.id.TEXT_WELCOME_LOADING);
		mTextLoading.setText("");

		mImgLogo = (ImageView) findViewById(R.id.IMG_WELCOME_LOGO);
		mTxtName = (TextView) findViewById(R.id.TEXT_WELCOME_APPNAME);

		SharedPreferences settings = getSharedPreferences("CLIENTSHARED", MODE_PRIVATE);
		isConnectWww = settings.getBoolean("PARAM_CONNECT_WWW", true);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		Log.d(TAG, "onCreate: packageName=" + this.getPackageName());

		float fontScale = GseUtil.getFontSize(WelcomeActivity.this);
		// Both conditions must hold: a 600 px wide screen with font size 16 is low resolution,
		// while 720 px or size 15 is not.
		if (dm.widthPixels <= 640 && fontScale > 15)
			GseStatic.isLowResolution = true;
		else
			GseStatic.isLowResolution = false;

		// Removes an apk under the app's external files directory whose name carries the version
		// now running, for example "gseclient-cgo-2.1.apk" when getVersion returns 2.1.
		String mbapkfile = getExternalFilesDir("/") + "/gseclient-cgo-" + GseUtil.getVersion(this) + ".apk";
		File mapkfile = new File(mbapkfile);
		if (mapkfile.exists())
			mapkfile.delete();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// The start-up chain begins here only when all permissions are already held; otherwise it
		// resumes from onRequestPermissionsResult.
		if (checkPermission()) {
			baiDcheck();
		} else {
			requestPermission();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (isResumetoCheck)
			baiDcheck();
	}

	/**
	 * Runs the BaiduAkUtil check until it succeeds once, then skips it on later launches. Success
	 * and failure both lead on to deviceAccess, failure only after the user dismisses an alert.
	 */
	protected void baiDcheck()
	{
		SharedPreferences sharedPref = getSharedPreferences("CLIENTSHARED", MODE_PRIVATE);
		if (sharedPref.getInt("PARAM_BAIDU_AK_VALIDATION", 0) == 1) {
			deviceAccess();
		} else {
			mTextLoading.setText("设备运行初始化..");
			// Without GPS the check is not started; the alert sends the user to the GPS settings
			// and onResume retries.
			if (!GpsUtil.isOpen(this)) {
				AlertDialog alert = GseUtil.showAlert(WelcomeActivity.this, "请开启设备GPS，并保证网络畅通",
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								isResumetoCheck = true;
								GpsUtil.openGPS(WelcomeActivity.this);
							}
						});
				GseUtil.setAlertDialog(WelcomeActivity.this, alert, 14, R.color.colorError);
			} else {
				// Kept in a field so that a retry from onResume reuses the same instance.
				if (mBaiduAkUtil == null)
					mBaiduAkUtil = new BaiduAkUtil(this);

				mBaiduAkUtil.start(new BaiduAkUtil.OnBdakListener()
				{
					@Override
					public void onBdak(int status)
					{
						// Status 0 is the only success value. Saving the flag with commit makes
						// the next launch go straight to deviceAccess.
						if (status == 0) {
							mTextLoading.setText("设备运行初始化成功");
							isResumetoCheck = false;

							SharedPreferences sharedPref = getSharedPreferences("CLIENTSHARED", MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPref.edit();
							editor.putInt("PARAM_BAIDU_AK_VALIDATION", 1);
							editor.commit();

							deviceAccess();
						} else {
							mTextLoading.setText("设备运行初始化失败");
							isResumetoCheck = false;

							AlertDialog alert = GseUtil.showAlert(WelcomeActivity.this,
									"设备运行初始化失败，可能影响设备定位及网络签到功能",
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											deviceAccess();
										}
									});
							GseUtil.setAlertDialog(WelcomeActivity.this, alert, 14, R.color.colorError);
						}
					}
				}, 3);
			}
		}
	}

	/**
	 * Loads the verification status, device code, server address and port into GseStatic. It then
	 * picks between leaving at once and first checking the version.
	 */
	protected void deviceAccess()
	{
		SharedPreferences sharedPref = getSharedPreferences("CLIENTSHARED", MODE_PRIVATE);

		GseStatic.sysdevice_status = sharedPref.getInt("PARAM_DEVICE_VERIFY_STATUS", 0);
		GseStatic.sysdevice_code = sharedPref.getString("PARAM_DEVICE_VERIFY_CODE", "");
		// The device code is generated only when none is stored, and is saved so that later
		// launches reuse the same value.
		if (GseUtil.isEmpty(GseStatic.sysdevice_code)) {
			GseStatic.sysdevice_code = GseUtil.getUniqueDeviceID(this, 0);

			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("PARAM_DEVICE_VERIFY_CODE", GseStatic.sysdevice_code);
			editor.commit();
		}

		GseStatic.serveraddress = sharedPref.getString("PARAM_LOGIN_SERVERADDR", "");
		// Port 8008 is used when no port has been saved.
		GseStatic.SERVERPORT = sharedPref.getInt("PARAM_LOGIN_SERVERPORT2", 8008);

		// The version check runs only for a verified device with a server address; otherwise the
		// fade starts after 500 ms.
		if (GseStatic.sysdevice_status != GseStatic.VERIFY_STATUS_PASS || GseUtil.isEmpty(GseStatic.serveraddress)) {
			handle.postDelayed(mAnimationRunnable, 500);
		} else {
			versionCheck();
		}
	}

	protected void versionCheck()
	{
		mTextLoading.setText("正在获取版本信息..");

		// Both results are recorded in MainActivity.mVerBean, null meaning no update, for later
		// screens to read.
		VerHelper.version(this, new VerHelper.OnVerResult()
		{
			@Override
			public void onNoUpdateAvailable()
			{
				MainActivity.mVerBean = null;
				handle.postDelayed(mAnimationRunnable, 500);
			}

			@Override
			public void onUpdateAvailable(VerHelper.VerBean verbean)
			{
				Log.d(TAG, "[WelcomeActivity] onUpdateAvailable...");

				MainActivity.mVerBean = verbean;
				// From API 26 on, installing an apk needs the per-app install permission. Without
				// it the settings screen is opened and the answer arrives in onActivityResult.
				if (Build.VERSION.SDK_INT >= 26) {
					if (hasInstallPermission()) {
						showUpgrade();
					} else {
						Uri packageUri = Uri.parse("package:" + getPackageName());
						Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
						startActivityForResult(intent, INSTALL_PERMISS_CODE);
					}
				} else {
					showUpgrade();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

		if (requestCode == INSTALL_PERMISS_CODE) {
			// The settings screen answers RESULT_CANCELED whether or not the permission was given,
			// so the permission itself is checked; without it the settings screen opens again.
			if (hasInstallPermission()) {
				showUpgrade();
			} else {
				Uri packageURI = Uri.parse("package:" + getPackageName());
				Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
				startActivityForResult(intent, INSTALL_PERMISS_CODE);
			}
		}
	}

	/**
	 * Shows the update dialog for the stored bean. Only closing that dialog moves on to the fade,
	 * so the screen waits while the dialog is open.
	 */
	protected void showUpgrade()
	{
		if (MainActivity.mVerBean == null)
			return;

		mTextLoading.setText("请更新版本");
		ShowVerUpdateDlg mShowVerUpdate = ShowVerUpdateDlg.instance();
		mShowVerUpdate.show(this, MainActivity.mVerBean);
		mShowVerUpdate.setmOnDismissListener(new ShowVerUpdateDlg.OnDismissListener()
		{
			@Override
			public void onClickClose()
			{
				handle.postDelayed(mAnimationRunnable, 10);
			}
		});
	}

	@Override
	public void finish()
	{
		// Runs for every finish call here, including the early exit in onCreate and the cancel
		// paths of the permission dialog.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		super.finish();
	}

	/**
	 * Stops at the first permission not granted, so one refusal makes the whole check false.
	 */
	private boolean checkPermission()
	{
		for (int i = 0; i < permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	private void requestPermission()
	{
		ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode
			, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == PERMISSION_REQUEST_CODE) {
			if (checkPermission()) {
				baiDcheck();
			} else {
				// Some permission is still missing, so the user is asked again instead of moving
				// on.
				showRequestAlert();
			}
		}
	}

	/**
	 * Gives the user the choice to retry the whole permission request or quit. Cancelling the
	 * dialog also closes the activity, so the app never goes on with permissions missing.
	 */
	protected void showRequestAlert()
	{
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_menu_help)
				.setTitle("权限")
				.setMessage("请允许相关权限申请")
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						requestPermission();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						WelcomeActivity.this.finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						WelcomeActivity.this.finish();
					}
				})
				.show();
	}

	/**
	 * canRequestPackageInstalls exists only from API 26. Callers reach this method only on that
	 * path: the SDK check in versionCheck, or the settings request it starts.
	 */
	@SuppressLint("NewApi")
	protected boolean hasInstallPermission()
	{
		return getPackageManager().canRequestPackageInstalls();
	}
}
