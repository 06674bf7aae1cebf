/*
 * Carries one bitmap-capture request between captureBitmap and the GL thread. request stores the
 * centre and size, sets mode 0 and creates a fresh latch. onDrawFrame renders into bitmap and
 * counts the latch down, and captureBitmap then sets mode back to -1.
 */
package com.esri.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

class RenderRequest {
	private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	AtomicBoolean renderRequested = new AtomicBoolean(false);
	Bitmap bitmap;
	CountDownLatch done = null;
	/**
	 * In onDrawFrame, -1 and 1 mean normal rendering and 0 means a capture is pending.
	 */
	short mode = -1;
	float centerX = 0, centerY = 0;
	int width = 0, height = 0;

	RenderRequest() {
		RenderRequest.decodeOptions.inPurgeable = true;
	}

	void request(final float centerX, final float centerY, final int width, final int height) {
		this.centerX = centerX;
		this.centerY = centerY;
		this.width = width;
		this.height = height;
		this.mode = 0;
		this.done = new CountDownLatch(1);
	}

	public boolean isComplete() {
		return this.mode == 1;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
