package com.esri.android.map;

import android.graphics.Bitmap;

/**
 * 
 * Interface to implement a custom image filter.
 *
 */
public interface ImageFilter {
	
	/**
	 * Implemented by developer to perform image processing on the bitmap. 
	 * @param bitmap the input raw bitmap.
	 * @return Original input bitmap unchanged, or in case of bitmap change, the new modified bitmap should
	 * be returned.
	 */
	public Bitmap applyFilter(Bitmap bitmap);

}
