/*
 * Scans a barcode or QR code from the live camera preview on a SurfaceView, decoding each preview
 * frame with ZXing until one yields text. The camera and the surface can become ready in either
 * order. onResume opens the camera and starts the preview only if the surface already exists;
 * surfaceCreated starts it only if the camera is already open. camera and hasSurface record which
 * of the two is ready. onPause releases the camera every time, so each resume opens it again.
 */
package com.obletia.icongo.android.controller.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Camera barcode/QR scanner. Started for a result; the first code decoded from a preview frame
 * goes back as the String extra "barcode" with RESULT_OK. Back returns no data (cancelled).
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera = null;
	private SurfaceHolder holder = null;
	private boolean hasSurface = false;
	/**
	 * The reader is reused for every frame and reset after each attempt.
	 */
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_scan);

		SurfaceView sv = (SurfaceView) findViewById(R.id.sv_capture_preview);
		holder = sv.getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// From API 23 the camera needs a runtime grant. The screen resumes again after the
		// permission dialog closes, and then opens the camera.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// After a denial, onRequestPermissionsResult calls finish, and the screen can still
			// resume once more; this check keeps it from asking again.
			if (!isFinishing())
				requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
			return;
		}
		try {
			// Camera.open gives the first back-facing camera, or null if there is none; a camera
			// that is busy throws instead.
			camera = Camera.open();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		if (camera == null) {
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Frames are delivered on this (main) thread, each one to onPreviewFrame.
		camera.setPreviewCallback(this);
		if (hasSurface)
			startPreview();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grant list, which a cancelled request gives, counts as a denial.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
			finish();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before release so that no frame arrives for a camera that is
			// already gone.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			// If the display can't be attached, the error is only logged and the preview still
			// starts.
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		hasSurface = true;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		// The camera keeps running; the preview starts again only after the next surfaceCreated.
		hasSurface = false;
	}

	/**
	 * Decodes one NV21 preview frame; the first success returns the text and closes the screen.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Frames can keep arriving between finish and onPause; this check keeps a second result
		// from being set.
		if (isFinishing())
			return;
		// The size is read from the camera parameters for every frame, so it always matches the
		// current data.
		Camera.Size size = cam.getParameters().getPreviewSize();
		String text = decode(data, size.width, size.height);
		if (text != null) {
			Intent intent = new Intent();
			intent.putExtra("barcode", text);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Returns the text of the code found in the frame's luminance (Y) plane, or null if none.
	 */
	private String decode(byte[] data, int width, int height) {
		// Uses the whole frame, from (0,0) to width×height, without a horizontal flip. Only the
		// first width×height bytes, the Y plane, are read.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		try {
			return reader.decode(bitmap).getText();
		} catch (ReaderException e) {
			return null;
		} finally {
			// The reset runs after a success as well as after a failure.
			reader.reset();
		}
	}
}
