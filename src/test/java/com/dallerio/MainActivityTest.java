/*
 * Checks that the launcher opens MainActivity, that its two entries start the bind and add
 * screens, and that each screen's back control finishes it.
 */
package com.dallerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dallerio.basic.activity.BindPidActivity;
import com.dallerio.basic.activity.GetPatientIdActivity;
import com.dallerio.basic.activity.MainActivity;
import com.dallerio.commonpatient.activity.CommonPatientAddActivity;
import com.dallerio.commonpatient.activity.CommonPatientListActivty;
import com.dallerio.zxing.camera.activity.CaptureActivity;
import com.linheUserPhone.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends BackendTest {

	@Test
	public void launcherOpensHomeWhoseEntriesOpenBothScreens() throws Exception {
		// Resolving the launch intent checks that the launcher entry points at MainActivity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		click(main, R.id.bind_pid_entry);
		// untilStarted consumes the first start, so the second wait sees only the add screen.
		untilStarted(BindPidActivity.class);
		click(main, R.id.common_patient_add_entry);
		untilStarted(CommonPatientAddActivity.class);
	}

	@Test
	public void backButtonFinishesEachScreen() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, BindPidActivity.class,
				GetPatientIdActivity.class, CommonPatientListActivty.class, CaptureActivity.class)) {
			Activity activity = Robolectric.setupActivity(screen);
			click(activity, R.id.backImg);
			assertTrue(screen.getSimpleName(), activity.isFinishing());
		}
		Activity add = Robolectric.setupActivity(CommonPatientAddActivity.class);
		// The add form uses its own back control instead of backImg.
		click(add, R.id.common_patient_add_back_home);
		assertTrue(add.isFinishing());
	}
}
