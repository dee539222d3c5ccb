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
	 * The array as it is.
	 */
	public static JSONArray asArray(JSONArray value) throws JSONException {
		return value;
	}
}
