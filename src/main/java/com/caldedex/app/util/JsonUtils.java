package com.caldedex.app.util;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Random;

public class JsonUtils {

	private static final Random random = new Random();

	/**
	 * A random whole number from min to max, both included. The bounds may come in either order.
	 */
	public static int randomBetween(int min, int max) {
		int low = Math.min(min, max);
		int high = Math.max(min, max);

		return low + random.nextInt(high - low + 1);
	}

	/**
	 * The value as an array: an array as it is, a string holding a JSON array parsed, any other
	 * value as a one-element array. Null gives an empty array.
	 */
	public static JSONArray asArray(Object value) throws JSONException {
		if(value == null) {
			return new JSONArray();
		}

		if(value instanceof JSONArray) {
			return (JSONArray) value;
		}

		if(value instanceof String && ((String) value).trim().startsWith("[")) {
			return new JSONArray((String) value);
		}

		return new JSONArray().put(value);
	}
}
