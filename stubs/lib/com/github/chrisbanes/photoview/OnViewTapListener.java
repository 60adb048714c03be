// Stand-in for PhotoView 2.x's OnViewTapListener (not served here): hears each tap on a PhotoView.
package com.github.chrisbanes.photoview;

import android.view.View;

public interface OnViewTapListener {

    /** @param x the tap's x in the view; @param y the tap's y in the view. */
    void onViewTap(View view, float x, float y);
}
