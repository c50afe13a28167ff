/*
 * Holds ARGB colours and size ratios as mutable statics shared across the process. Any change is
 * seen by every sheet drawn after it and lasts until it is set again; both ratios default to 1,
 * which leaves sizes unscaled.
 */
package org.fendarel.iroadx;

/**
 * Colours and proportions shared by the alert, the action sheets and the popups.
 * The defaults are the light look; DeviceController.applyUiConfig overrides them from Config.txt.
 */
class SheetTheme {
    static boolean dark = false;
    static boolean rounded = true;
    static int textColor = 0xff222222;
    static int titleColor = 0xff222222;
    static int buttonTextColor = 0xff222222;
    static int scrimColor = 0x80000000;
    static int backgroundColor = 0xffffffff;
    static int separatorColor = 0xffdddddd;
    static int okButtonColor = 0xfff78908;
    static int cancelButtonColor = 0xffffffff;
    static float heightRatio = 1f;
    static float dividerWidthRatio = 1f;
}
