/*
 * Decodes images from files, byte arrays or resources at a reduced sample size, fits bitmaps to a
 * target size, and encodes them as Base64 PNG text. Each decoder runs BitmapFactory twice: a
 * bounds-only pass fills outWidth and outHeight, sampleSize turns those into a power-of-two
 * inSampleSize, and a second pass decodes the pixels. Every public method returns null instead of
 * throwing when decoding or encoding fails.
 */
package com.caldedex.app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class BitmapUtils {  
    /**
     * Halves the bounds while both sides stay at least minDimension. A view not laid out yet asks
     * for 0; that keeps the full size instead of halving forever.
     */
    private static int sampleSize(BitmapFactory.Options bounds, int minDimension){
        int scale = 1;
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        // Example: a 4000x3000 image with minDimension 500 halves to 2000x1500 (scale 2), then to
        // 1000x750 (scale 4), and stops because 375 is below 500, so the result is 4.
        while(minDimension > 0 && width / 2 >= minDimension && height / 2 >= minDimension) {
            width /= 2;
            height /= 2;
            scale *= 2;
        }
        return scale;
    }

    private static Bitmap decodeSampledFileUnchecked(File file, int minDimension){
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the size is read here, so no pixel memory is allocated for the full image.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            int scale = sampleSize(options, minDimension);
            // Fresh options keep any field set by the bounds pass out of the real decode.
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;    
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            	options.inPurgeable = true;
            }
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch(Exception e){
        }
        return null;
	}
   
    public static Bitmap decodeSampledFile(File file, int minDimension){
		if(file == null){
			return null;
		} else if(!file.exists()){
			return null;
		}		
		return decodeSampledFileUnchecked(file, minDimension);
	}
    
    public static Bitmap decodeSampledBytes(byte[] data, int minDimension){
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // A null array throws inside the try, so the method returns null.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int scale = sampleSize(options, minDimension);
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;    
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            	options.inPurgeable = true;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch(Exception e){
        }
        return null;
    }
	
	public static Bitmap decodeSampledResource(Resources res, int resId, int minDimension){
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            int scale = sampleSize(options, minDimension);
            // Unlike the other decoders, this one reuses the same options object, so
            // inJustDecodeBounds must be cleared here or the second pass would again return no
            // bitmap.
            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;  
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            	options.inPurgeable = true;
            }
            return BitmapFactory.decodeResource(res, resId, options);
        } catch(Exception e){
        }
        return null;
	}
	
	public static Bitmap scaleCenterCrop(Bitmap source, int newWidth, int newHeight){   
		if(source == null){
			return null;
		}	
		Bitmap dest = null;
		try {
	        Bitmap.Config sourceConfig = source.getConfig();
	        if(sourceConfig != null){
		        int sourceWidth = source.getWidth();
		        int sourceHeight = source.getHeight();	 
			   
		        float xScale = (float) newWidth / sourceWidth;
		        float yScale = (float) newHeight / sourceHeight;
		        // Taking the larger factor makes the scaled image cover the whole target, and the
		        // overflow on one axis is split equally and drawn off the canvas. Example: fitting
		        // 200x100 into 100x100 gives scales 0.5 and 1, so the image stays 200x100 at left
		        // -50 and 50 pixels are cut from each side.
		        float scale = Math.max(xScale, yScale);
		          	   
		        float scaledWidth = scale * sourceWidth;
		        float scaledHeight = scale * sourceHeight;
		        float left = (newWidth - scaledWidth) / 2;
		        float top = (newHeight - scaledHeight) / 2;
			       	   
		        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);   
		        dest = Bitmap.createBitmap(newWidth, newHeight, sourceConfig);   
		        Canvas canvas = new Canvas(dest);   
		        canvas.drawBitmap(source, null, targetRect, null);   
		        	   
		        return dest;
	        } else {
	        	// With no config to copy, the source is instead stretched to the exact size,
	        	// ignoring its aspect ratio.
	        	return Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
	        }
		} catch(Exception e){
		}
		// Reached only on an exception: null if allocation failed, or the already created bitmap
		// if drawing failed afterwards.
		return dest;
	}   
    
    public static String toBase64Png(Bitmap bitmap){
    	if(bitmap == null){
    		return null;
    	}
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// Quality 100 has no effect for lossless PNG, and Base64.DEFAULT output contains line
			// breaks.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
		} catch (Exception e) {
		}
		return null;
    }
}
