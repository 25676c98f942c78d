/*
 * Custom image view that keeps its own on/off flag, separate from the view's built-in enabled
 * state; the flag starts false and changes only through its setter.
 */
package com.velrobex.ble.BleKey;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BleKeyButton extends ImageView {
	private boolean mENABLED = false;

	public BleKeyButton(Context context) {
		super(context);
	}

	public BleKeyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BleKeyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean isENABLED() {
		return mENABLED;
	}

	public void setENABLED(boolean mENABLED) {
		this.mENABLED = mENABLED;
	}
}
