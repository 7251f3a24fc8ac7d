/*
 * Scanner screen that opens the camera in onResume, previews it onto the SurfaceView and decodes
 * each frame's luminance with a QRCodeReader. It returns the text under dimensionalCodeScanResult
 * with result code RESULT_SCAN. Camera and surface arrive in either order, so both onResume and
 * surfaceCreated call startPreview, which acts only once both exist. onPause detaches the callback
 * and releases the camera, so a new one is opened on every resume.
 */
package com.dallerio.zxing.camera.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.linheUserPhone.R;
import com.dallerio.basic.activity.ActivitySupport;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 二维码扫描：预览相机画面，逐帧识别二维码，识别到后以结果码 111 返回其文字
 */
public class CaptureActivity extends ActivitySupport implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public static final int RESULT_SCAN = 111;

	private Camera camera;
	private Camera.Size previewSize;
	private SurfaceHolder surfaceHolder;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		initTitleBar("扫一扫");
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 没有相机权限时先申请，授权后页面回到前台会再次走到这里
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
			return;
		}
		camera = Camera.open();
		// Camera.open returns null when there is no back-facing camera; the screen then closes
		// without a result.
		if (camera == null) {
			finish();
			return;
		}
		// Read on every opening so onPreviewFrame knows the frame size; it is set before the
		// callback, so no frame arrives without it.
		previewSize = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// Detaching the callback before release keeps frames from reaching a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		if (camera == null || surfaceHolder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Only the first width×height bytes, the luminance plane of the default NV21 frame, are
		// read; a 640×480 frame of 460,800 bytes has 307,200 of them used.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width,
				previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			setResult(RESULT_SCAN, new Intent().putExtra("dimensionalCodeScanResult", text));
			finish();
		} catch (ReaderException e) {
			// 这一帧里没有可识别的二维码
		} finally {
			// Reset clears reader state between frames whether or not decoding worked.
			reader.reset();
		}
	}
}
