/*
 * Converts density-independent pixels to screen pixels using the context's display metrics,
 * returning 0 whenever the context, its resources or its metrics are null.
 */
package com.caldedex.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DimensionUtils {
	
    public static float dipToPx(float dip, Context context){
    	if(context == null){
    		return 0;
    	}
    	Resources res = context.getResources();
    	if(res == null){
    		return 0;
    	}
    	DisplayMetrics dm = res.getDisplayMetrics();
    	if(dm == null){
    		return 0;
    	}
    	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, dm);
    }

}
