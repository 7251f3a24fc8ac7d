/*
 * Screen that takes an ID card number, posts it as getPatients through GetDataTask and lists the
 * patientId of every returned entry. The click handler trims and checks the field, and
 * queryPatientIds builds the JSON body. The task's pre and post hooks run on the main thread and
 * wrap the request in the inherited loading dialog.
 */
package com.dallerio.basic.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.linheUserPhone.R;
import com.dallerio.util.GetDataTask;
import com.dallerio.util.StringUtil;
import com.dallerio.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取拟挂号人：按身份证号查询就诊号
 */
public class GetPatientIdActivity extends ActivitySupport {

	private EditText id_no_edit;
	private ListView patient_id_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.get_patient_id);
		initTitleBar("获取拟挂号人");
		id_no_edit = (EditText) findViewById(R.id.id_no_edit);
		patient_id_list = (ListView) findViewById(R.id.patient_id_list);
		findViewById(R.id.query_patient_id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String idNo = id_no_edit.getText().toString().trim();
				// A blank or whitespace-only field is refused before any request is made.
				if (StringUtil.empty(idNo)) {
					Utils.show(getApplicationContext(), "请输入身份证号");
				} else {
					queryPatientIds(idNo);
				}
			}
		});
	}

	private void queryPatientIds(String idNo) {
		JSONObject json = new JSONObject();
		try {
			json.put("idNo", idNo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The body is posted as form field attr to the getPatients method; a null result means a
		// non-200 status or a network failure.
		new GetDataTask(json.toString(), "getPatients", "attr") {
			@Override
			protected void onPreExecute() {
				startProgressDialog();
			}

			@Override
			protected void onPostExecute(String result) {
				stopProgressDialog();
				List<String> pids = new ArrayList<String>();
				if (StringUtil.empty(result)) {
					Utils.show(getApplicationContext(), "网络连接失败！");
					return;
				}
				try {
					JSONObject jo = new JSONObject(result);
					// Only flag "0" yields entries. Any other flag or a JSON error leaves pids
					// empty, so the list clears and the not-found toast shows, as it does for an
					// empty data array.
					if ("0".equals(jo.getString("flag"))) {
						JSONArray array = jo.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							pids.add(array.getJSONObject(i).getString("patientId"));
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The adapter is set even when empty, so the results of an earlier search are
				// replaced.
				patient_id_list.setAdapter(new ArrayAdapter<String>(GetPatientIdActivity.this,
						android.R.layout.simple_list_item_1, pids));
				if (pids.isEmpty()) {
					Utils.show(getApplicationContext(), "未查询到该身份证号的就诊号");
				}
			}
		}.execute();
	}
}
