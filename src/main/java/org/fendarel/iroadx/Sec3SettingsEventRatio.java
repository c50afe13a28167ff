/*
 * A popup activity that edits ParkEventRatio, the share of space for event recording, as a
 * percentage in steps of 10 with a floor of 10. onCreate reads the stored value, labels the
 * screen, places the slider at value / 10, and colors the Max label. Each slider change updates
 * _eventRatio, the value label and that label's color. Save writes _eventRatio, refreshes
 * Sec3SettingsSub if it is open, and closes; Cancel closes without writing.
 */
package org.fendarel.iroadx;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;

public class Sec3SettingsEventRatio extends Activity {
    /**
     * Set to the current instance in onCreate.
     */
    static Sec3SettingsEventRatio self;
    Button _btnCancel;
    RelativeLayout _btnSave;
    TextView _textTitle, _textEventRatio, _textWarning, _textSave, _textRatioMin, _textRatioMax, _textEventRatioValue;
    SeekBar _seekBarEventRatio;

    String _eventRatioStr;

    /**
     * _eventRatio is the percentage that Save writes, always the slider step times 10.
     */
    int _eventRatio;

    /**
     * Turns the system bar insets into top and bottom margins, because the window is laid out edge
     * to edge. The insets are returned as they are, not consumed.
     */
    private static WindowInsetsCompat applyInsets(View panel, WindowInsetsCompat insets) {
        final Insets barsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        final ViewGroup.MarginLayoutParams mainLayout = (ViewGroup.MarginLayoutParams)panel.getLayoutParams();
        mainLayout.topMargin = barsInsets.top;
        mainLayout.bottomMargin = barsInsets.bottom;
        panel.setLayoutParams(mainLayout);
        return insets;
    }
    void bindListeners() {
        // 요청 결과 1 - 취소
        _btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        // 요청 결과 2 - 변경
        _btnSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // If the slider was never moved, this writes back the value read in onCreate.
                DeviceController.setConfigValue("config", "ParkEventRatio", _eventRatio);
                Sec3SettingsSub section =  (Sec3SettingsSub)Section.getSectionByClass(Sec3SettingsSub.class);
                // Refreshes the settings list so it shows the new ratio.
                if (section != null) section.updateList();
                finish();
            }
        });

        // 요청 결과 3 - 슬라이더 바(SeekBar) 클릭
        _seekBarEventRatio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 최소값은 1로 고정해 둔다
                int clampedProgress = progress;
                // Calling setProgress here fires this listener again with progress 1, which takes
                // the same branch and stops.
                if (progress <= 1) { _seekBarEventRatio.setProgress(1); clampedProgress = 1; }

                // 이벤트 녹화 용량 비율 값
                _eventRatio = clampedProgress * 10;
                _eventRatioStr = _eventRatio + "%";
                _textEventRatioValue.setText(_eventRatioStr);

                // 최대값 문구 색상 처리
                if ((seekBar.getWidth() / 9 * clampedProgress) >= (seekBar.getWidth() - _textRatioMax.getMeasuredWidth()))
                 { _textRatioMax.setTextColor(Color.parseColor("#ffffff")); }
                else { _textRatioMax.setTextColor(Color.parseColor("#9ca4a9")); }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drawing behind the system bars is why applyInsets adds margins to scrollLayout.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        Sec3SettingsEventRatio.self = this;
        setContentView(R.layout.sec3_settings_eventratio_popup);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.scrollLayout), (v, i) -> applyInsets(v, i));

        // Defaults to "10" when the config has no ParkEventRatio.
        _eventRatio = AppConfig.toInt(DeviceController.getConfigValue("config", "ParkEventRatio", "10"));
        _eventRatioStr = _eventRatio + "%";

        _btnCancel = (Button)findViewById(R.id.btnCancel);
        _textTitle = (TextView)findViewById(R.id.txtTitle);
        _textEventRatio = (TextView)findViewById(R.id.txtEventRatio);
        _textEventRatioValue = (TextView)findViewById(R.id.txtEventRatioValue);
        _textWarning = findViewById(R.id.txtRatioDescription1);
        _textSave = findViewById(R.id.txtRatioDescription2);
        _textRatioMin = findViewById(R.id.txtRatioDescription3);
        _textRatioMax = findViewById(R.id.txtRatioDescription5);
        _seekBarEventRatio = (SeekBar)findViewById(R.id.seekBarEventRatio);
        _btnSave = (RelativeLayout)findViewById(R.id.btnSave);

        _btnCancel.setText(AppConfig.localize("Cancel"));                                                                                       // Cancel
        _textTitle.setText(AppConfig.localize("Event Recording Capacity"));                                                                     // Event Recording Capacity
        _textEventRatio.setText(AppConfig.localize("Capacity"));                                                                                // Capacity
        _textEventRatioValue.setText(_eventRatioStr);
        // For right-to-left languages the value and Max labels are pinned to the left, not the
        // right, with mirrored margins. The -1 equals RelativeLayout.TRUE.
        if (AppConfig.isRtlLanguage()) {
            ((RelativeLayout.LayoutParams)_textEventRatioValue.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            ((RelativeLayout.LayoutParams)_textRatioMax.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            ((RelativeLayout.LayoutParams)_textRatioMax.getLayoutParams()).setMarginEnd(30);
            ((RelativeLayout.LayoutParams)_textRatioMin.getLayoutParams()).setMarginStart(30);
        }
        else {
            ((RelativeLayout.LayoutParams)_textEventRatioValue.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
            ((RelativeLayout.LayoutParams)_textRatioMax.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
        }
        _textWarning.setText(AppConfig.localize("Warning: If this setting is changed, all recorded data will be deleted from the SD card."));
        _textSave.setText(AppConfig.localize("Save"));                                                                             // Save
        _textRatioMin.setText("10%");                                                                                        // 10%
        _textRatioMax.setText(AppConfig.localize("Max. 90%"));    // Max. 90%
        // Measuring with unspecified size gives _textRatioMax a measured width before layout; both
        // color checks read it.
        _textRatioMax.measure(0, 0);

        // Turns the percentage into a slider step, e.g. 50 becomes 5.
        _seekBarEventRatio.setProgress(_eventRatio / 10);

        // 슬라이더바 최대값 문구 색상 처리
        final DisplayMetrics displayPortrait = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayPortrait);
        // The seek bar has no width before layout, so the display width minus 46 is used instead.
        int screenWidth = displayPortrait.widthPixels - 46;
        // The same test as in the listener, with step = ratio / 10. Example: screenWidth 1034,
        // ratio 80: 114 × 80 / 10 = 912 ≥ 1034 − 150, so white.
        if ((screenWidth / 9 * _eventRatio / 10) >= screenWidth - _textRatioMax.getMeasuredWidth())
        { _textRatioMax.setTextColor(Color.parseColor("#ffffff")); }
        else { _textRatioMax.setTextColor(Color.parseColor("#9ca4a9")); }

        ListStyleSettings.load();

        // 요청 처리 결과 바인딩
        bindListeners();
    }

    /**
     * A static cache filled once per process. load does nothing after the first call.
     */
    abstract static class ListStyleSettings {
        static boolean loaded, wideStyle, titleBold, sendDefaults;
        static int dataTextColor;

        static void load() {
            if (loaded) return;
            else loaded = true;

            wideStyle = "wide".equals(AppConfig.getConfig("ListStyle"));
            titleBold = AppConfig.getConfigBoolean("ListTitleBold", true);
            // Uses DeviceController.midColor when ListDataTextColor is not configured.
            dataTextColor = AppConfig.getConfigColor("ListDataTextColor", DeviceController.midColor);
            sendDefaults = AppConfig.getConfigBoolean("SendDefaultSettings", false);
        }
    }
}
