/*
 * Stand-in for the app's ad service, which is not rebuilt here: it shows no ad.
 */
package com.belvidex.songs.lasthits;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
        //No ad to reload
    }
}
