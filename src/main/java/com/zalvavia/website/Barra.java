/*
 * The tab bar: a horizontally scrolling strip of text tabs at the bottom of the activity's window,
 * built on first use and refilled on each later call, with the active tab marked and scrolled into
 * view.
 */
package com.zalvavia.website;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.BackgroundTask;

/**
 * All members are static; the private constructor means the class is never instantiated.
 */
public final class Barra {
    private static final String TAG = "barra";

    private Barra() {
    }

    public static void apply(Activity activity, BarraArgs args) {
        // The tag is the only link between calls: finding the strip by it under the decor view is
        // what lets a later call refill the existing bar instead of adding a second one.
        HorizontalScrollView strip = activity.getWindow().getDecorView().findViewWithTag(TAG);
        if (strip == null) {
            strip = new HorizontalScrollView(activity);
            strip.setTag(TAG);
            strip.setBackgroundColor(Color.WHITE);
            // HorizontalScrollView takes a single child, so every tab goes into this one row,
            // which is later fetched back as child 0.
            strip.addView(new LinearLayout(activity));
            activity.addContentView(strip, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        LinearLayout row = (LinearLayout) strip.getChildAt(0);
        // Clearing first makes each call show exactly args.pestanas, not the earlier tabs followed
        // by the new ones.
        row.removeAllViews();
        TextView activeTab = null;
        for (int i = 0; i < args.pestanas.size(); i++) {
            TextView tab = new TextView(activity);
            tab.setText(args.pestanas.get(i));
            tab.setPadding(dp(activity, 16.0F), dp(activity, 12.0F), dp(activity, 16.0F), dp(activity, 12.0F));
            // An activa outside 0 to size minus one, such as -1 or 5 with three tabs, marks no
            // tab, and then nothing is posted below.
            boolean active = i == args.activa;
            tab.setSelected(active);
            tab.setTextColor(active ? Color.WHITE : Color.DKGRAY);
            tab.setBackgroundColor(active ? Color.rgb(0, 90, 160) : Color.WHITE);
            row.addView(tab);
            if (active) {
                activeTab = tab;
            }
        }
        if (activeTab != null) {
            // Posted rather than run at once, so it runs on a later turn of the UI thread's
            // message loop, after the tabs above were added; it receives the strip, the active tab
            // and the activity.
            strip.post(new BackgroundTask(strip, activeTab, activity, 0));
        }
    }

    /**
     * Converts density-independent pixels to whole pixels for this activity's display, rounding to
     * nearest: 16 dp at density 2.0 gives 32 px, and at density 1.5 gives 24 px.
     */
    public static int dp(Activity activity, float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics()));
    }
}
