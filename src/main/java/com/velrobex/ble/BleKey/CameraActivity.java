/*
 * Runs a portrait camera page that takes a picture when a BLE key broadcast reports a release, or
 * switches between the rear and front cameras when the key was held over two seconds. onResume
 * opens the camera and its preview and registers the key receiver, and onPause releases the camera
 * and unregisters, so those two stay paired. The isCameraReady flag gates capture: it is cleared
 * before takePicture and set again in the JPEG callback, so only one capture runs at a time. JPEG
 * bytes are saved under DCIM/Camera on a background task, front-camera shots being decoded and
 * rotated first, and the media scanner is then notified.
 */
package com.velrobex.ble.BleKey;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velrobex.DKBLEService.KeyGuardProBLEService;
import com.velrobex.DKBLEService.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

//***************************************************************
//*  File: CameraActivity.java
//*  Description:
//*  This is the Class to implement camera.
//***************************************************************
public class CameraActivity extends Activity {
	static final String TAG = "CameraActivity";

	// key held longer than this (ms) reverses the camera instead of taking a picture
	static final int TIME_OF_REVERSE_CAMERA = 2000;

	/**
	 * Only the rear value is read in this class, as the rotation the front-camera save task gives
	 * a landscape frame when the rear flag is set.
	 */
	public static final int DEGREE_OF_FRONT_CAMERA = -90;
	public static final int DEGREE_OF_REAR_CAMERA = 90;

	/**
	 * Used only when re-encoding front-camera pictures; rear pictures are written as the camera
	 * delivered them.
	 */
	public static final int QUALITY = 50; // 0-100

	// real obj
	private Camera mCamera;

	/**
	 * Millisecond timestamps set by the receiver; their difference at release chooses between
	 * taking a picture and switching cameras.
	 */
	private long mTimeOfKeyPressed;
	private long mTimeOfKeyRelease;

	private AudioManager mAudioManager;

