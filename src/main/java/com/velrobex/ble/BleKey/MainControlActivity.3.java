package com.velrobex.ble.BleKey;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import pub.devrel.easypermissions.EasyPermissions;

public class MainControlActivity extends Activity implements
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    private float ratio;
    private float ratioY;
    private int height;
    /**
     * Inner (non-static) class: initUI uses the enclosing activity's context, findViewById, ratio,
     * ratioY and height. Those fields must be set before initUI runs. Left at 0, every scaled size
     * below becomes 0 px.
     */
    class KEY2 {
        /**
         * Sizes are design units times ratio (horizontal) or ratioY (vertical), truncated to whole
         * pixels; e.g. 592 * 1.5 gives 888 px.
         */
        private void initUI() {
            final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null root drops the layout_* attributes of each XML root, so every
            // inflated block gets explicit LayoutParams below.
            final RelativeLayout layout_main = (RelativeLayout) layoutInflater.inflate(
                    R.layout.main2, null);
            final RelativeLayout layout_top = (RelativeLayout) layoutInflater.inflate(
                    R.layout.top_layout2, null);
            final RelativeLayout.LayoutParams paramsTop = new RelativeLayout.LayoutParams(
                    (int) (592 * ratio), (int) (87 * ratio));
            paramsTop.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The (int) cast covers only the difference, which is truncated before the integer
            // division by 4; e.g. height 1920 and ratio 2.0 give (1920 - 1840) / 4 = 20 px. If
            // height is under 920 * ratio, the margin goes negative.
            paramsTop.topMargin = (int) (height - 920 * ratio) / 4;
            layout_top.setLayoutParams(paramsTop);
            final AutoResizeTextView tvDeviceName = ((AutoResizeTextView) layout_top
                    .findViewById(R.id.tvDeviceName2));
            final RelativeLayout.LayoutParams paramsDeviceId = new RelativeLayout.LayoutParams(
                    (int) (280 * ratio), (int) (65 * ratio));
            paramsDeviceId.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsDeviceId.addRule(RelativeLayout.CENTER_VERTICAL);
            tvDeviceName.setGravity(Gravity.CENTER);
            tvDeviceName.setText("");
            tvDeviceName.setLayoutParams(paramsDeviceId);
            final ImageView ivPage = (ImageView) layout_top
                    .findViewById(R.id.ivKeyPage2);
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) (50 * ratio), (int) (50 * ratio));
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.leftMargin = (int) (15 * ratio);
            ivPage.setLayoutParams(params);
            final ImageView ivSignal = (ImageView) layout_top
                    .findViewById(R.id.ivSignal2);
            final RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    (int) (78 * ratio), (int) (40 * ratio));
            params1.addRule(RelativeLayout.CENTER_VERTICAL);
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params1.rightMargin = (int) (15 * ratio);
            ivSignal.setLayoutParams(params1);
            layout_main.addView(layout_top);
            final RelativeLayout layout_bottom = (RelativeLayout) layoutInflater.inflate(
                    R.layout.bottom_layout2, null);
            final RelativeLayout.LayoutParams paramsBottom = new RelativeLayout.LayoutParams(
                    (int) (592 * ratio), (int) (200 * ratio));
            paramsBottom.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsBottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Same formula as the top block's margin; change both together so the top and bottom
            // gaps stay equal.
            paramsBottom.bottomMargin = (int) (height - 920 * ratio) / 4;
            final SeekBar seekBar = (SeekBar) layout_bottom
                    .findViewById(R.id.seekbar2);
            final RelativeLayout.LayoutParams paramseekbar = new RelativeLayout.LayoutParams(
                    (int) (400 * ratio), (int) (34 * ratio));
            paramseekbar.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // A margin of 135 plus a height of 34 ends at 169, keeping the bar inside the 200-unit
            // bottom block.
            paramseekbar.setMargins(0, (int) (135 * ratio), 0, 0);
            // Progress runs from 0 to 80. The bar is disabled, so touches do not move the thumb.
            seekBar.setMax(80);
            seekBar.setThumbOffset((int) (8 * ratio));
            seekBar.setLayoutParams(paramseekbar);
            seekBar.setEnabled(false);
            final AutoResizeTextView tvProximity = (AutoResizeTextView) layout_bottom
                    .findViewById(R.id.tvProximity2);
            final RelativeLayout.LayoutParams paramsProximity = new RelativeLayout.LayoutParams(
                    (int) (150 * ratio), (int) (45 * ratio));
            paramsProximity.addRule(RelativeLayout.CENTER_HORIZONTAL);
            paramsProximity.setMargins(0, (int) (10 * ratio), 0, 0);
            tvProximity.setText(R.string.proximity);
            tvProximity.setGravity(Gravity.CENTER);
            tvProximity.setLayoutParams(paramsProximity);
            layout_bottom.setLayoutParams(paramsBottom);
            layout_main.addView(layout_bottom);
            final RelativeLayout layout_middle = (RelativeLayout) layoutInflater.inflate(
                    R.layout.middle_layout2, null);
            final RelativeLayout.LayoutParams paramsMiddle = new RelativeLayout.LayoutParams(
                    (int) (592 * ratio), (int) (592 * ratioY));
            paramsMiddle.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Anchors below the view with id top2 inside layout_main. The root of layout_top must
            // carry that id, or this block loses its anchor and sits at the top.
            paramsMiddle.addRule(RelativeLayout.BELOW, R.id.top2);
            layout_middle.setLayoutParams(paramsMiddle);
            final ImageView ivPower = (ImageView) layout_middle
                    .findViewById(R.id.ivPower2);
            // ivPower, the circle and the anime icon share size 178 and top margin 27, so they
            // stack exactly. Change all three together.
            final RelativeLayout.LayoutParams paramsPower = new RelativeLayout.LayoutParams(
                    (int) (178 * ratio), (int) (178 * ratio));
            paramsPower.setMargins(0, (int) (27 * ratioY), 0, 0);
            paramsPower.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivPower.setLayoutParams(paramsPower);
            final ImageView ivPowerCircle = (ImageView) layout_middle
                    .findViewById(R.id.ivPowerAnime_circle2);
            final RelativeLayout.LayoutParams paramsPowerCircle = new RelativeLayout.LayoutParams(
                    (int) (178 * ratio), (int) (178 * ratio));
            paramsPowerCircle.setMargins(0, (int) (27 * ratioY), 0, 0);
            paramsPowerCircle.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivPowerCircle.setLayoutParams(paramsPowerCircle);
            final ImageView ivPowerAnime = (ImageView) layout_middle
                    .findViewById(R.id.ivPowerAnime_icon2);
            final RelativeLayout.LayoutParams paramsPowerAnime = new RelativeLayout.LayoutParams(
                    (int) (178 * ratio), (int) (178 * ratio));
            paramsPowerAnime.setMargins(0, (int) (27 * ratioY), 0, 0);
            paramsPowerAnime.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivPowerAnime.setLayoutParams(paramsPowerAnime);
            final ImageView ivLineLeft = (ImageView) layout_middle
                    .findViewById(R.id.ivLineLeft2);
            final RelativeLayout.LayoutParams paramsLineLeft = new RelativeLayout.LayoutParams(
                    (int) (230 * ratio), (int) (65 * ratio));
            paramsLineLeft.setMargins(0, (int) (170 * ratioY), (int) (190 * ratio),
                    0);
            ivLineLeft.setLayoutParams(paramsLineLeft);
            final AutoResizeTextView tvStatus = ((AutoResizeTextView) layout_middle
                    .findViewById(R.id.tvStatus2));
            final RelativeLayout.LayoutParams paramsStatus = new RelativeLayout.LayoutParams(
                    (int) (160 * ratio), (int) (40 * ratio));
            paramsStatus.setMargins((int) (20 * ratio), (int) (177 * ratioY), 0, 0);
            tvStatus.setText("");
            tvStatus.setGravity(Gravity.CENTER);
            tvStatus.setLayoutParams(paramsStatus);
            final ImageView ivAlarm = (ImageView) layout_middle
                    .findViewById(R.id.ivAlarm2);
            // ivAlarm and ivAlarmAnime use the same box, x 462 to 578 of 592, so the animation
            // lies over the icon.
            final RelativeLayout.LayoutParams paramsAlarm = new RelativeLayout.LayoutParams(
                    (int) (116 * ratio), (int) (116 * ratio));
            paramsAlarm.setMargins((int) (462 * ratio), (int) (108 * ratioY), 0, 0);
            ivAlarm.setLayoutParams(paramsAlarm);
            final ImageView ivAlarmAnime = (ImageView) layout_middle
                    .findViewById(R.id.ivAlarmAnime2);
            final RelativeLayout.LayoutParams paramsAlarmAnime = new RelativeLayout.LayoutParams(
                    (int) (116 * ratio), (int) (116 * ratio));
            paramsAlarmAnime.setMargins((int) (462 * ratio), (int) (108 * ratioY), 0, 0);
            ivAlarmAnime.setLayoutParams(paramsAlarmAnime);
            final ImageView ivLineRight = (ImageView) layout_middle
                    .findViewById(R.id.ivLineRight2);
            final RelativeLayout.LayoutParams paramsLineRight = new RelativeLayout.LayoutParams(
                    (int) (230 * ratio), (int) (65 * ratio));
            paramsLineRight.setMargins((int) (421 * ratio), (int) (215 * ratioY), 0, 0);
            ivLineRight.setLayoutParams(paramsLineRight);
            final AutoResizeTextView tvAlarm = (AutoResizeTextView) layout_middle
                    .findViewById(R.id.tvAlarm2);
            final RelativeLayout.LayoutParams paramsAlarmText = new RelativeLayout.LayoutParams(
                    (int) (130 * ratio), (int) (40 * ratio));
            paramsAlarmText.setMargins((int) (451 * ratio), (int) (225 * ratioY), 0, 0);
            tvAlarm.setText(R.string.alarm);
            tvAlarm.setGravity(Gravity.CENTER);
            tvAlarm.setLayoutParams(paramsAlarmText);
            final ImageView ivSilence = (ImageView) layout_middle
                    .findViewById(R.id.ivSilence2);
            final RelativeLayout.LayoutParams paramsSilence = new RelativeLayout.LayoutParams(
                    (int) (116 * ratio), (int) (116 * ratio));
            paramsSilence.setMargins((int) (0 * ratio), (int) (225 * ratioY), 0, 0);
            ivSilence.setLayoutParams(paramsSilence);
            final ImageView ivMode = (ImageView) layout_middle
                    .findViewById(R.id.ivMode2);
            // The four mode images use ratioY for both sides, so they stay square and share one
            // 344-unit box from y 215 to 559. Keep them in step.
            final RelativeLayout.LayoutParams paramsMode = new RelativeLayout.LayoutParams(
                    (int) (344 * ratioY), (int) (344 * ratioY));
            paramsMode.setMargins(0, (int) (215 * ratioY), 0, 0);
            paramsMode.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivMode.setLayoutParams(paramsMode);
            final ImageView modeUpper = (ImageView) layout_middle
                    .findViewById(R.id.mode_upper2);
            final RelativeLayout.LayoutParams paramsMode_upper = new RelativeLayout.LayoutParams(
                    (int) (344 * ratioY), (int) (344 * ratioY));
            paramsMode_upper.setMargins(0, (int) (215 * ratioY), 0, 0);
            paramsMode_upper.addRule(RelativeLayout.CENTER_HORIZONTAL);
            modeUpper.setLayoutParams(paramsMode_upper);
            final ImageView modeLower = (ImageView) layout_middle
                    .findViewById(R.id.mode_lower2);
            final RelativeLayout.LayoutParams paramsMode_lower = new RelativeLayout.LayoutParams(
                    (int) (344 * ratioY), (int) (344 * ratioY));
            paramsMode_lower.setMargins(0, (int) (215 * ratioY), 0, 0);
            paramsMode_lower.addRule(RelativeLayout.CENTER_HORIZONTAL);
            modeLower.setLayoutParams(paramsMode_lower);
            final ImageView modeHome_circle = (ImageView) layout_middle
                    .findViewById(R.id.mode_home_circle2);
            final RelativeLayout.LayoutParams paramsMode_home_circle = new RelativeLayout.LayoutParams(
                    (int) (344 * ratioY), (int) (344 * ratioY));
            paramsMode_home_circle.setMargins(0, (int) (215 * ratioY), 0, 0);
            paramsMode_home_circle.addRule(RelativeLayout.CENTER_HORIZONTAL);
            modeHome_circle.setLayoutParams(paramsMode_home_circle);
            final ImageView ivLocation = (ImageView) layout_middle
                    .findViewById(R.id.ivLocation2);
            // These icons are 48 units tall at 263, 363 and 463, spaced 100 apart. The first and
            // last sit 48 units inside the ring's top (215) and bottom (559). The home icon's
            // center, 363 + 24 = 387, matches the ring's center, 215 + 172.
            final RelativeLayout.LayoutParams paramsLocation = new RelativeLayout.LayoutParams(
                    (int) (48 * ratioY), (int) (48 * ratioY));
            paramsLocation.setMargins(0, (int) (263 * ratioY), 0, 0);
            paramsLocation.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivLocation.setLayoutParams(paramsLocation);
            final ImageView ivHome = (ImageView) layout_middle
                    .findViewById(R.id.ivHome2);
            final RelativeLayout.LayoutParams paramsMode1 = new RelativeLayout.LayoutParams(
                    (int) (48 * ratioY), (int) (48 * ratioY));
            paramsMode1.setMargins(0, (int) (363 * ratioY), 0, 0);
            paramsMode1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivHome.setLayoutParams(paramsMode1);
            final ImageView ivCamera = (ImageView) layout_middle
                    .findViewById(R.id.ivCamera2);
            final RelativeLayout.LayoutParams paramsCamera = new RelativeLayout.LayoutParams(
                    (int) (48 * ratioY), (int) (48 * ratioY));
            paramsCamera.setMargins(0, (int) (463 * ratioY), 0, 0);
            paramsCamera.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivCamera.setLayoutParams(paramsCamera);
            // Views added later draw over earlier ones where they overlap, so the middle block is
            // drawn above the top and bottom blocks.
            layout_main.addView(layout_middle);
            // R.id.all is looked up in the activity's current content, so a view with that id must
            // already be shown when initUI runs. The assembled layout_main is added to it before
            // it is set as the content view.
            final RelativeLayout layout_all = (RelativeLayout) findViewById(R.id.all);
            layout_all.addView(layout_main);
            setContentView(layout_all);
        }

    }
}
