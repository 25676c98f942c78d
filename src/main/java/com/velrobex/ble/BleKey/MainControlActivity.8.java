package com.velrobex.ble.BleKey;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import pub.devrel.easypermissions.EasyPermissions;

public class MainControlActivity extends Activity implements EasyPermissions.PermissionCallbacks ,EasyPermissions.RationaleCallbacks
{

	/**
	 * Screen height, in the same pixel units that design units times ratio produce.
	 */
	private int height;
    /**
     * Multipliers from design units to pixels. For example, ratio 1.5 makes the 592-unit layers
     * 888 px wide.
     */
    private float ratio,ratioY;


	class KEY1{

    	/**
    	 * Initialize UI
    	 */
    	private void initUI(){
    		LayoutInflater layoutinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		RelativeLayout layout= (RelativeLayout) layoutinflater.inflate(R.layout.main, null);
    		
    		//Add top layer
    		RelativeLayout top =  (RelativeLayout) layoutinflater.inflate(R.layout.top_layout, null);
    		RelativeLayout.LayoutParams toplp = new RelativeLayout.LayoutParams((int)(592*ratio), (int)(87*ratio));
    		toplp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		// Inflating with a null root drops the XML layout_ parameters, so every view's size
    		// and position is set here in code. Both this and the bottom margin are a quarter of
    		// the height left over after 920 design units. Example: height 1920 and ratio 1.5 give
    		// (1920-1380)/4 = 135 px. If height is below 920*ratio, the margin goes negative.
    		toplp.topMargin=(int)(height-920*ratio)/4;
    		top.setLayoutParams(toplp);
    		//Device Name position
    		AutoResizeTextView tvDeviceName = (AutoResizeTextView) top.findViewById(R.id.tvDeviceName);
    		RelativeLayout.LayoutParams tvDeviceNameLp = new RelativeLayout.LayoutParams((int)(280*ratio), (int)(65*ratio));
    		tvDeviceNameLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		tvDeviceNameLp.addRule(RelativeLayout.CENTER_VERTICAL);
    		// 17 is Gravity.CENTER.
    		tvDeviceName.setGravity(17);
    		tvDeviceName.setText("");
    		tvDeviceName.setLayoutParams(tvDeviceNameLp);
    		//Key page position
    		ImageView ivKeyPage = (ImageView)top.findViewById(R.id.ivKeyPage);
    		RelativeLayout.LayoutParams ivKeyPageLp = new RelativeLayout.LayoutParams((int)(50*ratio), (int)(50*ratio));
    		ivKeyPageLp.addRule(RelativeLayout.CENTER_VERTICAL);
    		ivKeyPageLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		ivKeyPageLp.leftMargin=(int)(15*ratio);
    		ivKeyPage.setLayoutParams(ivKeyPageLp);
    		//Signal position
    		ImageView ivSignal =  (ImageView) top.findViewById(R.id.ivSignal);
    		RelativeLayout.LayoutParams ivSignalLp = new RelativeLayout.LayoutParams((int)(78*ratio), (int)(40*ratio));
    		ivSignalLp.addRule(RelativeLayout.CENTER_VERTICAL);
    		ivSignalLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		ivSignalLp.rightMargin=(int)(15*ratio);
    		ivSignal.setLayoutParams(ivSignalLp);
    		layout.addView(top);
    		
    		
    		//Add bottom layer
    		RelativeLayout bottom =  (RelativeLayout) layoutinflater.inflate(R.layout.bottom_layout, null);
    		RelativeLayout.LayoutParams bottomlp = new RelativeLayout.LayoutParams((int)(592*ratio),(int)(200*ratio));
    		bottomlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		bottomlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		// Same quarter-gap value as the top margin, so the two layers sit symmetrically from
    		// the screen edges.
    		bottomlp.bottomMargin=(int)(height-920*ratio)/4;
    		//seekbar position
    		SeekBar seekbar= (SeekBar) bottom.findViewById(R.id.seekbar);
    		RelativeLayout.LayoutParams seekbarlp = new RelativeLayout.LayoutParams((int)(400*ratio), (int)(34*ratio));
    		seekbarlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		seekbarlp.setMargins(0, (int)(135*ratio), 0, 0);		
    		// The bar shows a value from 0 to 80.
    		seekbar.setMax(80);		
    		seekbar.setThumbOffset((int)(8*ratio));
    		seekbar.setLayoutParams(seekbarlp);
    		// Display only, so the user cannot drag it.
    		seekbar.setEnabled(false);
    		//tvProximity position
    		AutoResizeTextView tvProximity =  (AutoResizeTextView) bottom.findViewById(R.id.tvProximity);
    		RelativeLayout.LayoutParams tvProximitylp = new RelativeLayout.LayoutParams((int)(150*ratio), (int)(45*ratio));
    		tvProximitylp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		tvProximitylp.setMargins(0, (int)(10*ratio), 0, 0);
    		tvProximity.setText(R.string.proximity);
    		tvProximity.setGravity(17);
    		tvProximity.setLayoutParams(tvProximitylp);
    		bottom.setLayoutParams(bottomlp);
    		layout.addView(bottom);
    		
    		//Add middle layer
    		RelativeLayout middle =  (RelativeLayout) layoutinflater.inflate(R.layout.middle_layout, null);
    		// Width scales with ratio but height scales with ratioY. The vertical offsets inside
    		// this layer use ratioY so they stay in proportion to its height.
    		RelativeLayout.LayoutParams middlelp = new RelativeLayout.LayoutParams((int)(592*ratio), (int)(592*ratioY));
    		middlelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		// This places the middle layer under the sibling whose id is top, so the top layer
    		// must carry that id within the same parent.
    		middlelp.addRule(RelativeLayout.BELOW,R.id.top);

    		middle.setLayoutParams(middlelp);
    		// power position
    		ImageView ivPower =  (ImageView) middle.findViewById(R.id.ivPower);
    		RelativeLayout.LayoutParams ivPowerlp = new RelativeLayout.LayoutParams((int)(178*ratio), (int)(178*ratio));
    		// The power image, circle and icon share identical size and margins, so they stack
    		// exactly on top of one another.
    		ivPowerlp.setMargins(0, (int)(27*ratioY), 0, 0);
    		ivPowerlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		ivPower.setLayoutParams(ivPowerlp);
    		
    		//power animation circle position
    		ImageView ivPowerCircle =  (ImageView) middle.findViewById(R.id.ivPowerAnime_circle);
    		RelativeLayout.LayoutParams ivPowerCirclelp = new RelativeLayout.LayoutParams((int)(178*ratio), (int)(178*ratio));
    		ivPowerCirclelp.setMargins(0, (int)(27*ratioY), 0, 0);
    		ivPowerCirclelp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		ivPowerCircle.setLayoutParams(ivPowerCirclelp);    	
 
    		//power animation icon position
    		ImageView ivPowerIcon =  (ImageView) middle.findViewById(R.id.ivPowerAnime_icon);
    		RelativeLayout.LayoutParams ivPowerIconlp = new RelativeLayout.LayoutParams((int)(178*ratio), (int)(178*ratio));
    		ivPowerIconlp.setMargins(0, (int)(27*ratioY), 0, 0);
    		ivPowerIconlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		ivPowerIcon.setLayoutParams(ivPowerIconlp);   
    		
    		ImageView ivLineLeft =  (ImageView) middle.findViewById(R.id.ivLineLeft);
    		RelativeLayout.LayoutParams ivLineLeftlp = new RelativeLayout.LayoutParams((int)(230*ratio), (int)(65*ratio));
    		ivLineLeftlp.setMargins(0, (int)(170*ratioY), (int)(190*ratio), 0);
    		ivLineLeft.setLayoutParams(ivLineLeftlp);
    		
    		AutoResizeTextView tvPower =  (AutoResizeTextView) middle.findViewById(R.id.tvStatus);
    		RelativeLayout.LayoutParams tvPowerlp = new RelativeLayout.LayoutParams((int)(160*ratio), (int)(40*ratio));
    		tvPowerlp.setMargins((int)(20*ratio), (int)(177*ratioY), 0, 0);
    		tvPower.setText("");
    		tvPower.setGravity(17);
    		tvPower.setLayoutParams(tvPowerlp);
    		
    		ImageView ivAlarm =  (ImageView) middle.findViewById(R.id.ivAlarm);
    		RelativeLayout.LayoutParams ivAlarmlp = new RelativeLayout.LayoutParams((int)(116*ratio), (int)(116*ratio));
    		// The alarm image and its animation image use the same box, so they overlap.
    		ivAlarmlp.setMargins((int)(462*ratio), (int)(108*ratioY), 0, 0);
    		ivAlarm.setLayoutParams(ivAlarmlp);
    		
    		ImageView ivAlarmanime =  (ImageView) middle.findViewById(R.id.ivAlarmAnime);
    		RelativeLayout.LayoutParams ivAlarmaniamelp = new RelativeLayout.LayoutParams((int)(116*ratio), (int)(116*ratio));
    		ivAlarmaniamelp.setMargins((int)(462*ratio), (int)(108*ratioY), 0, 0);
    		ivAlarmanime.setLayoutParams(ivAlarmaniamelp);
    		
    		ImageView ivLineRight =  (ImageView) middle.findViewById(R.id.ivLineRight);
    		RelativeLayout.LayoutParams ivLineRightlp = new RelativeLayout.LayoutParams((int)(230*ratio), (int)(65*ratio));
    		ivLineRightlp.setMargins((int)(421*ratio), (int)(215*ratioY), 0, 0);
    		ivLineRight.setLayoutParams(ivLineRightlp);
    		
    		AutoResizeTextView tvAlarm =  (AutoResizeTextView) middle.findViewById(R.id.tvAlarm);
    		RelativeLayout.LayoutParams tvAlarmlp = new RelativeLayout.LayoutParams((int)(130*ratio), (int)(40*ratio));
    		tvAlarmlp.setMargins((int)(451*ratio), (int)(225*ratioY), 0, 0);
    		tvAlarm.setText(R.string.alarm);
    		tvAlarm.setGravity(17);
    		tvAlarm.setLayoutParams(tvAlarmlp);
    		
    		ImageView ivSilence =  (ImageView) middle.findViewById(R.id.ivSilence);
    		RelativeLayout.LayoutParams ivSilencelp = new RelativeLayout.LayoutParams((int)(116*ratio), (int)(116*ratio));
    		ivSilencelp.setMargins((int)(0*ratio), (int)(225*ratioY), 0, 0);
    		ivSilence.setLayoutParams(ivSilencelp);	
    		
    		ImageView ivMode =  (ImageView) middle.findViewById(R.id.ivMode);
    		// All four mode images use ratioY for both width and height. This keeps them square
    		// and exactly overlapping.
    		RelativeLayout.LayoutParams ivModelp = new RelativeLayout.LayoutParams((int)(344*ratioY), (int)(344*ratioY));
    		ivModelp.setMargins(0, (int)(215*ratioY), 0, 0);
    		ivModelp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivMode.setLayoutParams(ivModelp);	
    		
    		ImageView ivModeUpper =  (ImageView) middle.findViewById(R.id.mode_upper);
    		RelativeLayout.LayoutParams ivModeUpperlp = new RelativeLayout.LayoutParams((int)(344*ratioY), (int)(344*ratioY));
    		ivModeUpperlp.setMargins(0, (int)(215*ratioY), 0, 0);
    		ivModeUpperlp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivModeUpper.setLayoutParams(ivModeUpperlp);	
    		
    		ImageView ivModeLower =  (ImageView) middle.findViewById(R.id.mode_lower);
    		RelativeLayout.LayoutParams ivModeLowerlp = new RelativeLayout.LayoutParams((int)(344*ratioY), (int)(344*ratioY));
    		ivModeLowerlp.setMargins(0, (int)(215*ratioY), 0, 0);
    		ivModeLowerlp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivModeLower.setLayoutParams(ivModeLowerlp);	
    		
    		ImageView ivModeHomeCircle =  (ImageView) middle.findViewById(R.id.mode_home_circle);
    		RelativeLayout.LayoutParams ivModeHomeCirclelp = new RelativeLayout.LayoutParams((int)(344*ratioY), (int)(344*ratioY));
    		ivModeHomeCirclelp.setMargins(0, (int)(215*ratioY), 0, 0);
    		ivModeHomeCirclelp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivModeHomeCircle.setLayoutParams(ivModeHomeCirclelp);	
    		
    		ImageView ivLocation =  (ImageView) middle.findViewById(R.id.ivLocation);
    		RelativeLayout.LayoutParams ivLocationlp = new RelativeLayout.LayoutParams((int)(48*ratioY), (int)(48*ratioY));
    		// Location, home and camera icons are spaced 100 design units apart vertically (263,
    		// 363, 463), all centered horizontally.
    		ivLocationlp.setMargins(0, (int)(263*ratioY), 0, 0);
    		ivLocationlp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivLocation.setLayoutParams(ivLocationlp);
    		
    		ImageView ivHome =  (ImageView) middle.findViewById(R.id.ivHome);
    		RelativeLayout.LayoutParams ivHomelp = new RelativeLayout.LayoutParams((int)(48*ratioY), (int)(48*ratioY));
    		ivHomelp.setMargins(0, (int)(363*ratioY), 0, 0);
    		ivHomelp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivHome.setLayoutParams(ivHomelp);
    		
    		ImageView ivCamera =  (ImageView) middle.findViewById(R.id.ivCamera);
    		RelativeLayout.LayoutParams ivCameralp = new RelativeLayout.LayoutParams((int)(48*ratioY), (int)(48*ratioY));
    		ivCameralp.setMargins(0, (int)(463*ratioY), 0, 0);
    		ivCameralp.addRule( RelativeLayout.CENTER_HORIZONTAL);
    		ivCamera.setLayoutParams(ivCameralp);
    		
    		layout.addView(middle);
    		
    		// R.id.all must already be in the current content view. Otherwise findViewById returns
    		// null and addView throws.
    		RelativeLayout activity_main= (RelativeLayout) findViewById(R.id.all);
    		activity_main.addView(layout);
    		setContentView(activity_main);
    	}
    }
}
