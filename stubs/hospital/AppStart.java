/*
 * The start: the host's part. Robolectric is this app's host here, as there is no device. It starts
 * the stand-in hospital backend, points GetDataTask at it, writes the signed-in user's prefs as the
 * missing sign-in and start-up code would, launches MainActivity and prints what its screen shows.
 * Run it with: mvn test -Dtest=AppStart
 */
package hospital;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallerio.basic.activity.MainActivity;
import com.dallerio.util.GetDataTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	/** What sign-in writes for the signed-in user, and the tenant settings start-up writes. */
	public static void signIn(Context context, String patientIdCanBeEmpty) {
		context.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("userId", "u1")
				.putString("name", "李四").putString("idNo", "320502198511120049")
				.putString("mobileTel", "13900000002").commit();
		context.getSharedPreferences("tenantConfig", Context.MODE_PRIVATE).edit()
				.putString("PATIENT_ID_CAN_BE_EMPTY", patientIdCanBeEmpty).commit();
	}

	@Test
	public void start() throws Exception {
		HospitalBackend backend = new HospitalBackend();
		GetDataTask.baseUrl = backend.baseUrl();
		signIn(RuntimeEnvironment.getApplication(), "1");
		System.out.println("stand-in backend at " + backend.baseUrl());
		print(Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView());
		backend.stop();
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("[" + ((TextView) view).getText() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
