/*
 * Posts one JSON string as a URL-encoded form field and hands the UTF-8 response text to
 * onPostExecute, or null on any non-200 status or I/O error. The request runs in doInBackground
 * off the main thread. Subclasses override onPreExecute and onPostExecute, which AsyncTask runs on
 * the main thread.
 */
package com.dallerio.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 访问后台：把 json 以表单字段 paramName 提交到 baseUrl + methodName，
 * 应答文本（失败时为 null）交给 onPostExecute
 */
public class GetDataTask extends AsyncTask<Void, Void, String> {

	/** 后台地址，方法名接在其后 */
	public static String baseUrl = "http://127.0.0.1:8080/";

	private final String json;
	private final String methodName;
	private final String paramName;

	public GetDataTask(String json, String methodName, String paramName) {
		this.json = json;
		this.methodName = methodName;
		this.paramName = paramName;
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(baseUrl + methodName).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			// Writing a request body turns the request into a POST.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// For example, json {"idNo":"1"} with paramName attr sends
			// attr=%7B%22idNo%22%3A%221%22%7D.
			out.write((paramName + "=" + URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			// Connect or read timeouts of 15 s each also end here, so callers see null exactly as
			// for a failed status.
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
