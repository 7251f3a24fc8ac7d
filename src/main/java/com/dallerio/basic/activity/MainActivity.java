/*
 * Home screen with two entries: the click handler opens BindPidActivity for the bind entry and
 * CommonPatientAddActivity for anything else.
 */
package com.dallerio.basic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.linheUserPhone.R;
import com.dallerio.commonpatient.activity.CommonPatientAddActivity;

/**
 * 首页
 */
public class MainActivity extends ActivitySupport implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		initTitleBar(getString(R.string.app_name));
		findViewById(R.id.bind_pid_entry).setOnClickListener(this);
		findViewById(R.id.common_patient_add_entry).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the two entry views are registered, so the else branch is reached only by
		// common_patient_add_entry.
		startActivity(new Intent(this, v.getId() == R.id.bind_pid_entry ? BindPidActivity.class
				: CommonPatientAddActivity.class));
	}
}
