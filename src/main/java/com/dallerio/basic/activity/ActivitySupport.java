/*
 * Base screen class that gives every subclass three things: one lazily built loading dialog, a
 * reader for named SharedPreferences, and a title bar whose back arrow finishes the screen.
 * Subclasses must call setContentView with a layout holding the title and backImg views before
 * initTitleBar, as every onCreate shown does.
 */
package com.dallerio.basic.activity;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.linheUserPhone.R;
import com.dallerio.view.CustomProgressDialog;

/**
 * 各页面的基类：加载框、租户配置
 */
public class ActivitySupport extends Activity {

	protected CustomProgressDialog progressDialog;

	public void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(this);
			progressDialog.setMessage("正在加载中...");
		}
		progressDialog.show();
	}

	/**
	 * Nulling after dismiss makes the next startProgressDialog build a fresh dialog; a second
	 * start without a stop reuses and reshows the same one.
	 */
	public void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * 读取配置项，没有时为空串
	 */
	public String getConfig(String key, String prefsName) {
		return getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * 标题栏（title_bar）：标题文字，返回键关闭页面
	 */
	protected void initTitleBar(String text) {
		((TextView) findViewById(R.id.title)).setText(text);
		findViewById(R.id.backImg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
