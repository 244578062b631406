package org.robolectric.shadows;

/** Gives the default display a status bar in tests: Robolectric's SystemUi is package-private. */
public class StatusBars {
    /**
     * Call before building an activity so its window has the bar.
     */
    public static void show() {
        SystemUi.systemUiForDefaultDisplay().setStatusBarBehavior(SystemUi.STANDARD_STATUS_BAR);
    }
}
