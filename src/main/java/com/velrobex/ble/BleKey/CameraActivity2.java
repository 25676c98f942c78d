/*
 * Runs a portrait camera screen driven by key broadcasts from the BLE service. A key press stores
 * a timestamp, and the matching release either switches between rear and front camera, when the
 * key was held longer than two seconds, or takes a picture if the camera is ready. The camera and
 * the broadcast receiver are both set up in onResume and torn down in onPause, so key events are
 * handled only while the screen is resumed. JPEG bytes from a capture go to a background task that
 * writes a timestamped file under DCIM/Camera and asks the media scanner to index it. The
 * front-camera task first decodes, rotates and re-encodes the image.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velrobex.DKBLEService2.KeyGuardProBLEService;
import com.velrobex.DKBLEService2.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CameraActivity2 extends Activity {
	static final String TAG = "CameraActivity";

	/**
	 * Hold threshold in milliseconds, compared with release time minus press time: a 2500 ms hold
	 * reverses the camera, and a 1500 ms hold takes a picture.
	 */
	static final int TIME_OF_REVERSE_CAMERA = 2000; // 2 secs

	public static final int DEGREE_OF_FRONT_CAMERA = -90;
	public static final int DEGREE_OF_REAR_CAMERA = 90;

	/**
	 * JPEG quality from 0 to 100, used here when re-encoding front-camera bitmaps and by
	 * CameraPreview as the camera's capture quality.
	 */
	public static final int QUALITY = 50;

	private Camera mCamera;

	private long mTimeOfKeyPressed;
	private long mTimeOfKeyRelease;

	private AudioManager mAudioManager;

	/** Handle "shutter" button press events. */
	private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		// Plays a click and fades the main layout in from transparent over 300 ms, as a visual
		// flash at the moment of capture.
		public void onShutter() {
			mAudioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);

			animationlayout.startAnimation(animation);

		}

	};

	/**
	 * Gates takePicture: it is set once a camera opens or a capture finishes, and cleared while a
	 * capture is pending or after the camera is released.
	 */
	private boolean isCameraReady = false;

	private boolean isRearCamera = true;
	Animation animation;
	RelativeLayout animationlayout;

	/** Handle "JPG image" events. */
	Camera.PictureCallback mPictureCallbackJPG = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {

			// The preview stops after takePicture, so it is restarted before the ready flag lets
			// the next short press through.
			mCamera.startPreview();
			isCameraReady = true;

			if (isRearCamera == true) {
				new SavePicture().execute(data);
			} else {
				new SavePictureFromFrontCamera().execute(data);
			}

		}
	};

	public static IntentFilter makeBleUpdateIntenFilter() {
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(KeyGuardProBLEService.DkBleKeyPressed);
		return intentFilter;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (KeyGuardProBLEService.DkBleKeyPressed.equals(action)) {

				final Bundle extras = intent.getExtras();
				// A missing extra reads as 0 from getInt, and any state other than the two key
				// constants falls through the switch unhandled.
				int state = extras
						.getInt(KeyGuardProBLEService.EXTRA_DATA);

				switch (state) {
				case Util.KEY_RELEASED:
					// If no press has been recorded since the activity was created,
					// mTimeOfKeyPressed is still 0, so the difference exceeds the threshold and
					// this release reverses the camera.
					mTimeOfKeyRelease = Calendar.getInstance().getTimeInMillis();

					takePictureORreverseCamera();
					break;
				case Util.KEY_PRESSED:
					mTimeOfKeyPressed = Calendar.getInstance().getTimeInMillis();
					break;
				}

			}
		}
	};

	/**
	 * Static and set in onCreate, so getDir and both save tasks depend on onCreate having run
	 * first.
	 */
	private static File dcimDir;

	private static File getDir() {
		return new File(dcimDir, "Camera");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);

		dcimDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);


		ImageView ivCameraReverse = (ImageView) findViewById(R.id.ivCameraReverse);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		ivCameraReverse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				reverseCamera();
			}
		});

		animation = new AlphaAnimation(0, 1);
		animation.setDuration(300);
		animationlayout = (RelativeLayout) findViewById(R.id.cameramain);
	}

	private void reverseCamera() {
		// The flag is flipped first because getCameraInstance reads it to choose which facing to
		// open.
		setRearCamera(!isRearCamera());
		createCamera();

	}

	/**
	 * Opens the camera and replaces any existing preview view, so repeated calls never stack
	 * previews. It also marks the camera ready for the next key press, once it has opened.
	 */
	private void createCamera() {
		// Create an instance of Camera
		mCamera = getCameraInstance();
		// An unavailable camera leaves the page without a preview and not ready.
		if (mCamera == null)
			return;

		// Create our Preview view and set it as the content of our activity.
		CameraPreview mPreview = new CameraPreview(CameraActivity2.this, mCamera,
				isRearCamera);
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.removeAllViewsInLayout();
		preview.addView(mPreview);

		isCameraReady = true;
	}

	private void releaseCameraAndPreview() {

		if (mCamera != null) {
			// prefer to use isCameraReady instead of touching camera
			if (isCameraReady == true) {
				mCamera.stopPreview();
			}
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
			isCameraReady = false;
		}

	}

	public Camera getCameraInstance() {
		Camera c = null;
		try {

			// The held camera is released before opening another, since Camera.open throws while a
			// camera is still in use. Any exception leaves c null.
			releaseCameraAndPreview();

			if (isRearCamera()) {
				c = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			} else {
				c = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return c; // returns null if camera is unavailable
	}

	public boolean isRearCamera() {
		return isRearCamera;
	}

	public void setRearCamera(boolean isRearCamera) {
		this.isRearCamera = isRearCamera;
	}

	public void takePicture() {

		try {

			// Any exception here, including one from a null camera, is caught and restores the
			// ready flag so later presses are not blocked.
			mCamera.takePicture(mShutterCallback, null, mPictureCallbackJPG);

		} catch (Exception e) {
			e.printStackTrace();
			isCameraReady = true;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Release Camera when the app lifecycle goes on Pause status.
		releaseCameraAndPreview();
		// Balances the registration in onResume; broadcasts arriving while paused are not handled.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Open Camera again when the app lifecycle goes on Resume status.
		createCamera();
		
		registerReceiver(mReceiver, makeBleUpdateIntenFilter());
	}

	/**
	 * The ready flag is cleared before takePicture and restored in the JPEG callback, or at once
	 * when the capture cannot start on an open camera. This drops
	 * short presses that arrive while a capture is still pending.
	 */
	private void takePictureORreverseCamera() {
		// Example: press at 10000 and release at 12500 gives 2500 > 2000, which reverses the
		// camera; a release at 11000 gives 1000 and takes a picture only if ready.
		if (mTimeOfKeyRelease - mTimeOfKeyPressed > TIME_OF_REVERSE_CAMERA) {
			reverseCamera();
		} else if (isCameraReady) {
			isCameraReady = false; // We need to wait camera to be ready again
									// for next press
			takePicture();
		}
	}

	/**
	 * CAMERA_ID is passed to getCameraInfo as a camera index. The display rotation is mapped to
	 * degrees and combined with the sensor orientation.
	 */
	private int getRotation(int CAMERA_ID) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(CAMERA_ID, info);
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front Camera
			int result = (info.orientation + degrees) % 360;
			// The front camera is mirrored, so its angle is inverted. Example: orientation 270
			// with display rotation 0 gives 270, then (360 - 270) % 360 = 90. A rear camera at 90
			// with display rotation 90 gives (90 - 90 + 360) % 360 = 0.
			result = (360 - result) % 360;
			return result;
		} else { // Rear Camera
			int result = (info.orientation - degrees + 360) % 360;
			return result;
		}
	}

	private class SavePictureFromFrontCamera extends
			AsyncTask<byte[], Void, Void> {
		@Override
		protected Void doInBackground(byte[]... params) {

			File pictureFileDir = getDir();

			// If the directory is missing and cannot be created, the picture is dropped without
			// saving.
			if (!pictureFileDir.exists()
					&& !pictureFileDir.mkdirs()) {
				return null;
			}

			// Milliseconds in the name keep two captures within the same second from overwriting
			// each other.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmssSSS");
			String date = dateFormat.format(new Date());

			String photoFile = date + ".jpg";
			String filename = pictureFileDir.getPath() + File.separator
					+ photoFile;

			File pictureFile = new File(filename);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1; // 1:100%
			options.inDither = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[16 * 1024 * 2];
			// RGB_565 uses two bytes per pixel instead of four for ARGB_8888, which halves the
			// memory needed to decode the full-size image.
			options.inPreferredConfig = Bitmap.Config.RGB_565;

			Bitmap bm = BitmapFactory.decodeByteArray(params[0], 0,
					params[0].length, options);

			// default orientation
			int rotation = 0;
			// A landscape bitmap, such as 1600x1200, uses a fixed 90 degrees on the rear camera or
			// getRotation on the front. A portrait bitmap always uses getRotation.
			if (bm.getHeight() < bm.getWidth()) {
				if (isRearCamera() == true) {
					rotation = DEGREE_OF_REAR_CAMERA;
				} else {
					rotation = getRotation(Camera.CameraInfo.CAMERA_FACING_FRONT);
				}
			} else {
				rotation = getRotation(Camera.CameraInfo.CAMERA_FACING_FRONT);
			}

			// Image Rotation
			Bitmap rotatedBM;

			if (rotation != 0) {
				Matrix matrix1 = new Matrix();
				matrix1.postRotate(rotation);
				rotatedBM = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
						bm.getHeight(), matrix1, true);
			} else {
				// With no rotation, a same-size copy is made so the code below always compresses
				// rotatedBM.
				rotatedBM = Bitmap.createScaledBitmap(bm, bm.getWidth(),
						bm.getHeight(), true);
			}

			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				try {
					// Re-encoding at QUALITY replaces the camera's original JPEG bytes with the
					// rotated image.
					rotatedBM.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos);
					fos.flush();
				} finally {
					fos.close();
				}

				// Notify the existence of new picture
				CameraActivity2.this.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.fromFile(pictureFile)));

				rotatedBM.recycle();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	private class SavePicture extends AsyncTask<byte[], Void, Void> {
		@Override
		protected Void doInBackground(byte[]... params) {

			File pictureFileDir = getDir();

			if (!pictureFileDir.exists()
					&& !pictureFileDir.mkdirs()) {
				return null;
			}

			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyyMMdd_HHmmssSSS");
			String date = dateFormat.format(new Date());

			String photoFile = date + ".jpg";
			String filename = pictureFileDir.getPath() + File.separator
					+ photoFile;

			File pictureFile = new File(filename);
			try {
				// Save JPG to file:
				FileOutputStream fos = new FileOutputStream(filename);
				try {
					// Rear-camera bytes are written unchanged, with no decode, so their
					// orientation comes only from the capture parameters set on the camera.
					fos.write(params[0]);
				} finally {
					fos.close();
				}
				CameraActivity2.this.sendBroadcast(new Intent(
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
}
