/*
 * Drives the add-patient form against the backend. It covers field checks in order, saving with a
 * matching number, detail mismatches, choosing among found numbers, creating a new number, and the
 * relationship popup. A successful save must finish the form and open CommonPatientListActivty;
 * listOpensAndShowsTheOnlyEntry checks that list against the backend's own list for u1.
 */
package com.dallerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dallerio.commonpatient.activity.CommonPatientAddActivity;
import com.dallerio.commonpatient.activity.CommonPatientListActivty;
import com.linheUserPhone.R;

import hospital.AppStart;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class CommonPatientAddActivityTest extends BackendTest {

	private CommonPatientAddActivity form;

	@Before
	public void openForm() {
		form = Robolectric.setupActivity(CommonPatientAddActivity.class);
	}

	/**
	 * All five fields are overwritten each time, so one form can be reused across steps.
	 */
	private void fill(String name, String idNo, String phone, String relationship, String pid) {
		type(form, R.id.common_add_patient_name_edit, name);
		type(form, R.id.common_add_patient_idNo_edit, idNo);
		type(form, R.id.common_add_patient_phone_edit, phone);
		type(form, R.id.common_add_patient_relationship_edit, relationship);
		type(form, R.id.common_add_patient_pid_edit, pid);
	}

	/** Submits, waits for the list screen and returns the entry the backend saved. */
	private JSONObject submitUntilSaved() throws Exception {
		click(form, R.id.complete_common_patient);
		return listOpensAndShowsTheOnlyEntry();
	}

	private JSONObject listOpensAndShowsTheOnlyEntry() throws Exception {
		CommonPatientListActivty list = Robolectric
				.buildActivity(CommonPatientListActivty.class, untilStarted(CommonPatientListActivty.class)).setup().get();
		assertTrue(form.isFinishing());
		// Asks the backend directly, bypassing the app, so the entry compared is what was actually
		// stored.
		JSONArray saved = backend.answer("getCommonPatients", "attr", new JSONObject().put("phone_user_id", "u1"))
				.getJSONArray("data");
		assertEquals(1, saved.length());
		JSONObject entry = saved.getJSONObject(0);
		ListView shown = (ListView) list.findViewById(R.id.common_patient_list);
		until(() -> shown.getAdapter() != null);
		// The row must read name, four spaces, binding_pid, as CommonPatientListActivty builds it.
		assertEquals(entry.getString("name") + "    " + entry.getString("binding_pid"), shown.getItemAtPosition(0));
		return entry;
	}

	@Test
	public void fieldChecksStopAtTheFirstFailure() throws Exception {
		// Each row makes one more field valid, so the expected toast is the first failing check.
		// Row three has a wrong check digit, row four an impossible 30 February, and row six a
		// 10-digit phone.
		String[][] steps = {
				{ "", "", "", "", "姓名不能为空" },
				{ "张三", "", "", "", "身份证不能为空" },
				{ "张三", "110101199003071234", "", "", "身份证号码不正确，请重新输入" },
				{ "张三", "110101199002301236", "", "", "身份证号码不正确，请重新输入" },
				{ "张三", "110101199003071233", "", "", "手机号不能为空" },
				{ "张三", "110101199003071233", "1380000000", "", "手机号码不正确，请重新输入" },
				{ "张三", "110101199003071233", "13800000001", "", "请选择一种关系" },
				{ "张三", "110101199003071233", "13800000001", "朋友", "请输入就诊号" } };
		for (String[] step : steps) {
			fill(step[0], step[1], step[2], step[3], "");
			click(form, R.id.complete_common_patient);
			untilToast(step[4]);
		}
	}

	@Test
	public void patientWithAMatchingNumberIsSavedAndListed() throws Exception {
		fill("张三", "110101199003071233", "13800000001", "朋友", "10001");
		JSONObject saved = submitUntilSaved();
		assertEquals("10001", saved.getString("binding_pid"));
		assertEquals("S10001", saved.getString("security_user_baseinfo_id"));
		// Values observed for this input are sex id 1 and 朋友 sent as relationship 101; in the
		// other tests 亲属 maps to 100 and 其他 to 80.
		assertEquals("1", saved.getString("comm_config_sex_id"));
		assertEquals("101", saved.getString("relationship"));
		assertEquals("13800000001", saved.getString("mobel_phone"));
	}

	@Test
	public void detailsAreCheckedAgainstTheRecord() throws Exception {
		fill("张三", "110101199003071233", "13800000001", "亲属", "99999");
		click(form, R.id.complete_common_patient);
		// 99999 has no record, so the not-found text is shown.
		untilToast("该就诊号不存在");

		fill("张四", "110101199003071233", "13800000001", "亲属", "10001");
		click(form, R.id.complete_common_patient);
		// The right number and ID with a different name must be refused.
		untilToast("就诊人信息不匹配,请重新填写");

		// the record of 10004 has no ID number: name and number are enough
		fill("王五", "440305197805205612", "13700000004", "其他", "10004");
		assertEquals("80", submitUntilSaved().getString("relationship"));
	}

	@Test
	public void withoutANumberTheFoundNumbersAreOffered() throws Exception {
		// With the "1" sign-in and an empty number, submitting looks up the numbers for the ID and
		// offers them in a dialog.
		AppStart.signIn(app, "1");
		fill("李四", "320502198511120049", "13900000002", "亲属", "");
		click(form, R.id.complete_common_patient);
		AlertDialog choice = untilDialog("请选择就诊号");
		// Item 1 is 10003; this ID gives sex id 2, and 亲属 gives relationship 100.
		shadowOf(choice).clickOnItem(1);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JSONObject saved = listOpensAndShowsTheOnlyEntry();
		assertEquals("10003", saved.getString("binding_pid"));
		assertEquals("S10003", saved.getString("security_user_baseinfo_id"));
		assertEquals("2", saved.getString("comm_config_sex_id"));
		assertEquals("100", saved.getString("relationship"));
	}

	@Test
	public void withoutANumberOrARecordANewNumberIsCreated() throws Exception {
		AppStart.signIn(app, "1");
		fill("赵六", "440305197805205612", "13600000006", "朋友", "");
		click(form, R.id.complete_common_patient);
		// No records exist for this ID, so two confirmations follow, 提示 and then 添加失败, after which
		// the new number 20001 is saved.
		untilDialog("提示").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		untilDialog("添加失败").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		JSONObject saved = listOpensAndShowsTheOnlyEntry();
		String pid = saved.getString("binding_pid");
		assertEquals("20001", pid);
		assertEquals("S20001", saved.getString("security_user_baseinfo_id"));
		// The new number's record must carry the typed name, read back through getPatientInfos.
		JSONObject record = backend.answer("getPatientInfos", "attr", new JSONObject().put("patientId", pid));
		assertEquals("赵六", record.getJSONObject("data").getString("name"));
	}

	@Test
	public void relationshipPopupWritesTheChosenLabel() {
		TextView field = (TextView) form.findViewById(R.id.common_add_patient_relationship_edit);
		// Choices and labels are matched by index; each click must write its label and dismiss the
		// popup.
		int[] choices = { R.id.qinshu, R.id.pengyou, R.id.qita };
		String[] labels = { "亲属", "朋友", "其他" };
		for (int i = 0; i < choices.length; i++) {
			field.performClick();
			PopupWindow popup = shadowOf(app).getLatestPopupWindow();
			popup.getContentView().findViewById(choices[i]).performClick();
			assertEquals(labels[i], field.getText().toString());
			assertFalse(popup.isShowing());
		}
		field.performClick();
		// Cancelling leaves the last label, 其他, untouched.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.quxiao).performClick();
		assertEquals("其他", field.getText().toString());
	}
}
