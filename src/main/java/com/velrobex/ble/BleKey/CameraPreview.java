package com.velrobex.ble.BleKey;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/** A basic Camera preview class */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	
	private static final String TAG = "CameraPreview";
	
	/**
	 * Fixed at 90, which matches the activity's locked portrait orientation.
	 */
	private static final int DISPLAY_ORIENTATION = 90;
	
	private SurfaceHolder mHolder;
    private Camera mCamera;
    private List<Camera.Size> mSupportedPreviewSizes;
    private Camera.Size mPreviewSize;
    private final Context mContext;
    private int mCameraID;

    /**
     * camera must already be open, because its parameters are read here.
     */
    public CameraPreview(Context context, Camera camera, boolean isRearCamera) {
        super(context);
        mContext = context;
        mCamera = camera;
        mCameraID = isRearCamera ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Error setting camera previewLayout: " + e.getMessage());
        }
    }
    
    /**
     * Does not stop the preview. The activity releases the camera in onPause.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    	mHolder.removeCallback(this);
    	mHolder = null;
    }

    /**
     * The order matters: stop the preview, apply parameters, attach the surface, set the
     * orientation, then restart. Picture size and format changes are applied while the preview is
     * stopped.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // If your previewLayout can change or rotate, take care of those events here.
        // Make sure to stop the previewLayout before resizing or reformatting it.
        if (mHolder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            mCamera.stopPreview();
        } catch (Exception e){
        	e.printStackTrace();
        }
        
        // make any rotate or reformatting changes here
        try {
        	Camera.Parameters parameters = mCamera.getParameters();
        	
        	// If the device rejects a focus mode, setParameters throws. The catch below then keeps
        	// the previous parameters and still restarts the preview.
        	if (mCameraID == Camera.CameraInfo.CAMERA_FACING_BACK)
        	{
        		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        	}
        	else
        	{
        		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        	}
        	
        	/*
        		*note: DISPLAY_ORIENTATION is not rotating image size
        		* it only has a recommendation to application to decide
        		* how to transform the image size by app itself
        	*/
        	parameters.setRotation(getRotation(mCameraID));
        	
        	// Uses whichever size the device lists first. If the list is empty, the current
        	// picture size is kept.
        	List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
        	
        	if (sizes.size() > 0)
        	{
        		parameters.setPictureSize(sizes.get(0).width,
        				sizes.get(0).height);
        	}
        	
        	parameters.setPictureFormat(ImageFormat.JPEG);
        	parameters.setJpegQuality(CameraActivity2.QUALITY);
        	
        	mCamera.setParameters(parameters);
            
        } catch (Exception e){
        	Log.e(TAG, "Error starting camera previewLayout: " + e.getMessage());
        }
        
    	try {
    		mCamera.setPreviewDisplay(mHolder);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	
        mCamera.setDisplayOrientation(DISPLAY_ORIENTATION);
    	
        mCamera.startPreview();

    }
    
    /**
     * Returns the raw sensor orientation, with no display-rotation adjustment, unlike the
     * activity's getRotation.
     */
    private int getRotation(int CAMERA_ID)
    {
    	Camera.CameraInfo info = new Camera.CameraInfo();
    	android.hardware.Camera.getCameraInfo(CAMERA_ID, info);    
    	return info.orientation;
    }

}
