/*
 * Stand-in for the hospital's backend, which can't be had here. It answers the methods that the
 * app's GetDataTask calls, working on hospital records, users' bindings and users' common patients
 * kept in memory; the records start from stubs/patients.json.
 */
package hospital;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves a JSON-over-HTTP API on a free loopback port, keeping patient records loaded from a file,
 * user-to-patient bindings and per-user saved patients in memory. handle reads the whole body as
 * one form field, name=URL-encoded JSON, takes the method from the path after its leading slash,
 * and passes both to the synchronized answer, which switches on the method; most methods reply
 * with flag "0" plus optional data or flag "1" plus an error. Any JSONException, from a malformed
 * body or a missing required field, also becomes a flag "1" reply. Every reply has HTTP status
 * 200, and stop frees the port.
 */
public class HospitalBackend implements HttpHandler {

	private final List<JSONObject> records = new ArrayList<>();
	/** userId -> bound patientId */
	private final Map<String, String> bindings = new HashMap<>();
	/** userId -> saved common patients */
	private final Map<String, JSONArray> commonPatients = new HashMap<>();
	private int nextNumber = 20001;
	private final HttpServer server;

	/** Loads the records and serves on a free loopback port. */
	public HospitalBackend() throws IOException, JSONException {
		JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/patients.json")),
				StandardCharsets.UTF_8));
		for (int i = 0; i < data.length(); i++) {
			records.add(data.getJSONObject(i));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** The base address for GetDataTask. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		String form = body.toString("UTF-8");
		int eq = form.indexOf('=');
		String reply;
		try {
			reply = answer(exchange.getRequestURI().getPath().substring(1), form.substring(0, Math.max(eq, 0)),
					new JSONObject(URLDecoder.decode(form.substring(eq + 1), "UTF-8"))).toString();
		} catch (JSONException e) {
			reply = "{\"flag\":\"1\",\"err\":\"请求格式错误\"}";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/** One call of a method, as the HTTP handler makes it; also read by tests. */
	public synchronized JSONObject answer(String method, String field, JSONObject q) throws JSONException {
		if (!field.equals("bindingClinicCard".equals(method) ? "jsonString" : "attr")) {
			return fail("参数名错误");
		}
		switch (method) {
		case "isExist":
			return record(q.optString("patientId")) != null ? ok(null) : fail("该就诊号不存在");
		case "getPatientInfos": {
			JSONObject r = record(q.optString("patientId"));
			if (r == null) {
				return fail("该就诊号不存在");
			}
			return ok(new JSONObject().put("patientId", r.get("patientId")).put("name", r.get("name"))
					.put("idNo", r.get("idNo")).put("securityId", r.get("securityId")));
		}
		case "saveCommonPatient": {
			JSONArray saved = commonPatients(q.optString("phone_user_id"));
			for (int i = 0; i < saved.length(); i++) {
				if (saved.getJSONObject(i).optString("binding_pid").equals(q.optString("binding_pid"))) {
					return fail("该就诊人已添加");
				}
			}
			saved.put(q);
			return ok(null);
		}
		case "getCommonPatients":
			return ok(commonPatients(q.optString("phone_user_id")));
		case "getPatients": {
			JSONArray found = new JSONArray();
			String idNo = q.optString("idNo");
			for (JSONObject r : records) {
				if (!idNo.isEmpty() && idNo.equals(r.getString("idNo"))) {
					found.put(new JSONObject().put("patientId", r.get("patientId")));
				}
			}
			return ok(found);
		}
		case "createPatientIdRet":
			if (q.optString("name").isEmpty() || q.optString("idCardNo").isEmpty()) {
				return fail("姓名和身份证号不能为空");
			}
			while (record(String.valueOf(nextNumber)) != null) {
				nextNumber++;
			}
			return ok(new JSONObject().put("patientId", String.valueOf(nextNumber++)));
		case "createPat": {
			String securityId = "S" + q.getString("patientId");
			records.add(new JSONObject().put("patientId", q.getString("patientId")).put("name", q.optString("name"))
					.put("idNo", q.optString("idNo")).put("tel", q.optString("mobileTel"))
					.put("securityId", securityId));
			return ok(new JSONObject().put("subId", securityId));
		}
		case "queryUserinfo": {
			JSONObject r = record(bindings.get(q.optString("userId")));
			return new JSONObject().put("ret", "200").put("info", new JSONObject()
					.put("bindingPid", r == null ? "" : r.get("patientId"))
					.put("securityUserBaseinfoId", r == null ? "" : r.get("securityId")));
		}
		case "bindingClinicCard": {
			JSONObject r = record(q.optString("bindPid"));
			if (r == null) {
				return fail("未找到该就诊号，请核对后重新输入");
			}
			bindings.put(q.optString("userId"), r.getString("patientId"));
			return ok(new JSONObject().put("requestId", r.get("securityId")));
		}
		case "removePid":
			return bindings.remove(q.optString("userId")) != null ? ok(null) : fail("您还没有绑定就诊号");
		default:
			return fail("未知的方法 " + method);
		}
	}

	/** Binds a user as the hospital's staff would, outside the app. */
	public synchronized void bind(String userId, String patientId) {
		bindings.put(userId, patientId);
	}

	private JSONObject record(String patientId) throws JSONException {
		for (JSONObject r : records) {
			if (r.getString("patientId").equals(patientId)) {
				return r;
			}
		}
		return null;
	}

	private JSONArray commonPatients(String userId) {
		if (!commonPatients.containsKey(userId)) {
			commonPatients.put(userId, new JSONArray());
		}
		return commonPatients.get(userId);
	}

	private static JSONObject ok(Object data) throws JSONException {
		JSONObject reply = new JSONObject().put("flag", "0");
		return data == null ? reply : reply.put("data", data);
	}

	private static JSONObject fail(String err) throws JSONException {
		return new JSONObject().put("flag", "1").put("err", err);
	}
}
