/*
 * Runs on a background thread to turn exactly one Uri into a Bitmap, with the path chosen by the
 * Source given at construction. CONTENT reads the whole stream through the ContentResolver, then
 * sample-decodes and center-crops it to the requested size. REMOTE fetches through the shared
 * HttpClient. Any failure, bad argument or other source gives a null Bitmap instead of an
 * exception.
 */
package com.caldedex.app.images;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.caldedex.app.util.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class LoadBitmapTask extends AsyncTask<Uri, Integer, Bitmap> {

	public static enum Source { CONTENT, LOCAL, REMOTE };
	
	private int reqWidth;
	private int reqHeight;
	private ContentResolver resolver;
	private Source source;
	
	protected LoadBitmapTask(Source source, ContentResolver resolver, int reqWidth, int reqHeight) {
		this.source = source;
		this.resolver = resolver;
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}
	
	@Override
	protected Bitmap doInBackground(Uri... params) {
		return this.decodeUri(params);
	}
	
	
	protected Bitmap decodeUri( Uri... params ) {
		// Exactly one Uri is accepted; for example, passing two returns null without decoding
		// either.
		if( params.length > 1 || params.length == 0 ) 
			return null;
		
		Uri imgUri = params[0];		
		if( imgUri == null ) return null; //can't decode a bitmap
				
		Bitmap bitmap = null;
		String strUri = imgUri.toString();
				
		if( this.source == Source.CONTENT ) {
			bitmap = this.decodeContentUri(strUri);
			
		}
		else if( this.source == Source.REMOTE ) {
			bitmap = this.downloadBitmap(strUri);
		}
		
		return bitmap;
	}


	private Bitmap decodeContentUri(String strUri) {
		if( strUri == null ) return null;
				
		if( !strUri.contains("content://") ) {
			//un-supported URI
			//this would mean that the caller has gotten their inputs wrong.
			return null;
		}
			
		if( this.resolver == null ) return null;
		
		Bitmap bitmap = null;		
		// The stream closes when the block ends, and any exception, including a failed open,
		// leaves bitmap null.
		try( InputStream inStream = this.resolver.openInputStream(Uri.parse(strUri)) ) {
			
			//here we have no way by which to validate the bitmap from riff raff
			//we can only create a sampled bitmap from it...
			
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];			
			// The stream is copied fully into memory in 1024-byte chunks, because the decoder
			// takes a byte array.
			for(int bytesRead = 0; (bytesRead = inStream.read(buffer)) != -1;) {
				outStream.write(buffer, 0, bytesRead);
			}
			
			byte[] result = outStream.toByteArray();
			// The bytes are decoded against reqWidth, and that result is cropped with both
			// reqWidth and reqHeight.
			bitmap = BitmapUtils.scaleCenterCrop(BitmapUtils.decodeSampledBytes(result, this.reqWidth), this.reqWidth, this.reqHeight);
			
			outStream.flush();
			outStream.close();
		}
		catch( Exception ex ) {
		}
		
		return bitmap;		
	}

	
	private Bitmap downloadBitmap(String strUri) {
		if( strUri == null ) return null;
		// A null or empty URL returns null without using the shared client.
		if( strUri.isEmpty() ) return null;
		
		Bitmap bitmap = null;
		HttpClient client = HttpClient.getInstance();
		if( client != null ) {
			try {
				// The URL must be set on the shared client before fetchBitmap; an IOException or a
				// missing client returns null.
				client.setUrl(strUri);
				bitmap = client.fetchBitmap();				
				
			} 
			catch (IOException e) {
			}
		}
		
		return bitmap;
	}
}
