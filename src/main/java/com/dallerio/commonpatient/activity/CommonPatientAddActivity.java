/*
 * Collects a patient's name, ID card number, phone and relationship, checks them, and links that
 * patient to the signed-in phone user through a chain of GetDataTask server calls. The complete
 * button validates the fields and copies them into fields through getInputInfo, then takes one of
 * two paths. With a visit number typed, isExist and then checkInfo confirm the record before
 * saveCommonPatient runs. Without one, and only when tenant config allows it, getPatientIds looks
 * up numbers by ID card and either offers them for picking or offers to create a new one through
 * createHisPid and createPat. Each successful path sets security_user_baseinfo_id and then ends in
 * saveCommonPatient, which reads the visit number back from its edit box. The progressDialog
 * inherited from ActivitySupport is shared by all tasks, and Handler message 3 shows a generic
 * error toast.
 */
package com.dallerio.commonpatient.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.linheUserPhone.R;
import com.dallerio.appointment.bean.PatientInfo;
import com.dallerio.basic.activity.ActivitySupport;
import com.dallerio.basic.activity.GetPatientIdActivity;
import com.dallerio.util.GetDataTask;
import com.dallerio.util.JsonUtils;
import com.dallerio.util.StringUtil;
import com.dallerio.util.Utils;
import com.dallerio.util.VerifyIdCard;
import com.dallerio.view.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加常用就诊人
 */
