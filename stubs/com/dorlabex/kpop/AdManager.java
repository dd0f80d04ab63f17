/*
 * Stand-in for the ad service the screen fronts: the service is not rebuilt, so no ad is loaded
 * and the ad layout stays empty.
 */
package com.dorlabex.kpop;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    static void loadAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
