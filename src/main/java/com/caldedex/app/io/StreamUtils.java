/*
 * Reads a whole stream as UTF-8 into one string and closes the stream when done. readLine strips
 * line terminators and none are added back, so "a\nb" becomes "ab". A null stream, or one holding
 * only line breaks, gives null.
 */
package com.caldedex.app.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {

	public static String readStreamToString(InputStream inputStream) throws IOException {
		if(inputStream == null) { return null; }

		StringBuilder stringBuilder = new StringBuilder();
		try(BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"))) {
			String currentLine;

			while((currentLine = bufferedReader.readLine()) != null) {
				stringBuilder.append(currentLine);
			}
		}

		return stringBuilder.length() == 0 ? null : stringBuilder.toString();
	}
	
}
