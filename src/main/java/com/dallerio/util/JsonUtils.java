/*
 * Wraps one shared Gson instance so that malformed JSON yields null instead of an exception;
 * callers must null-check the result.
 */
package com.dallerio.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtils {

	private static final Gson GSON = new Gson();

	/** 解析失败时返回 null */
	public static <T> T fromJson(String json, Class<T> cls) {
		try {
			return GSON.fromJson(json, cls);
		} catch (JsonParseException e) {
			return null;
		}
	}
}
