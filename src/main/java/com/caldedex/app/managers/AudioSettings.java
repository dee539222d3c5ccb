/*
 * Declares the AudioMode values, each with a fixed int code, and exposes a static shared instance.
 */
package com.caldedex.app.managers;

public class AudioSettings {
	
	private static AudioSettings instance;
	
	public static enum AudioMode {
		DEFAULT(0), AUDIO(1);		
		private final int code;
		
		private AudioMode(int code) {
			this.code = code;
		}
	};
	
	public static AudioSettings getInstance() {
		return instance;
	}
}
