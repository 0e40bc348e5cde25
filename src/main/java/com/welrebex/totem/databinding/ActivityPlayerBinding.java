/*
 * Wraps the activity_player layout as typed fields for an image view, an overlay LinearLayout, a
 * StyledPlayerView and a WebView. Inflating goes through bind, which can also take an already
 * inflated tree. bind checks the four children in a fixed order and throws on the first one not
 * found, so a returned binding never holds a null field. The root is a FrameLayout exposed through
 * getRoot.
 */
package com.welrebex.totem.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.welrebex.totem.R;

/**
 * Binding do layout activity_player.
 */
public final class ActivityPlayerBinding implements ViewBinding {

    /**
     * Private; callers reach it through getRoot.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView imageView;

    @NonNull
    public final LinearLayout overlayLayout;

    @NonNull
    public final StyledPlayerView playerView;

    @NonNull
    public final WebView webView;

    /**
     * Only bind calls this, once every child lookup has succeeded.
     */
    private ActivityPlayerBinding(@NonNull FrameLayout rootView,
            @NonNull ImageView imageView,
            @NonNull LinearLayout overlayLayout,
            @NonNull StyledPlayerView playerView,
            @NonNull WebView webView) {
        this.rootView = rootView;
        this.imageView = imageView;
        this.overlayLayout = overlayLayout;
        this.playerView = playerView;
        this.webView = webView;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent, so the root is left unattached and without parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Parent supplies layout params only; the optional attach happens on the next lines.
        View root = inflater.inflate(R.layout.activity_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityPlayerBinding bind(@NonNull View rootView) {
        // Holds the id being looked up so a failure reports the right one.
        int id;

        id = R.id.imageView;
        ImageView imageView = ViewBindings.findChildViewById(rootView, id);
        if (imageView == null) {
            throw missingId(rootView, id);
        }

        id = R.id.overlayLayout;
        LinearLayout overlayLayout = ViewBindings.findChildViewById(rootView, id);
        if (overlayLayout == null) {
            throw missingId(rootView, id);
        }

        id = R.id.playerView;
        // The found view is typed as StyledPlayerView; the layout must use that class under this
        // id.
        StyledPlayerView playerView = ViewBindings.findChildViewById(rootView, id);
        if (playerView == null) {
            throw missingId(rootView, id);
        }

        id = R.id.webView;
        WebView webView = ViewBindings.findChildViewById(rootView, id);
        if (webView == null) {
            throw missingId(rootView, id);
        }

        // Requires the layout root to be a FrameLayout, otherwise the cast throws.
        return new ActivityPlayerBinding((FrameLayout) rootView, imageView, overlayLayout,
                playerView, webView);
    }

    @NonNull
    private static NullPointerException missingId(@NonNull View rootView, int id) {
        // The resource name makes the exception message readable rather than a raw number.
        String resourceName = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
