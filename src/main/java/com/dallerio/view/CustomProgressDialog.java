/*
 * Title-less dialog built from custom_progress_dialog, with a message line that setMessage fills.
 */
package com.dallerio.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.linheUserPhone.R;

/**
 * 加载框：转圈和一行提示
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		// This call must come before setContentView, which locks the window features.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_progress_dialog);
		// Outside touches are ignored, but the back key can still cancel the dialog.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Only works on a dialog from createDialog; the bare constructor sets no content, so
	 * loading_message would not be found.
	 */
	public void setMessage(String message) {
		((TextView) findViewById(R.id.loading_message)).setText(message);
	}
}