	// handle shutter event
	private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
			// Plays a click and fades in the main layout as shutter feedback; both fields are set
			// in onCreate.
			mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
			animationlayout.startAnimation(animation);
		}
	};

	// flag to indicate camera Preview is ready so that a new takePicture can be
	// executed
	private boolean isCameraReady = false;
	// flag to indicate which camera is used
	private boolean isRearCamera = true;// rear camera or front camera

	/**
	 * Writes the JPEG bytes unchanged to a timestamped file, and returns without saving if the
	 * directory is missing and cannot be created.
	 */
	private class SavePicture extends AsyncTask<byte[], Void, Void> {
		@Override
		protected Void doInBackground(final byte[]... bytes) {
			File saveDirectory = getDir();
			if (!saveDirectory.exists() && !saveDirectory.mkdirs()) {				
				return null;
			}

			// Millisecond precision keeps names of quick successive shots apart; two saves in the
			// same millisecond would get the same name.
			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmssSSS");
			String fileName = simpleTimeFormat.format(new Date()) + ".jpg";
			String filePathName = saveDirectory.getPath() + File.separator
					+ fileName;
			File pictureFile = new File(filePathName);
			try {
				FileOutputStream fos = new FileOutputStream(filePathName);
				try {
					fos.write(bytes[0]);
				} finally {
					fos.close();
				}

				// Asks the media scanner to index the new file; skipped if opening or writing
				// throws.
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(pictureFile)));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Decodes the JPEG, rotates it by the chosen angle and re-encodes it at QUALITY before saving.
	 */
	private class SavePictureFromFrontCamera extends AsyncTask<byte[], Void, Void> {
		@Override
		protected Void doInBackground(final byte[]... bytes) {
			File saveDirectory = getDir();
			if (!saveDirectory.exists() && !saveDirectory.mkdirs()) {				
				return null;
			}

			SimpleDateFormat simpleTimeFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmssSSS");
			String fileName = simpleTimeFormat.format(new Date()) + ".jpg";
			String filePathName = saveDirectory.getPath() + File.separator
					+ fileName;
			File pictureFile = new File(filePathName);

			Bitmap bitmapToSave = null;

			// A sample size of 1 keeps full resolution, while RGB_565 stores 2 bytes per pixel
			// instead of ARGB_8888's 4, halving the decoded bitmap's memory.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			options.inDither = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[32768];
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			Bitmap bitmapPicture = BitmapFactory.decodeByteArray(bytes[0], 0,
					bytes[0].length, options);

			// A landscape frame (height smaller than width) gets 90 degrees when the rear flag is
			// set and the front-camera rotation otherwise; a portrait frame always gets the
			// front-camera rotation.
			int degree = 0;
			if (bitmapPicture.getHeight() < bitmapPicture.getWidth()) {
				if (isRearCamera()) {
					degree = DEGREE_OF_REAR_CAMERA;
				} else {
					degree = getRotation(Camera.CameraInfo.CAMERA_FACING_FRONT);
				}
			} else {
				degree = getRotation(Camera.CameraInfo.CAMERA_FACING_FRONT);
			}

			// Zero degrees skips the matrix and only re-creates the bitmap at its own width and
			// height.
			if (degree != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degree);
				
				bitmapToSave = Bitmap.createBitmap(bitmapPicture, 0, 0,
						bitmapPicture.getWidth(), bitmapPicture.getHeight(),
						matrix, true);
			} else {
				bitmapToSave = Bitmap.createScaledBitmap(bitmapPicture,
						bitmapPicture.getWidth(), bitmapPicture.getHeight(),
						true);
			}

			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				try {
					bitmapToSave.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos);

					fos.flush();
				} finally {
					fos.close();
				}

				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(pictureFile)));

				// Frees the bitmap's pixel memory once it has been written and the scan requested.
				bitmapToSave.recycle();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Matches only the key action sent by the BLE service; onResume registers the receiver with
	 * it.
	 */
	public static IntentFilter makeBleUpdateIntenFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction(KeyGuardProBLEService.DkBleKeyPressed);
		return intentFilter;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (KeyGuardProBLEService.DkBleKeyPressed
					.equals(action)) {
				// A press only records its time and a release records its time and then acts; any
				// other value is ignored.
				int EXTRA_DATA = intent.getExtras().getInt(
						KeyGuardProBLEService.EXTRA_DATA);
				if (EXTRA_DATA != Util.KEY_RELEASED) {
					// key pressed
					if (EXTRA_DATA == Util.KEY_PRESSED) {
						mTimeOfKeyPressed = Calendar.getInstance()
								.getTimeInMillis();
					}
				} else {
					// key released
					mTimeOfKeyRelease = Calendar.getInstance()
							.getTimeInMillis();

					takePictureORreverseCamera();
				}
			}
		}
	};

	/**
	 * Set in onCreate to the public DCIM directory; getDir builds on it, so saving works only
	 * after onCreate has run.
	 */
	private static File sdDir;

	private static File getDir() {
		return new File(sdDir, "Camera");
	}

	RelativeLayout animationlayout;
	Animation animation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		sdDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ImageView ivReverse = (ImageView) findViewById(R.id.ivCameraReverse);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		ivReverse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				reverseCamera();
			}
		});
		
		// Fade from transparent to opaque over 300 ms, started by the shutter callback.
		animation = new AlphaAnimation(0, 1);
		animation.setDuration(300);

		animationlayout = (RelativeLayout) findViewById(R.id.cameramain);
		
	}

	/**
	 * Flips the flag and then reopens: getCameraInstance releases the current camera before
	 * opening the one the new flag selects.
	 */
	private void reverseCamera() {
		setRearCamera(!isRearCamera());

		createCamera();
	}

	private void createCamera() {
		mCamera = getCameraInstance();
		// An unavailable camera leaves the page without a preview and not ready.
		if (mCamera == null)
			return;

		// Clearing the frame first leaves just one preview after a switch, and the ready flag is
		// set only once the preview is attached.
		CameraPreview mPreview = new CameraPreview(this, mCamera, isRearCamera);
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.removeAllViewsInLayout();
		preview.addView(mPreview);

		isCameraReady = true;
	}

	/**
	 * Stops the preview only while the ready flag is set, then detaches the preview callback and
	 * releases the hardware; with no camera open it does nothing.
	 */
	private void releaseCameraAndPreview() {
		if (mCamera != null) {
			if (isCameraReady) {
				mCamera.stopPreview();
			}
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;

			isCameraReady = false;
		}
	}

	/**
	 * Opens camera id 0 for rear and id 1 for front; any exception from opening is printed and
	 * yields null.
	 */
	public Camera getCameraInstance() {
		Camera camera = null;
		try {
			releaseCameraAndPreview();
			if (isRearCamera()) {
				camera = Camera.open(0);
			} else {
				camera = Camera.open(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			camera = null;
		}

		return camera; // returns null if camera is unavailable
	}

	public boolean isRearCamera() {
		return isRearCamera;
	}

	public void setRearCamera(boolean isRearCamera) {
		this.isRearCamera = isRearCamera;
	}

	/**
	 * If takePicture throws, the ready flag is restored so the next key release can try again; on
	 * success the JPEG callback restores it.
	 */
	public void takePicture() {
		try {
			mCamera.takePicture(mShutterCallback, null, mPictureCallbackJPG);
		} catch (Exception e) {
			e.printStackTrace();
			isCameraReady = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCameraAndPreview();
		// Unregistering here matches the registration in onResume.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		createCamera();

		registerReceiver(mReceiver, makeBleUpdateIntenFilter());
	}

	// handle jpg image data
	Camera.PictureCallback mPictureCallbackJPG = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// The camera stops its preview after a capture, so it is restarted before readiness
			// returns; saving then runs off the UI thread.
			mCamera.startPreview();
			isCameraReady = true;

			if (isRearCamera) {
				new SavePicture().execute(data);
			} else {
				new SavePictureFromFrontCamera().execute(data);
			}
		}
	};

	/**
	 * Example: press at 1000 ms and release at 3500 ms gives 2500 > 2000, so the camera switches;
	 * a hold of exactly 2000 ms takes a picture, and a short press while not ready is ignored.
	 */
	private void takePictureORreverseCamera() {
		if (mTimeOfKeyRelease - mTimeOfKeyPressed > TIME_OF_REVERSE_CAMERA) {
			reverseCamera();
		} else {
			if (isCameraReady) {
				isCameraReady = false;
				takePicture();
			}
		}
	}

	/**
	 * Turns the display rotation into degrees and combines it with the sensor orientation of the
	 * given camera id to get the angle a captured image needs.
	 */
	private int getRotation(int mCameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);

		WindowManager wm = getWindowManager();
		int degree = 0;
		switch (wm.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_0: // This is display orientation
			degree = 0;
			break;
		case Surface.ROTATION_90: // This is display orientation
			degree = 90;
			break;
		case Surface.ROTATION_180: // This is display orientation
			degree = 180;
			break;
		case Surface.ROTATION_270: // This is display orientation
			degree = 270;
			break;
		}

		// Front example: orientation 270, display 0 gives 270, then (360 - 270) % 360 = 90,
		// mirroring the direction. Rear example: orientation 90, display 90 gives (90 - 90 + 360)
		// % 360 = 0; the added 360 keeps the result non-negative.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			degree = (info.orientation + degree) % 360;
			degree = (360 - degree) % 360;
		} else {
			degree = (info.orientation - degree + 360) % 360;
		}

		return degree;
	}
}
