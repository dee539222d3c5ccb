/*
 * Writes a bitmap as PNG or raw bytes to a file and reads a whole file back into memory. Each
 * stream is closed by try-with-resources even when an IOException propagates to the caller.
 */
package com.caldedex.app.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils {
	
	public static void saveBitmapAsPng(Bitmap bitmap, File targetFile) throws IOException{
		if(bitmap == null){
			return;
        } else if(targetFile == null){
        	return;
        }
		try(FileOutputStream outputStream = new FileOutputStream(targetFile)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			outputStream.flush();
		}
	}	

	public static void writeBytes(byte[] data, File targetFile) throws IOException{
        // An existing file is truncated and overwritten, not appended to.
        try(FileOutputStream outputStream = new FileOutputStream(targetFile)) {
            outputStream.write(data);
        }
	}
	
	public static byte[] readBytes(File srcFile) throws IOException{
        try(RandomAccessFile raf = new RandomAccessFile(srcFile, "r")) {
			// The whole file is held in one array sized from the file's length at open time.
			byte[] bytes = new byte[(int) raf.length()];
			raf.readFully(bytes);
			return bytes;
		}
	}
}
