/*
 * Shows the operator's personal page: name, work ID, on- or off-duty status and app version, plus
 * rows that open the about, settings and password screens, check for an update, log out or exit.
 * The view is inflated once and cached in mFragmentView, and later onCreateView calls detach it
 * from its old parent and return it. Duty status is refreshed each time the host calls
 * setResume(true). The version label is accent-coloured while MainActivity.mVerBean holds a
 * pending update. Logout and exit both ask for confirmation first, then call MainActivity.logout
 * with false or true.
 */
package com.nortaria.client.comm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaria.client.cgo.R;
import com.nortaria.client.main.AboutActivity;
import com.nortaria.client.main.GseStatic;
import com.nortaria.client.main.MainActivity;
import com.nortaria.client.main.MainFragment;
import com.nortaria.client.main.PasswordActivity;
import com.nortaria.client.main.SettingsActivity;
import com.nortaria.client.util.GseUtil;
import com.nortaria.client.util.ShowVerUpdateDlg;
import com.nortaria.client.util.VerHelper;

public class MainPersFragment extends MainFragment implements View.OnClickListener {
	private final static String TAG = "GSETAG";
	private TextView mTxtUserName,mTxtWorkID,mTxtWorkStatus,mTextVersion;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating only on the first call keeps the same view, with its click listeners and text
		// fields, for later calls, so every member field below is set only on this path.
		if (mFragmentView == null) {
			mFragmentView = inflater.inflate(R.layout.fragment_main_pers, container, false);
			mFragmentView.findViewById(R.id.LAYOUT_USERPAGE_SYS_ABOUT).setOnClickListener(this);
			mFragmentView.findViewById(R.id.LAYOUT_USERPAGE_SYS_CONFIG).setOnClickListener(this);
			mFragmentView.findViewById(R.id.LAYOUT_USERPAGE_SYS_PASSWORD).setOnClickListener(this);
			mFragmentView.findViewById(R.id.LAYOUT_USERPAGE_VERSION).setOnClickListener(this);
			mFragmentView.findViewById(R.id.LAYOUT_USERPAGE_LOLGOUT).setOnClickListener(this);
			mFragmentView.findViewById(R.id.LAYOUT_USERPAGE_EXIT).setOnClickListener(this);

			mTxtUserName = (TextView) mFragmentView.findViewById(R.id.TEXT_USERNAME);
			mTxtWorkID = (TextView) mFragmentView.findViewById(R.id.TEXT_WORKID);
			mTxtWorkStatus = (TextView) mFragmentView.findViewById(R.id.TEXT_WORKSTATUS);
			mTxtUserName.setText(GseStatic.operatorname);
			mTxtWorkID.setText(GseStatic.operatorno);
			// setWorkStatus does nothing while mContext is null, so the status label can stay
			// blank here until setResume(true) calls it again.
			setWorkStatus();

			mTextVersion = (TextView) mFragmentView.findViewById(R.id.TEXT_USERPAGE_VERSION);
			mTextVersion.setText("版本："+ GseUtil.getVersion(getActivity()));
			// The label starts grey. onMainFragmentSelected and the version-check callbacks turn
			// it to the accent colour once an update is known.
			mTextVersion.setTextColor(getResources().getColor(R.color.colorTextGray));
		} else {
			// 缓存的mFragmentView需要判断是否已经被移除，否则由于其子View已经有了parent，会引发异常
			ViewGroup parent = (ViewGroup)mFragmentView.getParent();
			if (parent != null) {
				parent.removeView(mFragmentView);
			}
		}
		return mFragmentView;
	}
	/**
	 * Maps GseStatic.onduty to a label: 0 shows 下班 in the off-duty colour, and any other value
	 * shows 上班 in the on-duty colour. mTxtWorkStatus must already exist, and it is assigned only
	 * in the first onCreateView.
	 */
	public void setWorkStatus(){
		if(mContext==null)
			return;
		if(GseStatic.onduty==0) {
			int color = mContext.getResources().getColor(R.color.colorTextWorkOff);
			mTxtWorkStatus.setText("下班");
			mTxtWorkStatus.setTextColor(color);
		} else {
			int color = mContext.getResources().getColor(R.color.colorTextWorkOn);
			mTxtWorkStatus.setText("上班");
			mTxtWorkStatus.setTextColor(color);
		}
	}
	@Override
	public void onMainFragmentSelected(boolean bSelected){
		super.onMainFragmentSelected(bSelected);
		if(bSelected){
			((MainActivity) mContext).setSysTitle(getResources().getString(R.string.sys_fragment_title_pers));
			((MainActivity) mContext).showSysBtnRight(false);
			// mVerBean is static on MainActivity, so an update found by any screen also colours
			// this label when the page is selected.
			if(MainActivity.mVerBean==null)
				mTextVersion.setTextColor(getResources().getColor(R.color.colorTextGray));
			else
				mTextVersion.setTextColor(getResources().getColor(R.color.colorAccent));
		}
	}

	@Override
	public void setResume(boolean bResume) {
		super.setResume(bResume);
		// Only a resume refreshes the duty status. A pause leaves the label unchanged.
		if(bResume){
			setWorkStatus();
		}
	}

	@Override
	public void onClick(View view){
		if(view.getId() == R.id.LAYOUT_USERPAGE_SYS_ABOUT) {
			Intent intent = new Intent(getActivity(), AboutActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
		} else if(view.getId() == R.id.LAYOUT_USERPAGE_SYS_CONFIG) {
			Intent intent = new Intent(getActivity(), SettingsActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
		} else if(view.getId() == R.id.LAYOUT_USERPAGE_SYS_PASSWORD) {
			Intent intent = new Intent(getActivity(), PasswordActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);

		} else if(view.getId() == R.id.LAYOUT_USERPAGE_VERSION){
			// With no cached update, a version check runs first. Its callbacks clear or cache
			// mVerBean, recolour the label, and either show a toast or open the update dialog.
			// With an update already cached, the dialog opens at once.
			if(MainActivity.mVerBean==null){
				VerHelper.version(mContext,new VerHelper.OnVerResult(){
					@Override
					public void onNoUpdateAvailable() {
						MainActivity.mVerBean = null;
						mTextVersion.setTextColor(getResources().getColor(R.color.colorTextGray));
						Toast.makeText(mContext, "已经是最新版本", Toast.LENGTH_SHORT).show();
					}
					@Override
					public void onUpdateAvailable(VerHelper.VerBean verBean) {
						MainActivity.mVerBean = verBean;
						mTextVersion.setTextColor(getResources().getColor(R.color.colorAccent));
						ShowVerUpdateDlg.instance().show((Activity) MainPersFragment.this.mContext, MainActivity.mVerBean);
					}
				});
			}else{
				ShowVerUpdateDlg.instance().show((Activity) mContext, MainActivity.mVerBean);
			}
		} else if(view.getId() == R.id.LAYOUT_USERPAGE_LOLGOUT){
			// The positive button calls logout(false). The exit branch below is the same except
			// that it passes true.
			new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_menu_help)
					.setTitle("提示").setMessage("确定要退出登录吗")
					.setPositiveButton("确定",new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							((MainActivity) mContext).logout(false);
						}
					})
					.setNegativeButton("取消", null)
					.show();
		} else if(view.getId() == R.id.LAYOUT_USERPAGE_EXIT){
			new AlertDialog.Builder(mContext).setIcon(android.R.drawable.ic_menu_help)
							.setTitle("提示").setMessage("确定要退出程序吗")
							.setPositiveButton("确定",new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which) {
									((MainActivity) mContext).logout(true);
								}
							})
							.setNegativeButton("取消", null)
							.show();
		}
	}
}
