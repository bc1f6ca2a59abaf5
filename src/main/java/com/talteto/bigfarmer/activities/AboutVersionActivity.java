/*
 * Shows the installed version and, when asked, offers an update based on flags cached through
 * SpfUtil. checkVersion reads the IsUpdate, Mandatory and downLink values. It opens a
 * single-button dialog that cannot be dismissed for a mandatory update, or a two-choice dialog for
 * an optional one. Confirming either dialog calls downLoadNewVersion: it clears the bigFarmer
 * folder under the app files directory and downloads the package to a fixed file name there while
 * a loading dialog is shown. On HTTP 200 it calls installAPK, which hands the file to the system
 * installer. All three dialogs are created in setView, so setView must run before setListener
 * attaches their handlers.
 */
package com.talteto.bigfarmer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talteto.bigfarmer.R;
import com.talteto.bigfarmer.utils.ExceptionUtil;
import com.talteto.bigfarmer.utils.HttpUtil;
import com.talteto.bigfarmer.utils.SDCardUtils;
import com.talteto.bigfarmer.utils.SpfUtil;
import com.talteto.bigfarmer.utils.ToastUtil;
import com.talteto.bigfarmer.utils.VersionUtil;
import com.talteto.bigfarmer.viewcomponent.BaseDialog;
import com.talteto.bigfarmer.viewcomponent.LoadingDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionDialog;
import com.talteto.bigfarmer.viewcomponent.SelectionSingleDialog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**关於版本*/
public class AboutVersionActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageButton ibBack;
	private ImageButton ivMine;
	private TextView tvVersion;
	private Button btnCheckVersion;
	private TextView tvTitle;
	private SelectionDialog dialog;
	private LoadingDialog loadingDialog;
	private SelectionSingleDialog dialoSingleDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_version);
		setView();
		setListener();
	}

	private void setListener() {
		ibBack.setOnClickListener(this);
		btnCheckVersion.setOnClickListener(this);
		// 选择对话框的点击确定事件
		dialog.setOnConfirmListener(new BaseDialog.OnConfirmListener() {
			@Override
			public void onConfirm(String result) {
				downLoadNewVersion();
			}
		});
		// 单按钮对话框拦截搜索键
		dialoSingleDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Only KEYCODE_SEARCH is consumed; back is already ignored because
				// setCancelable(false) is set in setView.
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
		// 单按钮对话框 点击确定去下载
		dialoSingleDialog.setmOnConfirmListener(new BaseDialog.OnConfirmListener() {
			@Override
			public void onConfirm(String result) {
				downLoadNewVersion();
			}
		});
	}

	private void setView() {
		ibBack = (ImageButton) findViewById(R.id.top_bar_back);
		ivMine = (ImageButton) findViewById(R.id.top_bar_mine);
		btnCheckVersion = (Button) findViewById(R.id.btn_checkVersion);
		tvVersion = (TextView) findViewById(R.id.tv_version);
		tvTitle = (TextView) findViewById(R.id.top_bar_title);
		tvTitle.setText("关于版本");
		ivMine.setVisibility(View.GONE);

		// For a version name of 1.2.0 the label reads V1.2.0版本.
		tvVersion.setText("V" + VersionUtil.getVersionName(getBaseContext())
				+ "版本");
		dialog = new SelectionDialog(AboutVersionActivity.this, "提示",
				"是否下载新的版本？", "立即下载", "暂不下载");
		loadingDialog = new LoadingDialog(AboutVersionActivity.this, "正在下载，请稍后...");
		dialoSingleDialog = new SelectionSingleDialog(AboutVersionActivity.this,
				"发现新版本，是否更新", "确定");
		// Together these stop the back key and outside taps from dismissing the mandatory-update
		// dialog, so confirming is the only way out.
		dialoSingleDialog.setCancelable(false);
		dialoSingleDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_bar_back:
			finish();
			break;
		case R.id.btn_checkVersion:
			checkVersion();
			break;
		default:
			break;
		}

	}

	private void checkVersion() {
		try {
			String isUpdate = (String) SpfUtil.getValue(getBaseContext(),
					"IsUpdate", "false");
			String Mandatory = (String) SpfUtil.getValue(getBaseContext(),
					"Mandatory", "false");
			String downLink = (String) SpfUtil.getValue(getBaseContext(),
					"downLink", "");
			// An empty download link means there is nothing to fetch, so the no-update toast is
			// shown before the flags are checked.
			if (TextUtils.isEmpty(downLink)) {
				ToastUtil.show(AboutVersionActivity.this, "暂无新版本");
				return;
			}
			// An empty stored flag ends the check silently, with no toast.
			if (TextUtils.isEmpty(isUpdate)||TextUtils.isEmpty(Mandatory)) {
				return;
			}
			// Mandatory takes priority: when it is "true", the single-button dialog is shown
			// whatever IsUpdate holds. The two-choice dialog appears only when Mandatory is not
			// "true" and IsUpdate is "true"; anything else reports no new version. The comparison
			// is case-sensitive, so "True" counts as not true.
			if (Mandatory.equals("true")) {
				dialoSingleDialog.show();
			} else if (isUpdate.equals("true")) {
				dialog.show();
			} else {
				ToastUtil.show(AboutVersionActivity.this, "暂无新版本");
			}
		} catch (Exception e) {
			ExceptionUtil.handleException(getBaseContext(), e);
		}
	}

	/**
	 * 下载新版本 并安装
	 */
	public void downLoadNewVersion() {
		// 删除安装包（安装包放在应用自己的目录里，别的应用改不了）
		File ff = getFilesDir();
		// Removes any previous download so the new file is written into an empty folder.
		File filef = new File(ff.getAbsoluteFile() + "/bigFarmer");
		if (filef.exists()) {
			SDCardUtils.delete(filef);
		}

		String url = (String) SpfUtil.getValue(getBaseContext(), "downLink", "");
		File f = getFilesDir();
		File file = new File(f.getAbsoluteFile() + "/bigFarmer");
		// The folder was just deleted, so it is recreated here; mkdir creates only this last
		// level, which works because getFilesDir returns an existing directory.
		if (!file.exists()) {
			file.mkdir();
		}
		File f2 = new File(file, "jeno.apk");

		String path = f2.getAbsolutePath();
		HttpUtil.DownLoad(url, path, new RequestCallBack<File>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<File> response) {
				// Only status 200 closes the loading dialog and starts the installation.
				if (response.statusCode == 200) {
					loadingDialog.cancel();
					installAPK();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// A failed download closes the loading dialog and shows a toast; no installation
				// is attempted.
				ToastUtil.show(getBaseContext(), "下载失败");
				loadingDialog.cancel();
			}

			@Override
			public void onStart() {
				try {
					loadingDialog.show();
				} catch (Exception e) {
					ExceptionUtil.handleException(getBaseContext(), e);
					loadingDialog.cancel();
				}

				super.onStart();
			}
		});
	}

	// 安装应用的隐式Intent
	protected void installAPK() {
		File f = getFilesDir();
		// Rebuilds the same folder and file name that downLoadNewVersion writes to, so the two
		// methods must stay in agreement.
		File file = new File(f.getAbsoluteFile() + "/bigFarmer", "jeno.apk");

		String stringPath = file.getAbsolutePath();
		// If the file is missing, nothing happens.
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The content URI authority is the package name plus .fileprovider, which must match
			// the app's declared FileProvider. The read grant below lets the installer open the
			// file in private storage.
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
		}
	}
}
