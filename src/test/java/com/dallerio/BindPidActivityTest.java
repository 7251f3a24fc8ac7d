/*
 * Drives BindPidActivity against the backend. It covers binding a typed, looked-up or scanned
 * number, a refused repeat, an unknown number, adopting the server's existing binding, unbinding,
 * and the GetPatientIdActivity lookup. Each binding is checked through assertBound, which reads
 * the userInfo preferences and the next started service.
 */
package com.dallerio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ListView;
import android.widget.TextView;

import com.dallerio.basic.activity.BindPidActivity;
import com.dallerio.basic.activity.GetPatientIdActivity;
import com.dallerio.basic.activity.MainActivity;
import com.dallerio.service.MqttService;
import com.dallerio.zxing.camera.activity.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.linheUserPhone.R;

import java.util.Arrays;
import java.util.Collections;

import hospital.AppStart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class BindPidActivityTest extends BackendTest {

	/**
	 * Checks both stored preference values and that MqttService was the next service started;
	 * getNextStartedService consumes it, so each call expects one fresh start.
	 */
	private void assertBound(String pid, String securityId) {
		assertEquals(pid, prefs("userInfo").getString("bindingPid", null));
		assertEquals(securityId, prefs("userInfo").getString("securityUserBaseinfoId", null));
		assertEquals(MqttService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void typedNumberBindsAndTheSameNumberAgainIsRefused() throws Exception {
		BindPidActivity bind = Robolectric.setupActivity(BindPidActivity.class);
		type(bind, R.id.pid, "10001");
		click(bind, R.id.bind);
		untilStarted(MainActivity.class);
		untilToast("绑定就诊卡成功!");
		assertBound("10001", "S10001");

		// A second click on the same screen must end in the repeat-binding toast.
		click(bind, R.id.bind);
		untilToast("您已绑定就诊卡，请勿重复绑定！");
	}

	@Test
	public void unknownNumberShowsTheServersError() throws Exception {
		BindPidActivity bind = Robolectric.setupActivity(BindPidActivity.class);
		type(bind, R.id.pid, "99999");
		click(bind, R.id.bind);
		untilToast("未找到该就诊号，请核对后重新输入");
		assertEquals("", prefs("userInfo").getString("bindingPid", ""));
	}

	@Test
	public void bindingTheServerAlreadyHoldsIsStoredInstead() throws Exception {
		// The server already links u1 to 10002, so although 10001 is typed, the stored values are
		// the server's 10002 and S10002.
		backend.bind("u1", "10002");
		BindPidActivity bind = Robolectric.setupActivity(BindPidActivity.class);
		type(bind, R.id.pid, "10001");
		click(bind, R.id.bind);
		untilToast("您已绑定就诊卡，请勿重复绑定！");
		assertBound("10002", "S10002");
	}

	@Test
	public void emptyFieldLooksUpNumbersOnlyWhenTheTenantAllows() throws Exception {
		BindPidActivity bind = Robolectric.setupActivity(BindPidActivity.class);
		click(bind, R.id.bind);
		untilToast("请输入就诊号！");

		// After signing in again with "1" and storing an ID number, the empty field leads to a
		// number lookup instead of the prompt.
		AppStart.signIn(app, "1");
		prefs("userInfo").edit().putString("idNo", "440305197805205612").commit();
		click(bind, R.id.bind);
		// This ID number has no records, so a 提示 dialog carries the no-records message.
		assertEquals("未查询到该患者的就诊信息！请去医院窗口办理就诊卡",
				shadowOf(untilDialog("提示")).getMessage().toString());

		prefs("userInfo").edit().putString("idNo", "320502198511120049").commit();
		click(bind, R.id.bind);
		AlertDialog choice = untilDialog("请选择就诊号");
		ListView items = choice.getListView();
		assertEquals(2, items.getCount());
		// This ID has two numbers and item 1 is chosen, so 10003 is bound rather than 10002.
		shadowOf(choice).clickOnItem(1);
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		untilStarted(MainActivity.class);
		assertBound("10003", "S10003");
	}

	@Test
	public void scannedCodeFillsTheFieldAndBinds() throws Exception {
		BindPidActivity bind = Robolectric.setupActivity(BindPidActivity.class);
		click(bind, R.id.binding_scan);
		// The scan button starts CaptureActivity for a result; its intent is reused both to build
		// the capture screen and to deliver the result back.
		Intent scan = shadowOf(bind).getNextStartedActivityForResult().intent;
		// Granted before setup so that onResume opens the camera instead of requesting the
		// permission.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, scan).setup();
		CaptureActivity capture = controller.get();
		// The camera is read from the private field because only the activity holds it.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An all-zero frame of 1.5 bytes per pixel holds no code, so the screen must keep
		// scanning.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertEquals(false, capture.isFinishing());

		shadowOf(camera).invokePreviewCallback(qrFrame("10002", size.width, size.height));
		assertEquals(CaptureActivity.RESULT_SCAN, shadowOf(capture).getResultCode());
		// Pausing must release the camera that onResume opened.
		controller.pause();
		assertEquals(true, shadowOf(camera).isReleased());

		// Delivering the result by hand fills the number field, and binding follows with no
		// further click.
		shadowOf(bind).receiveResult(scan, CaptureActivity.RESULT_SCAN, shadowOf(capture).getResultIntent());
		assertEquals("10002", ((TextView) bind.findViewById(R.id.pid)).getText().toString());
		untilStarted(MainActivity.class);
		assertBound("10002", "S10002");
	}

	/** An NV21 preview frame showing a QR code of the text. */
	private static byte[] qrFrame(String text, int width, int height) throws Exception {
		// The code is encoded height pixels square and drawn in the top-left of the luminance
		// plane as 0 on a background of 255. The chroma bytes stay 255 and the scanner does not
		// read them. Drawing assumes width is at least height.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < height; x++) {
				if (code.get(x, y)) {
					frame[y * width + x] = 0;
				}
			}
		}
		return frame;
	}

	@Test
	public void unbindAfterConfirmingEmptiesThePrefsAndStopsTheService() throws Exception {
		backend.bind("u1", "10001");
		prefs("userInfo").edit().putString("bindingPid", "10001").putString("securityUserBaseinfoId", "S10001").commit();
		// Reporting MqttService as running makes Utils.isWorked return true for it, so the unbind
		// path has a service to stop.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, MqttService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		BindPidActivity bind = Robolectric.setupActivity(BindPidActivity.class);
		// With a binding already stored, the bind button reads 解绑.
		assertEquals("解绑", ((TextView) bind.findViewById(R.id.bind)).getText().toString());
		click(bind, R.id.bind);
		untilDialog("提示").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		untilStarted(MainActivity.class);
		untilToast("您已成功解除绑定的就诊号");
		// Unbinding stores empty strings rather than removing the keys, since the null default
		// would otherwise come back.
		assertEquals("", prefs("userInfo").getString("bindingPid", null));
		assertEquals("", prefs("userInfo").getString("securityUserBaseinfoId", null));
		assertEquals(MqttService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void getPatientIdListsTheNumbersOfAnIdNumber() throws Exception {
		BindPidActivity bind = Robolectric.setupActivity(BindPidActivity.class);
		click(bind, R.id.get_patient_id);
		GetPatientIdActivity get = Robolectric.buildActivity(GetPatientIdActivity.class,
				untilStarted(GetPatientIdActivity.class)).setup().get();
		click(get, R.id.query_patient_id);
		untilToast("请输入身份证号");

		type(get, R.id.id_no_edit, "320502198511120049");
		click(get, R.id.query_patient_id);
		ListView list = (ListView) get.findViewById(R.id.patient_id_list);
		until(() -> list.getAdapter() != null);
		// 320502198511120049 has two numbers, listed in the order the server returns them.
		assertEquals(Arrays.asList("10002", "10003"), Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1)));

		type(get, R.id.id_no_edit, "440305197805205612");
		click(get, R.id.query_patient_id);
		untilToast("未查询到该身份证号的就诊号");
	}
}
