package com.caldedex.app.crypto;

import android.util.Base64;

public class StringCipher {
	
	/**
	 * Encrypt the supplied plainSource with the supplied password and encode the result as Base64.
	 * 
	 * @param plainSource Source string to be encrypted
	 * @param password Encryption password
	 * @return Encrypted string or null if an exception occurs 
	 */
	public static String encrypt(String plainSource, String password){		
		if(plainSource == null){
			return null;		
		} else if(password == null){
			return null;
		}	
		try { 	
			char[] plaintextChars = plainSource.toCharArray();
			char[] passwordChars = password.toCharArray();
			int textLength = plaintextChars.length;
			int passwordLength = passwordChars.length;
			char[] encryptedChars = new char[textLength];
			for(int i = 0; i < plaintextChars.length; i++){
				encryptedChars[i] = (char) (plaintextChars[i] ^ passwordChars[i % passwordLength]);
			}
			return Base64.encodeToString(new String(encryptedChars).getBytes(), Base64.DEFAULT);
		} catch (Exception e)	{
			return null;
		}
	}
	
	/**
	 * Decrypt the supplied encryptedSource from Base64 to a String with the supplied password.
	 * 
	 * @param encryptedSource Source string to be decrypted
	 * @param password Decryption password
	 * @return Decrypted string or null if an exception occurs 
	 */
	public static String decrypt(String encryptedSource, String password)	{
		if(encryptedSource == null){
			return null;		
		} else if(password == null){
			return null;
		}
		try { 		
			String encrypted = new String(Base64.decode(encryptedSource, Base64.DEFAULT));
		    char[] passwordChars = password.toCharArray();	     
		    char[] encryptedChars = encrypted.toCharArray();
		    int passwordLength = passwordChars.length;
		    int textLength = encryptedChars.length;
		    char[] decryptedChars = new char[textLength];		    
		    for(int i = 0; i < textLength; i++){
		    	decryptedChars[i] = (char) (encryptedChars[i] ^ passwordChars[i % passwordLength]);
		    }

			return new String(decryptedChars);
		} catch (Exception e) 	{
		}
		return null;
	}
}
