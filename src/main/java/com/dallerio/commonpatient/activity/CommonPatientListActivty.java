/*
 * Lists the signed-in user's saved patients as soon as the screen is created. The userId stored in
 * the userInfo preferences is posted as phone_user_id to getCommonPatients, and each returned
 * entry becomes one row of name, four spaces and binding_pid.
 */
package com.dallerio.commonpatient.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.linheUserPhone.R;
import com.dallerio.basic.activity.ActivitySupport;
import com.dallerio.util.GetDataTask;
import com.dallerio.util.StringUtil;
import com.dallerio.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用就诊人列表
 */
public class CommonPatientListActivty extends ActivitySupport {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_patient_list);
		initTitleBar("常用就诊人");
		getCommonPatients();
	}

	private void getCommonPatients() {
		JSONObject json = new JSONObject();
		try {
			json.put("phone_user_id", getSharedPreferences("userInfo", Context.MODE_PRIVATE)
					.getString("userId", null));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new GetDataTask(json.toString(), "getCommonPatients", "attr") {
			@Override
			protected void onPreExecute() {
				startProgressDialog();
			}

			@Override
			protected void onPostExecute(String result) {
				stopProgressDialog();
				// A null or blank response means the request failed, not that the list is empty.
				if (StringUtil.empty(result)) {
					Utils.show(getApplicationContext(), "网络连接失败！");
					return;
				}
				try {
					JSONObject jo = new JSONObject(result);
					if ("0".equals(jo.getString("flag"))) {
						JSONArray array = jo.getJSONArray("data");
						List<String> patients = new ArrayList<String>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject patient = array.getJSONObject(i);
							// The add-screen test compares this row text verbatim, so the
							// four-space separator must stay as is.
							patients.add(patient.getString("name") + "    " + patient.getString("binding_pid"));
						}
						((ListView) findViewById(R.id.common_patient_list)).setAdapter(new ArrayAdapter<String>(
								CommonPatientListActivty.this, android.R.layout.simple_list_item_1, patients));
					} else {
						// On a non-zero flag the server's err text is shown when present,
						// otherwise the generic failure text; a malformed reply or a missing field
						// falls to the same generic text in the catch.
						Utils.show(getApplicationContext(), jo.optString("err", "获取常用就诊人失败"));
					}
				} catch (JSONException e) {
					Utils.show(getApplicationContext(), "获取常用就诊人失败");
				}
			}
		}.execute();
	}
}