public class CommonPatientAddActivity extends ActivitySupport implements
		Handler.Callback, OnClickListener {

	private EditText common_add_patient_name_edit;// 姓名

	private EditText common_add_patient_idNo_edit; // 身份证
	private EditText common_add_patient_phone_edit; // 手机号
	private EditText common_add_patient_relationship_edit; // 关系

	private Handler handler;
	private ImageButton common_patient_add_back_home;
	private String relationship = "";// 关系编码
	private String commConfigSexId = "";// 性别编码，按身份证倒数第二位奇偶取值
	/**
	 * Read from the userInfo shared preferences by getInputInfo and sent as phone_user_id by
	 * saveCommonPatient.
	 */
	private String phone_user_id;
	/**
	 * Trimmed snapshots of the form taken by getInputInfo; the server calls and checkInfo's
	 * comparisons use these, not the live edit boxes.
	 */
	private String name;
	private String idNo;
	private String phoneNum;
	/**
	 * Set by checkInfo from the matched record's securityId, or by createPat from the returned
	 * subId, just before saveCommonPatient sends it.
	 */
	private String security_user_baseinfo_id;

	private TextView complete_common_patient;
	/**
	 * Shared by addPatientPopupWindow and initPopupWindow; each call replaces it with a new
	 * window, and the item listeners dismiss whichever window is current.
	 */
	private PopupWindow popupWindow;

	private EditText common_add_patient_pid_edit;
	/**
	 * Visit number to verify and bind; getInputInfo and the pick dialog set it, and
	 * saveCommonPatient reads it again from common_add_patient_pid_edit.
	 */
	private String patientId;
	/**
	 * Visit numbers returned by getPatientIds for the entered ID number; cleared before each
	 * refill.
	 */
	private List<String> pidList = new ArrayList<String>();
	private ListView pids_list;
	/**
	 * Current choice in the pick dialog; starts at the first number to match the preselected row.
	 */
	private String selectedPid = "";

	/**
	 * “获取拟挂号人”入口
	 */
	private TextView comm_add_get_patient_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_patient_add);
		// The handler runs handleMessage on the main thread, so task callbacks can post message 3
		// to show an error toast.
		handler = new Handler(this);
		initView();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.common_patient_add_back_home: // 点击返回
			this.finish();
			break;
		// Checks run in a fixed order and stop at the first failure with a toast: name present, ID
		// present, ID valid, phone present, phone format, relationship chosen.
		case R.id.complete_common_patient:
			if (StringUtil.empty(common_add_patient_name_edit.getText()
					.toString())) {
				Utils.show(getApplicationContext(), "姓名不能为空");
			} else if (StringUtil.empty(common_add_patient_idNo_edit.getText()
					.toString())) {
				Utils.show(getApplicationContext(), "身份证不能为空");
			} else if (VerifyIdCard.verify(common_add_patient_idNo_edit
					.getText().toString()) == false) {
				Utils.show(getApplicationContext(), "身份证号码不正确，请重新输入");
			} else if (StringUtil.empty(common_add_patient_phone_edit.getText()
					.toString())) {
				Utils.show(getApplicationContext(), "手机号不能为空");
			} else if (this.isPhone(common_add_patient_phone_edit.getText()
					.toString()) == false) {
				Utils.show(getApplicationContext(), "手机号码不正确，请重新输入");
			} else if (StringUtil.empty(common_add_patient_relationship_edit
					.getText().toString())) {
				Utils.show(getApplicationContext(), "请选择一种关系");
			} else {
				// The form is captured only after every check passes, because getInputInfo takes a
				// character near the end of the ID number and needs at least two characters.
				getInputInfo();
				if (StringUtil.empty(common_add_patient_pid_edit.getText()
						.toString())) {
					// With no visit number, the lookup by ID card runs only when the
					// PATIENT_ID_CAN_BE_EMPTY value in tenantConfig is exactly "1"; any other
					// value just asks for the number.
					String patientFlag = this.getConfig(
							"PATIENT_ID_CAN_BE_EMPTY", "tenantConfig");
					if ("1".equals(patientFlag)) {
						getPatientIds();
					} else {
						Utils.show(getApplicationContext(), "请输入就诊号");
					}
				} else {
					// A typed number goes through isExist, then checkInfo, before anything is
					// saved.
					isExist();// 校验就诊人信息
				}
			}
			break;
		case R.id.common_add_patient_relationship_edit: // 选择关系
			addPatientPopupWindow(common_add_patient_relationship_edit);
			break;
		case R.id.comm_add_get_patient_id:
			// Started without requesting a result, so this screen reads nothing back from it here.
			Intent intent = new Intent(this,GetPatientIdActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取输入信息
	 */
	private void getInputInfo() {
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// Defaults to null when no userId is stored; saveCommonPatient then puts that null, which
		// org.json treats as removing the phone_user_id key.
		phone_user_id = preferences.getString("userId", null);

		patientId = common_add_patient_pid_edit.getText().toString().trim();
		idNo = common_add_patient_idNo_edit.getText().toString().trim();
		phoneNum = common_add_patient_phone_edit.getText().toString().trim();
		// Maps the label chosen in the popup to a relationship code: 朋友 gives 101, 亲属 gives 100,
		// 其他 gives 80, and any other text gives an empty code.
		if ("朋友".equals(common_add_patient_relationship_edit.getText()
				.toString().trim())) {
			relationship = "101";
		} else if ("亲属".equals(common_add_patient_relationship_edit.getText()
				.toString().trim())) {
			relationship = "100";
		} else if ("其他".equals(common_add_patient_relationship_edit.getText()
				.toString().trim())) {
			relationship = "80";
		} else {
			relationship = "";
		}

		name = common_add_patient_name_edit.getText().toString().trim();
		// Takes the second-to-last character of the raw ID text, index 16 for an 18-character
		// number; Integer.parseInt below relies on it being a digit.
		String sex = common_add_patient_idNo_edit
				.getText()
				.toString()
				.substring(
						common_add_patient_idNo_edit.getText().toString()
								.length() - 2,
						common_add_patient_idNo_edit.getText().toString()
								.length() - 1);
		// An even digit gives sex code 2 and an odd one gives 1; for example an ID ending in 37
		// yields 3, odd, so 1, and one ending in 4X yields 4, even, so 2.
		if (Integer.parseInt(sex) % 2 == 0) {
			commConfigSexId = "2";
		} else {
			commConfigSexId = "1";
		}
	}

	/**
	 * 初始化页面
	 */
	private void initView() {

		// Only the relationship box, the complete button, the back button and the get-patient-id
		// link get this activity as click listener; the other boxes are plain inputs.
		common_add_patient_name_edit = (EditText) this
				.findViewById(R.id.common_add_patient_name_edit);
		common_add_patient_idNo_edit = (EditText) this
				.findViewById(R.id.common_add_patient_idNo_edit);
		common_add_patient_phone_edit = (EditText) this
				.findViewById(R.id.common_add_patient_phone_edit);
		common_add_patient_relationship_edit = (EditText) this
				.findViewById(R.id.common_add_patient_relationship_edit);
		common_add_patient_relationship_edit.setOnClickListener(this);

		common_add_patient_pid_edit = (EditText) this
				.findViewById(R.id.common_add_patient_pid_edit);

		complete_common_patient = (TextView) this
				.findViewById(R.id.complete_common_patient);
		complete_common_patient.setOnClickListener(this);

		common_patient_add_back_home = (ImageButton) this
				.findViewById(R.id.common_patient_add_back_home);
		common_patient_add_back_home.setOnClickListener(this);

		// “获取拟挂号人”
		comm_add_get_patient_id = (TextView) this.findViewById(R.id.comm_add_get_patient_id);
		comm_add_get_patient_id.setOnClickListener(this);

	}

	/**
	 * 选择患者关系
	 */
	private void addPatientPopupWindow(final EditText editText) {
		// Full-screen window offering 亲属, 朋友 and 其他; each item writes its label into the passed
		// box and closes the window, and getInputInfo maps those exact strings to codes.
		popupWindow = new PopupWindow();
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);

		View view = LayoutInflater.from(this).inflate(
				R.layout.common_patient_add_popup, null);

		TextView qinshu = (TextView) view.findViewById(R.id.qinshu);
		TextView pengyou = (TextView) view.findViewById(R.id.pengyou);
		TextView qita = (TextView) view.findViewById(R.id.qita);
		TextView quxiao = (TextView) view.findViewById(R.id.quxiao);
		quxiao.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});

		qinshu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("亲属");
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});

		pengyou.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("朋友");
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		qita.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.setText("其他");
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		popupWindow.setContentView(view);

		// Focusable with a background set, so the back key can close it, while
		// setOutsideTouchable(false) keeps outside touches from doing so.
		popupWindow.setFocusable(true);

		popupWindow.setAnimationStyle(R.style.AnimBottom1);
		ColorDrawable dw = new ColorDrawable(0xb0000000);// 半透明
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setTouchable(true);
		// 设置弹出窗体的动画效果
		popupWindow.setAnimationStyle(R.style.mystyle);
		// Anchored to this layout's common_patient_id view, whose window token the popup needs,
		// and shown at the bottom.
		popupWindow.showAtLocation((View) findViewById(R.id.common_patient_id),
				Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 初始化弹出框
	 * 
	 * @param flag
	 *            true:单选框 false:可输入的
	 * @param text
	 *            弹出框的标题
	 * @param oldString
	 *            可输入框中的原始文字
	 * @param textView
	 *            点击的编辑框
	 * @param inputType
	 *            输入类型
	 * @param hint
	 *            可输入框中提示文本
	 * @param relationFlag
	 *            true:关系 false:性别
	 */
	private void initPopupWindow(final boolean flag, String text,
			String oldString, final TextView textView, Integer inputType,
			String hint, final boolean relationFlag) {
		// Same window setup as addPatientPopupWindow, but the layout holds a text box and two
		// radio groups: flag with relationFlag shows the relationship group, flag alone shows the
		// sex group, and no flag shows the text box.
		popupWindow = new PopupWindow();
		popupWindow.setWidth(LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(LayoutParams.MATCH_PARENT);

		View view = LayoutInflater.from(this).inflate(
				R.layout.basic_modifypopup_layout, null);
		TextView tv = (TextView) view.findViewById(R.id.title_discrib);
		tv.setText(text);
		final EditText et = (EditText) view.findViewById(R.id.modifiedText);

		final RadioGroup rg = (RadioGroup) view
				.findViewById(R.id.sex_radiogroup);
		final RadioGroup relationship = (RadioGroup) view
				.findViewById(R.id.relationship_radiogroup);

		if (flag) {
			if (relationFlag) { // 如果是关系
				rg.setVisibility(View.GONE);
				et.setVisibility(View.GONE);
				relationship.setVisibility(View.VISIBLE);
			} else { // 否则就是性别
				rg.setVisibility(View.VISIBLE);
				et.setVisibility(View.GONE);
				relationship.setVisibility(View.GONE);
			}
		} else {
			et.setVisibility(View.VISIBLE);
			rg.setVisibility(View.GONE);
			relationship.setVisibility(View.GONE);
		}
		// inputType is applied only when given; the old text prefills the box, and a hint is set
		// only when it is not blank.
		if (inputType != null) {
			et.setInputType(inputType);
		}
		et.setText(StringUtil.isEmpty(oldString) ? "" : oldString);
		if (hint != null && hint.trim().length() > 0) {
			et.setHint(hint);
			et.setHintTextColor(Color.GRAY);
		}

		Button btn_cancle = (Button) view.findViewById(R.id.cancle);
		btn_cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		Button btn_sure = (Button) view.findViewById(R.id.sure);
		btn_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm reads the visible control: with no radio button checked, message 3 shows
				// an error and the window stays open; otherwise the chosen label or the typed text
				// goes into textView before closing.
				if (flag) {
					if (relationFlag) {
						if (relationship.getCheckedRadioButtonId() == -1) {
							handler.sendEmptyMessage(3);
							return;
						}
						// relationship_relatives maps to 亲属, relationship_friend to 朋友, and any
						// other checked button to 其他.
						String relationText = relationship
								.getCheckedRadioButtonId() == R.id.relationship_relatives ? "亲属"
								: relationship.getCheckedRadioButtonId() == R.id.relationship_friend ? "朋友"
										: "其他";
						textView.setText(relationText);
					} else {
						if (rg.getCheckedRadioButtonId() == -1) {
							handler.sendEmptyMessage(3);
							return;
						}
						// Only sex_fimal maps to 女; any other checked button gives 男.
						String sexText = rg.getCheckedRadioButtonId() == R.id.sex_fimal ? "女"
								: "男";
						textView.setText(sexText);
					}
				} else {
					textView.setText(et.getText().toString());
				}
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
			}
		});
		popupWindow.setContentView(view);

		popupWindow.setFocusable(true);
		popupWindow.setAnimationStyle(R.style.AnimBottom1);
		ColorDrawable dw = new ColorDrawable(0xb0000000);// 半透明
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setTouchable(true);
		// 设置弹出窗体的动画效果
		popupWindow.setAnimationStyle(R.style.mystyle);
		popupWindow.showAtLocation((View) findViewById(R.id.common_patient_id),
				Gravity.CENTER_HORIZONTAL, 0, 0);

	}

	/**
	 * 检查信息的合法性
	 */
	private void checkInfo() {
		// Fetches the record for patientId from getPatientInfos and compares it with the form
		// snapshot before saving.
		JSONObject jo = new JSONObject();
		try {

			jo.put("patientId", patientId);// 就诊号
		} catch (JSONException e1) {

			return;
		}
		GetDataTask task = new GetDataTask(jo.toString(), "getPatientInfos",
				"attr") {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected void onPostExecute(String result) {
				if (StringUtil.notEmpty(result)) {

					try {
						JSONObject json = new JSONObject(result);
						String flag = json.getString("flag");
						if ("0".equals(flag)) { // 成功

							JSONObject jdata = json.getJSONObject("data");

							if (jdata != null) {

								PatientInfo pInfo = JsonUtils.fromJson(
										jdata.toString(), PatientInfo.class);

								// When the record carries an ID number, name, ID number and visit
								// number must all equal the form; without one, only name and visit
								// number are compared, exactly and case-sensitively, against
								// trimmed form values.
								if (pInfo.getIdNo() != null
										&& pInfo.getIdNo().length() > 0) {
									if (name.equals(pInfo.getName())
											&& idNo.equals(pInfo.getIdNo())
											&& patientId.equals(pInfo
													.getPatientId())) {

										Log.e("有idNo校验", "成功");

										// The record's securityId becomes
										// security_user_baseinfo_id, which saveCommonPatient
										// sends.
										security_user_baseinfo_id = pInfo
												.getSecurityId();
										saveCommonPatient();
									} else {
										stopProgressDialog();
										Utils.show(getApplicationContext(),
												"就诊人信息不匹配,请重新填写");
									}
								} else {
									if (name.equals(pInfo.getName())
											&& patientId.equals(pInfo
													.getPatientId())) {

										Log.e("没有idNo校验", "成功");

										security_user_baseinfo_id = pInfo
												.getSecurityId();
										saveCommonPatient();
									} else {
										stopProgressDialog();
										Utils.show(getApplicationContext(),
												"就诊人信息不匹配，请重新填写");
									}
								}
							}

						} else {
							// A non-zero flag is reported as a mismatch, not as a server error.
							stopProgressDialog();
							Utils.show(getApplicationContext(), "就诊人信息不匹配，请重新填写");

						}
					} catch (JSONException e) {
						stopProgressDialog();
						Utils.show(getApplicationContext(), "服务异常");
					}

				} else {
					Utils.show(getApplicationContext(), "网络连接失败！");
				}

			}
		};
		task.execute();

	}

	/**
	 * 保存就诊人
	 */
	private void saveCommonPatient() {

		// Reads the visit number from the box again, so each caller must first put the number to
		// bind into common_add_patient_pid_edit; the pick dialog and createHisPid both do.
		patientId = common_add_patient_pid_edit.getText().toString().trim();

		JSONObject jo = new JSONObject();
		try {
			jo.put("phone_user_id", phone_user_id);
			jo.put("name", name);
			jo.put("comm_config_sex_id", commConfigSexId);
			jo.put("id_no", idNo);
			jo.put("mobel_phone", phoneNum);
			jo.put("relationship", relationship);
			jo.put("security_user_baseinfo_id", security_user_baseinfo_id);
			jo.put("binding_pid", patientId);
		} catch (JSONException e1) {
		}
		final GetDataTask task = new GetDataTask(jo.toString(),
				"saveCommonPatient", "attr") {

			@Override
			protected void onPreExecute() {

				// Shows the dialog; the result handler dismisses it directly through
				// progressDialog.
				startProgressDialog();
			}

			@Override
			protected void onPostExecute(String result) {

				if (CommonPatientAddActivity.this.progressDialog != null) {
					CommonPatientAddActivity.this.progressDialog.dismiss();
				}
				if (StringUtil.empty(result)) { // 解析结果为空
					Utils.show(getApplicationContext(), "网络连接失败！");
				} else {
					try {
						JSONObject jObj = new JSONObject(result);
						String flag = jObj.getString("flag");
						// On flag 0 the list screen opens and this one finishes; otherwise the
						// server's err text is shown and the form stays as entered.
						if ("0".equals(flag)) { // 成功
							startActivity(new Intent(
									CommonPatientAddActivity.this,
									CommonPatientListActivty.class));
							CommonPatientAddActivity.this.finish();
						} else { // 失败
							String err = jObj.getString("err");
							Utils.show(getApplicationContext(), err);
						}
					} catch (JSONException e) {
						// A reply that is not JSON, or lacks flag or err, posts message 3.
						handler.sendEmptyMessage(3);// 程序异常
					}
				}
			}

		};
		task.execute();
	}

	/**
	 * 是否存在该就诊人信息
	 */
	private void isExist() {
		// First server step for a typed visit number; the isExist reply only decides whether
		// checkInfo runs.
		JSONObject jo = new JSONObject();
		try {
			jo.put("patientId", patientId);
		} catch (JSONException e1) {

			handler.sendEmptyMessage(3);
			return;
		}
		final GetDataTask task = new GetDataTask(jo.toString(), "isExist",
				"attr") {

			@Override
			protected void onPreExecute() {
				startProgressDialog();
			}

			@Override
			protected void onPostExecute(String result) {

				if (StringUtil.empty(result)) { // 解析结果为空
					stopProgressDialog();
					Utils.show(getApplicationContext(), "网络连接失败！");
				} else {
					stopProgressDialog();
					try {
						JSONObject jObj = new JSONObject(result);
						String flag = jObj.getString("flag");
						// Flag 0 moves on to checkInfo; any other flag shows the server's err text
						// and ends the flow.
						if ("0".equals(flag)) { // 成功
							checkInfo();
						} else { // 失败
							String err = jObj.getString("err");
							stopProgressDialog();
							Utils.show(getApplicationContext(), err);
						}
					} catch (JSONException e) {
						stopProgressDialog();
						handler.sendEmptyMessage(3);
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * Message 1 saves directly and message 3 shows a generic error toast; returning false lets the
	 * Handler also run its own handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case 1:
			saveCommonPatient();
			break;

		case 3:
			Utils.show(getApplicationContext(), "程序出现异常");
			break;
		default:
			break;
		}
		return false;
	}

	/************ 验证手机号 *************/
	private boolean isPhone(String NumberStr) {
		// Accepts exactly eleven ASCII digits, so a ten-digit number, spaces, dashes or a leading
		// plus sign all fail.
		return Pattern.matches("^[\\d]{11}$", NumberStr);
	}

	// 产生提示的方法
	private void doAlertDialog(String title, String context) {
		// alert 对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The given text is rendered as HTML with a fixed red notice appended; 创建 starts
		// createHisPid and 取消 only closes the dialog.
		builder.setTitle(title);
		// 设置提示内容
		builder.setMessage(Html.fromHtml(context
				+ "<br><font color=#FF0000>注：新建就诊号，以前的就诊信息无法查询，第一次在手机挂号到医院分诊台分诊时需出示身份证，如果挂号填写的就诊人信息和身份证信息不符，医院有权利拒绝提供就诊服务，挂号费用不退。</font>"));

		// 创建按钮
		builder.setPositiveButton("创建", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				createHisPid();
			}

		});
		// 取消按钮
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();

			}
		});

		builder.create().show();

	}

	private void createHisPid() {
		// Asks the createPatientIdRet service for a new visit number built from the snapshot's
		// name, ID number and phone.
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("idCardNo", idNo);
			json.put("tel", phoneNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		GetDataTask task = new GetDataTask(json.toString(),
				"createPatientIdRet", "attr") {

			@Override
			protected void onPreExecute() {

				// The shared dialog is created only once; when it already exists it is shown again
				// with the message it was created with.
				if (progressDialog == null) {
					progressDialog = CustomProgressDialog
							.createDialog(CommonPatientAddActivity.this);
					progressDialog.setMessage("正在创建……");
				}
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				if (StringUtil.notEmpty(result)) {

					try {
						JSONObject jo = new JSONObject(result);
						String flag = jo.getString("flag");
						if ("0".equals(flag)) { // 成功
							JSONObject data = jo.getJSONObject("data");
							// The new number goes into the box before createPat, because
							// saveCommonPatient later reads the number to bind from there.
							common_add_patient_pid_edit.setText(data.getString("patientId"));
							
							createPat(data.getString("patientId"));
						} else {
							Utils.show(getApplicationContext(),
									jo.getString("err"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Utils.show(getApplicationContext(), "创建就诊号失败!");
				}
			}

		};
		task.execute();

	}

	/**
	 * Runs only when the form has no visit number and tenant config allows it; looks up existing
	 * visit numbers by the entered ID number.
	 */
	private void getPatientIds() {
		JSONObject json = new JSONObject();
		try {
			json.put("idNo", idNo);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		GetDataTask task = new GetDataTask(json.toString(), "getPatients",
				"attr") {

			@Override
			protected void onPreExecute() {

				if (progressDialog == null) {
					progressDialog = CustomProgressDialog
							.createDialog(CommonPatientAddActivity.this);
					progressDialog.setMessage("正在查询就诊号……");
				}
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				if (StringUtil.notEmpty(result)) {

					try {
						JSONObject jo = new JSONObject(result);
						String flag = jo.getString("flag");
						if ("0".equals(flag)) { // 成功
							JSONArray array = jo.getJSONArray("data");
							pidList.clear();
							// A non-empty list goes to the pick dialog; an empty list, a non-zero
							// flag, a malformed reply or no reply all end in the same
							// create-new-number prompt.
							if (array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject data = array.getJSONObject(i);
									// Each entry must carry patientId; a missing key throws and
									// falls through to the create prompt.
									pidList.add(data.getString("patientId"));
								}
								alertPidsDialog();
								return;
							}
							alertCreatePidConfirm("未查询到该患者的就诊信息！是否新建就诊号？");
						} else {
							
							alertCreatePidConfirm("未查询到该患者的就诊信息！是否新建就诊号？");
							
						}
					} catch (JSONException e) {
						alertCreatePidConfirm("未查询到该患者的就诊信息！是否新建就诊号？");
						e.printStackTrace();
					}

				} else {
					alertCreatePidConfirm("未查询到该患者的就诊信息！是否新建就诊号？");
				}
			}

		};
		task.execute();
	}

	private void alertPidsDialog() {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pids_list = (ListView) inflater.inflate(
				R.layout.select_binding_pids, null).findViewById(R.id.pid_list);

		// Builds a single-choice list of the numbers found; with none, it goes straight to the
		// create confirmation.
		if (pidList != null && pidList.size() > 0) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final String[] pids = pidList.toArray(new String[pidList.size()]);
			// Matches the row preselected by setSingleChoiceItems below, so pressing 绑定 without
			// touching the list binds the first number.
			selectedPid = pids[0];
			// 设置单选按钮及监听器
			builder.setSingleChoiceItems(pids, 0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedPid = pids[which];
						}
					});
			// 设置标题
			builder.setTitle("请选择就诊号");
			builder.setPositiveButton("绑定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// The box is filled first because saveCommonPatient reads the number
							// back from it after checkInfo succeeds.
							common_add_patient_pid_edit.setText(selectedPid);
							// checkInfo fetches the picked record's securityId before the save.
							patientId = selectedPid;
							checkInfo();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancel clears the box, leaving the form without a visit number.
							common_add_patient_pid_edit.setText("");
							dialog.dismiss();
						}
					});
			builder.show();

		} else {
			// 确认创建就诊号
			doAlertDialog("添加失败", "您还未输入就诊号，是否新建一个就诊号？");
		}

	}
	
	
	/**
	 * First of two confirmations: 确定 opens doAlertDialog, whose 创建 button is what requests the new
	 * number.
	 */
	private void alertCreatePidConfirm(String message){
		
		//弹框提示是否创建
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(message);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//创建HIS就诊号
				doAlertDialog("添加失败", "您还未输入就诊号，是否新建一个就诊号？");
				
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
			}
		});
		builder.show();
		
		
	}

	/**
	 * Registers the patient under the new visit number through the createPat service and, on flag
	 * 0, takes subId as security_user_baseinfo_id before saving, without going through checkInfo.
	 */
	private void createPat(String patientId) {
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("idNo", idNo);
			json.put("mobileTel", phoneNum);
			json.put("patientId", patientId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		GetDataTask task = new GetDataTask(json.toString(), "createPat", "attr") {

			@Override
			protected void onPreExecute() {

				if (progressDialog == null) {
					progressDialog = CustomProgressDialog
							.createDialog(CommonPatientAddActivity.this);
					progressDialog.setMessage("正在创建……");
				}
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				if (StringUtil.notEmpty(result)) {

					try {
						JSONObject jo = new JSONObject(result);
						String flag = jo.getString("flag");
						if ("0".equals(flag)) { // 成功
							JSONObject data = jo.getJSONObject("data");
							security_user_baseinfo_id = data
									.getString("subId");
							saveCommonPatient();
						} else {
							Utils.show(getApplicationContext(),
									jo.getString("err"));
						}
					} catch (JSONException e) {
						Utils.show(getApplicationContext(),
								"绑定失败!");
						e.printStackTrace();
					}

				} else {
					Utils.show(getApplicationContext(),
							"绑定失败!");
				}
			}

		};
		task.execute();

	}

}
