/*
 * Activity screen that binds or unbinds a patient number (就诊号) for the logged-in user, keeping the
 * result in the "userInfo" SharedPreferences. onCreate reads userId and any existing bindingPid,
 * and initViews then sets the screen's mode. When a number is already bound, the field is locked
 * and the button unbinds after a confirmation. When none is bound, the button checks the server's
 * binding status and then binds. If the field is empty and tenant config allows it, the button
 * instead looks up existing ids or offers to create one. A QR scan fills the field and runs the
 * same check-then-bind path, and each successful bind, create or unbind writes bindingPid and
 * securityUserBaseinfoId, then restarts or stops MqttService.
 */
package com.dallerio.basic.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.linheUserPhone.R;
import com.dallerio.basic.bean.json.UserInfo;
import com.dallerio.service.MqttService;
import com.dallerio.util.GetDataTask;
import com.dallerio.util.JsonUtils;
import com.dallerio.util.StringUtil;
import com.dallerio.util.Utils;
import com.dallerio.view.CustomProgressDialog;
import com.dallerio.zxing.camera.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定就诊号
 */
public class BindPidActivity extends ActivitySupport{
	
	private ImageView binding_scan;
	private EditText pid;
	private Button btnBind;
	/**
	 * User id read from the "userInfo" preferences in onCreate; bindPid and removePid send it to
	 * the server.
	 */
	private String userId;
	private TextView get_patient_id;
	/**
	 * Number already bound when the screen opened. Non-empty switches initViews to unbind mode and
	 * lets the bind paths skip the server status query. It is not reread after a bind or unbind on
	 * this screen.
	 */
	private String bindingPid;
	/**
	 * Reassigned to the "userInfo" preferences before use by the bind click, the scan handler and
	 * removePid; the query callbacks write through it.
	 */
	private SharedPreferences bindingShare;
	private ListView pids_list;
	private AlertDialog.Builder builder;
	/**
	 * Patient ids from getPatientIds, cleared before each refill so repeated lookups do not
	 * accumulate entries.
	 */
	private List<String> pidList = new ArrayList<String>();
	/**
	 * Id chosen in the selection dialog; set to the first entry when the dialog opens, so pressing
	 * 绑定 without touching the list binds that one.
	 */
	private String selectedPid = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_pid_activity);
		((TextView)findViewById(R.id.title)).setText("绑定就诊号");
		
		SharedPreferences share = getApplicationContext().getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		// Both values may be null if never stored; StringUtil.notEmpty and the null/empty checks
		// treat that as unbound.
		userId = share.getString("userId", null);
		
		bindingPid  = share.getString("bindingPid", null);
		
		get_patient_id = (TextView)findViewById(R.id.get_patient_id);
		get_patient_id.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent getPatientId = new Intent(BindPidActivity.this, GetPatientIdActivity.class);
				startActivity(getPatientId);
			}
		});
		
		ImageButton btn_back = (ImageButton) findViewById(R.id.backImg);
		binding_scan = (ImageView) findViewById(R.id.binding_scan);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Must run after binding_scan is looked up, because bound mode hides the scan icon.
		initViews();
		
		binding_scan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//打开二维码扫描
				Intent openCameraIntent = new Intent(BindPidActivity.this,CaptureActivity.class);
				// Request code 0; onActivityResult only checks the result code.
				startActivityForResult(openCameraIntent, 0);
			}
		});
	}
	
	/**
	 * Chooses the button behaviour once, from bindingPid as read in onCreate, so the mode changes
	 * only when the screen is created again.
	 */
	private void initViews(){
		pid = (EditText)findViewById(R.id.pid);
		pid.setText(bindingPid);
		btnBind = (Button)findViewById(R.id.bind);
		// Bound: the field is made non-focusable so the number cannot be edited, and the button
		// becomes 解绑, which goes through confirmRemoveBindingDialog.
		if(StringUtil.notEmpty(bindingPid)){
			binding_scan.setVisibility(View.GONE);
			pid.setFocusable(false);
			btnBind.setText("解绑");
			btnBind.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmRemoveBindingDialog();
				}
			});
		}else{
			btnBind.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//未获取到绑定就诊卡	
					
					if(!"".equals(pid.getText().toString().trim())){
						//如果能查询到，则提示已绑定防止重复绑定，如果不能查询到，继续绑定
						bindingShare = getApplicationContext().getSharedPreferences(
								"userInfo", Context.MODE_PRIVATE);
						// Compares the untrimmed text with the stored number (default empty):
						// stored 12345 and typed 12345 stops here. " 12345" passes on, and bindPid
						// then trims it.
						if(pid.getText().toString().equals(bindingShare.getString("bindingPid", ""))){
							Utils.show(getApplicationContext(), "您已绑定就诊卡，请勿重复绑定！");
						}else{
							
							/**
							 *  查询绑定状态
							 */ 
							if (bindingPid == null || "".equals(bindingPid)) {
								// Shadows the field of the same name with a fresh read from
								// preferences.
								String userId = bindingShare.getString("userId", null);
								// Body built by concatenation; a null userId becomes the text null
								// inside the quotes.
								String jsonStr = "{\"userId\":\"" + userId + "\"}";
								new GetDataTask(jsonStr, "queryUserinfo", "attr") {
									protected void onPreExecute() {
										if (progressDialog == null) {
											progressDialog = CustomProgressDialog.createDialog(BindPidActivity.this);
											progressDialog.setMessage("正在加载中...");
										}
										progressDialog.show();
									}
				
									protected void onPostExecute(String result) {
										stopProgressDialog();
										if (StringUtil.notEmpty(result)) {
											try {
												JSONObject obj = new JSONObject(result);
												// This query signals success with ret "200", while
												// the bind and unbind calls use flag "0". Any other
												// ret, or an empty result, ends with only the
												// progress dialog closed.
												String flag = obj.getString("ret");
												if (flag != null && "200".equals(flag)) {
													UserInfo info = JsonUtils.fromJson(obj.getJSONObject("info").toString(), UserInfo.class);
													// The server already has a binding: copy it into
													// preferences and warn instead of binding again.
													// Otherwise fall through to bindPid.
													if (info != null && info.getBindingPid() != null && !"".equals(info.getBindingPid())) {
														SharedPreferences.Editor editor = bindingShare.edit();
														editor.putString("securityUserBaseinfoId", info.getSecurityUserBaseinfoId());
														editor.putString("bindingPid", info.getBindingPid());
														editor.commit();
														// A running service is stopped first, so it is
														// started again after the new binding values are
														// committed.
														if (Utils.isWorked(BindPidActivity.this, "com.dallerio.service.MqttService")) {
															MqttService.actionStop(BindPidActivity.this);
														}
														MqttService.actionStart(BindPidActivity.this);
														Utils.show(getApplicationContext(), "您已绑定就诊卡，请勿重复绑定！");
													}else{
														bindPid();
													}
												}
											} catch (JSONException e) {
												e.printStackTrace();
												Utils.show(getApplicationContext(), "绑定就诊号失败");
											}
										}	
									}
								}.execute();
							}else{
								// A number was bound when the screen opened, so the status query
								// is skipped and the typed number is sent directly.
								bindPid();
							}
						}
					}else{
						// Empty field: only when tenant config PATIENT_ID_CAN_BE_EMPTY is "1" does
						// the app look up patient ids by ID card number; otherwise it asks for
						// input.
						String patientFlag = getConfig("PATIENT_ID_CAN_BE_EMPTY",
						"tenantConfig");
						if("1".equals(patientFlag)){
							getPatientIds();
						}else{
							Utils.show(getApplicationContext(), "请输入就诊号！");
						}
					}
				}
			});
		}
		
	}
	
	/**
	 * Sends userId and the trimmed field text to bindingClinicCard. On flag "0" it saves
	 * data.requestId as securityUserBaseinfoId and the number as bindingPid, restarts the MQTT
	 * service and opens MainActivity without finishing this screen. Another flag shows the
	 * server's err text; an empty result or bad JSON shows a generic failure.
	 */
	private void bindPid(){
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
			// The number is read from the field at send time, so every caller fills the field
			// before calling.
			json.put("bindPid", pid.getText().toString().trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		new GetDataTask(json.toString(),"bindingClinicCard","jsonString"){
			@Override
			protected void onPreExecute() {
				// The progress dialog is created once and reused by every task here, so the first
				// task's message stays on it for later ones; e.g. after a status query, binding
				// still shows 正在加载中....
				if (progressDialog == null) {
					progressDialog = CustomProgressDialog.createDialog(BindPidActivity.this);
					progressDialog.setMessage("正在绑定...");
				}
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				if(StringUtil.notEmpty(result)){
					try {
						JSONObject jo = new JSONObject(result);
						String flag = jo.getString("flag");
						if("0".equals(flag)){
							String requestId = jo.getJSONObject("data").getString("requestId");
							//更新共享文件中security_user_baseinfo_id(就诊卡Id)
							SharedPreferences share = BindPidActivity.this.getSharedPreferences(
									"userInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = share.edit();
							editor.putString("securityUserBaseinfoId", requestId);
							editor.putString("bindingPid", pid.getText().toString().trim());
							editor.commit();
							if (Utils.isWorked(BindPidActivity.this, "com.dallerio.service.MqttService")) {
								MqttService.actionStop(BindPidActivity.this);
							}
							MqttService.actionStart(BindPidActivity.this);
							Utils.show(getApplicationContext(), "绑定就诊卡成功!");
							Intent intent = new Intent(BindPidActivity.this,
									MainActivity.class);
							startActivity(intent);
						}else{
							Utils.show(getApplicationContext(), jo.getString("err"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Utils.show(getApplicationContext(), "绑定就诊号失败");
					}
				}else{
					Utils.show(getApplicationContext(), "绑定就诊号失败");
				}
			}
		}.execute();
	}
	
	//解绑就诊卡
	private void removePid(){
		// Unbinding sends only userId. On flag "0", both stored keys are set to empty strings, not
		// removed, so later reads see empty and treat the user as unbound.
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		new GetDataTask(json.toString(),"removePid","attr"){
			@Override
			protected void onPreExecute() {
				if (progressDialog == null) {
					progressDialog = CustomProgressDialog.createDialog(BindPidActivity.this);
					progressDialog.setMessage("正在解除绑定...");
				}
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				stopProgressDialog();
				if(StringUtil.notEmpty(result)){
					try {
						JSONObject jo = new JSONObject(result);
						String flag = jo.getString("flag");
						// Any flag other than "0" shows a plain failure, with no server message.
						if("0".equals(flag)){
							bindingShare = getApplicationContext().getSharedPreferences(
									"userInfo", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = bindingShare.edit();
							edit.putString("bindingPid", "");  //就诊号
							edit.putString("securityUserBaseinfoId", "");   //就诊卡Id
							edit.commit();
							// Stopped but not started again, unlike the bind paths, since no
							// number remains bound.
							if (Utils.isWorked(BindPidActivity.this, "com.dallerio.service.MqttService")) {
								MqttService.actionStop(BindPidActivity.this);
							}
							Utils.show(getApplicationContext(), "您已成功解除绑定的就诊号");
							Intent intent = new Intent(BindPidActivity.this,MainActivity.class);
							startActivity(intent);
						}else{
							Utils.show(getApplicationContext(), "解除绑定失败");
						}
					} catch (JSONException e) {
						Utils.show(getApplicationContext(), "解除绑定失败");
					}
				}else{
					Utils.show(getApplicationContext(), "网络连接错误,请确认网络连接后重新解除绑定");
				}
			}
		}.execute();
	}
	
	
	/**
	 * Acts only on the scan result code. The scanned text goes into the field, then follows the
	 * button's status-query-then-bind flow without comparing it to the stored number first.
	 */
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		if(resultCode == CaptureActivity.RESULT_SCAN){
			// The scanner returns its text in the extra dimensionalCodeScanResult.
			String scanResult = data.getExtras().getString("dimensionalCodeScanResult");
			pid.setText(scanResult);
			/**
			 *  查询绑定状态
			 */ 
			if (bindingPid == null || "".equals(bindingPid)) {
				bindingShare = getApplicationContext().getSharedPreferences(
						"userInfo", Context.MODE_PRIVATE);
				String userId = bindingShare.getString("userId", null);
				String jsonStr = "{\"userId\":\"" + userId + "\"}";
				new GetDataTask(jsonStr, "queryUserinfo", "attr") {
					protected void onPreExecute() {
						if (progressDialog == null) {
							progressDialog = CustomProgressDialog.createDialog(BindPidActivity.this);
							progressDialog.setMessage("正在加载中...");
						}
						progressDialog.show();
					}

					protected void onPostExecute(String result) {
						stopProgressDialog();
						if (StringUtil.notEmpty(result)) {
							try {
								JSONObject obj = new JSONObject(result);
								String flag = obj.getString("ret");
								if (flag != null && "200".equals(flag)) {
									UserInfo info = JsonUtils.fromJson(obj.getJSONObject("info").toString(), UserInfo.class);
									if (info != null && info.getBindingPid() != null && !"".equals(info.getBindingPid())) {
										SharedPreferences.Editor editor = bindingShare.edit();
										editor.putString("securityUserBaseinfoId", info.getSecurityUserBaseinfoId());
										editor.putString("bindingPid", info.getBindingPid());
										editor.commit();
										if (Utils.isWorked(BindPidActivity.this, "com.dallerio.service.MqttService")) {
											MqttService.actionStop(BindPidActivity.this);
										}
										MqttService.actionStart(BindPidActivity.this);
										Utils.show(getApplicationContext(), "您已绑定就诊卡，请勿重复绑定！");
									}else{
										bindPid();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Utils.show(getApplicationContext(), "绑定就诊号失败");
							}
						}	
					}
				}.execute();
			}else{
				bindPid();
			}
		}
	}

	/**
	 * Only 是 leads to removePid; 否 just closes the dialog.
	 */
	private void confirmRemoveBindingDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("您是否要解除绑定的就诊号?");
		builder.setPositiveButton("是",new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				removePid();
			}
		});
		builder.setNegativeButton("否",new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		AlertDialog removeBindingDialog = builder.create();
		removeBindingDialog.show();
	}
	
	/**
	 * Looks up patient ids linked to the stored ID card number via getPatients. Flag "0" with a
	 * non-empty data array fills pidList and opens the chooser. An empty array, another flag, bad
	 * JSON or an empty result all show the same not-found prompt.
	 */
	private void getPatientIds(){
		SharedPreferences share = getApplicationContext().getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		
		JSONObject json = new JSONObject();
		try {
			// An unset idNo is sent as an empty string.
			json.put("idNo", share.getString("idNo", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		new GetDataTask(json.toString(),"getPatients","attr"){

			@Override
			protected void onPreExecute() {
				if(progressDialog == null){
					progressDialog = CustomProgressDialog.createDialog(BindPidActivity.this);
					progressDialog.setMessage("正在查询就诊号……");
				}
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				if(StringUtil.notEmpty(result)){
					try {
						JSONObject jo = new JSONObject(result);
						String flag = jo.getString("flag");
						if("0".equals(flag)){
							JSONArray array = jo.getJSONArray("data");
							pidList.clear();
							if(array.length() > 0){
								for(int i = 0;i<array.length();i++){
									JSONObject data = array.getJSONObject(i);
									// Each entry needs a patientId; a missing key throws and leads
									// to the not-found prompt instead of the chooser.
									pidList.add(data.getString("patientId"));
								}
								alertPidsDialog();
							}else{
								alertCreatePidConfirm("未查询到该患者的就诊信息！请去医院窗口办理就诊卡");
							}
						}else{
							alertCreatePidConfirm("未查询到该患者的就诊信息！请去医院窗口办理就诊卡");
						}
					} catch (JSONException e) {
						alertCreatePidConfirm("未查询到该患者的就诊信息！请去医院窗口办理就诊卡");
						e.printStackTrace();
					}	
				}else{
					alertCreatePidConfirm("未查询到该患者的就诊信息！请去医院窗口办理就诊卡");
				}
			}
		}.execute();
	}
	
	/**
	 * Shows pidList as a single-choice dialog with the first entry preselected. With an empty list
	 * it falls back to doAlertDialog, though getPatientIds calls this only after adding at least
	 * one id.
	 */
	private void alertPidsDialog(){
		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.select_binding_pids, null);
		pids_list = (ListView)view.findViewById(R.id.pid_list);  
		
		if(pidList != null && pidList.size()> 0){      
			// Copied into a final array so the item listener can index it by which.
			final  String[] pids = pidList.toArray(new String[pidList.size()]);	
			builder = new AlertDialog.Builder(this);
			selectedPid = pids[0];
			builder.setSingleChoiceItems(pids,0,  
	        		new  DialogInterface.OnClickListener() {
	            public  void  onClick(DialogInterface dialog,  int  which) {
	                //记录选中的就诊号
	            	selectedPid = pids[which];
	            	}  
	        	  }); 
		 builder.setTitle("请选择就诊号");
		 builder.setPositiveButton("绑定", new DialogInterface.OnClickListener() {//创建一个 "绑定"按钮，并注册监听器
            public void onClick(DialogInterface dialog, int which) {
            	// The field is set before bindPid, which reads the number from it.
            	pid.setText(selectedPid);
                bindPid();               
                dialog.dismiss();
            }
       });

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {//创建一个 "取消"按钮，并注册监听器
            public void onClick(DialogInterface dialog, int which) {
            	 // Cancelling clears the field, so the next tap of the button goes back through
            	 // the lookup.
            	 pid.setText("");
                 dialog.dismiss();
                
            }
        });
		builder.show();
		}else{
			doAlertDialog();
		}
	}
	
	//生成对话框
    private void doAlertDialog() {    	
    	// Asks whether to create a new patient number, with the warning rendered in red through
    	// Html.fromHtml. Only 创建 goes on to createHisPid.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("新建就诊号");
    	builder.setMessage(Html.fromHtml("是否新建一个就诊号？<br>" +
    			"<font color=#FF0000>注：新建就诊号，以前的就诊信息无法查询，第一次在手机挂号到医院分诊台分诊时需出示身份证，如果挂号填写的就诊人信息和身份证信息不符，医院有权利拒绝提供就诊服务，挂号费用不退。</font>"));
    	builder.setPositiveButton("创建", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				createHisPid();
			}
		});
    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
    		
    	});
    	builder.create().show();
    }
    
    /**
     * Checks stored idNo and then name, reporting only the first missing one. It sends name,
     * idCardNo and tel to createPatientIdRet. On flag "0" it shows the new patientId in the field
     * and passes it to createPat. Bad JSON here only prints the stack trace, with no message.
     */
    private void createHisPid(){
    SharedPreferences share = getApplicationContext().getSharedPreferences(
    		"userInfo", Context.MODE_PRIVATE);
		if("".equals(share.getString("idNo", ""))){
			Utils.show(getApplicationContext(), "身份证号码不能为空，请先完善个人基本信息！");
		}else if("".equals(share.getString("name", ""))){
			Utils.show(getApplicationContext(), "姓名不能为空，请先完善个人基本信息！");
		}else{      
    	JSONObject json = new JSONObject();
		try {
			json.put("name", share.getString("name", ""));
			json.put("idCardNo", share.getString("idNo", ""));
			json.put("tel", share.getString("mobileTel", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}  
    	new GetDataTask(json.toString(),"createPatientIdRet","attr"){

			@Override
			protected void onPreExecute() {
				if(progressDialog == null){
					progressDialog = CustomProgressDialog.createDialog(BindPidActivity.this);
					progressDialog.setMessage("正在创建……");
				}
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(String result) {
				progressDialog.dismiss();
				if(StringUtil.notEmpty(result)){
					try {
						JSONObject jo = new JSONObject(result);
						String flag = jo.getString("flag");
						if("0".equals(flag)){
							JSONObject data = jo.getJSONObject("data"); 
							pid.setText(data.getString("patientId"));
							createPat(data.getString("patientId"));
							
						}else{
							Utils.show(getApplicationContext(), jo.getString("err"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}	
				}else{
					Utils.show(getApplicationContext(), "创建就诊号失败!");
				}
			}
    	}.execute();				
		}

    
     }
    
/**
 * Second step of creation: registers the new patientId with the user's name, idNo and mobileTel
 * through createPat. On flag "0" it stores data.subId as securityUserBaseinfoId and the field text
 * as bindingPid, restarts the MQTT service and closes this screen rather than opening
 * MainActivity.
 */
private void createPat(String patientId){
	SharedPreferences share = getApplicationContext().getSharedPreferences(
			"userInfo", Context.MODE_PRIVATE);
	JSONObject json = new JSONObject();
	try {
		json.put("name", share.getString("name", ""));
		json.put("idNo", share.getString("idNo", ""));
		json.put("mobileTel", share.getString("mobileTel", ""));
		json.put("patientId", patientId);
	} catch (JSONException e) {
		e.printStackTrace();
	}

	new GetDataTask(json.toString(),"createPat","attr"){
		
		@Override
		protected void onPreExecute() {
			if(progressDialog == null){
				progressDialog = CustomProgressDialog.createDialog(BindPidActivity.this);
				progressDialog.setMessage("正在创建……");
			}
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
			if(StringUtil.notEmpty(result)){
				try {
					JSONObject jo = new JSONObject(result);
					String flag = jo.getString("flag");
					if("0".equals(flag)){
						JSONObject data = jo.getJSONObject("data");
						//更新共享文件中security_user_baseinfo_id(就诊卡Id)
						SharedPreferences share = BindPidActivity.this.getSharedPreferences(
								"userInfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = share.edit();
						editor.putString("securityUserBaseinfoId", data.getString("subId"));
						// The field holds the same patientId, put there by createHisPid before
						// this call.
						editor.putString("bindingPid", pid.getText().toString().trim());
						editor.commit();
						if (Utils.isWorked(BindPidActivity.this, "com.dallerio.service.MqttService")) {
							MqttService.actionStop(BindPidActivity.this);
						}
						MqttService.actionStart(BindPidActivity.this);
						BindPidActivity.this.finish();
						Utils.show(getApplicationContext(), "绑定就诊卡成功!");
					}else{
						Utils.show(getApplicationContext(), jo.getString("err"));
					}
				} catch (JSONException e) {
					Utils.show(getApplicationContext(), "绑定失败!");
					e.printStackTrace();
				}
			}else{
				Utils.show(getApplicationContext(), "绑定失败!");
			}
		}
	}.execute();		
}

/**
 * Informational dialog: both buttons only close it, so the not-found path ends here without
 * creating anything.
 */
private void alertCreatePidConfirm(String message){
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle("提示");
	builder.setMessage(message);
	builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			
		}
	});
	builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {			
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	});
	
	AlertDialog alertPidConfirmDialog = builder.create();
	alertPidConfirmDialog.show();
}
}
