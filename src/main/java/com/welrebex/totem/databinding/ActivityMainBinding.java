/*
 * Wraps the activity_main layout so callers get typed fields for its two buttons, two text fields
 * and version label instead of looking each up by id. Both inflate overloads build the view tree
 * and then hand it to bind, which can also be called on a tree inflated elsewhere. bind resolves
 * every child by id in a fixed order and stops at the first one that is absent, so any instance it
 * returns has all five fields set. getRoot hands back the top-level ScrollView.
 */
package com.welrebex.totem.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welrebex.totem.R;

/**
 * Binding do layout activity_main.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Kept private and exposed only through getRoot.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final Button btnRotation;

    @NonNull
    public final Button btnStart;

    @NonNull
    public final EditText editToken;

    @NonNull
    public final EditText editVideoWallUrl;

    @NonNull
    public final TextView versionLabel;

    /**
     * Private so that instances come only from bind, after each view has been found.
     */
    private ActivityMainBinding(@NonNull ScrollView rootView,
            @NonNull Button btnRotation,
            @NonNull Button btnStart,
            @NonNull EditText editToken,
            @NonNull EditText editVideoWallUrl,
            @NonNull TextView versionLabel) {
        this.rootView = rootView;
        this.btnRotation = btnRotation;
        this.btnStart = btnStart;
        this.editToken = editToken;
        this.editVideoWallUrl = editVideoWallUrl;
        this.versionLabel = versionLabel;
    }

    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflated root gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The parent is passed only so the inflater can build layout params for the root;
        // attaching is done separately below, and only on request.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Reused for each lookup so the id that failed can be named in the exception.
        int id;

        id = R.id.btnRotation;
        // Searches the views beneath rootView; a missing id returns null rather than throwing.
        Button btnRotation = ViewBindings.findChildViewById(rootView, id);
        if (btnRotation == null) {
            throw missingId(rootView, id);
        }

        id = R.id.btnStart;
        Button btnStart = ViewBindings.findChildViewById(rootView, id);
        if (btnStart == null) {
            throw missingId(rootView, id);
        }

        id = R.id.editToken;
        EditText editToken = ViewBindings.findChildViewById(rootView, id);
        if (editToken == null) {
            throw missingId(rootView, id);
        }

        id = R.id.editVideoWallUrl;
        EditText editVideoWallUrl = ViewBindings.findChildViewById(rootView, id);
        if (editVideoWallUrl == null) {
            throw missingId(rootView, id);
        }

        id = R.id.versionLabel;
        TextView versionLabel = ViewBindings.findChildViewById(rootView, id);
        if (versionLabel == null) {
            throw missingId(rootView, id);
        }

        // The cast assumes the layout root is a ScrollView; any other root type throws
        // ClassCastException here.
        return new ActivityMainBinding((ScrollView) rootView, btnRotation, btnStart,
                editToken, editVideoWallUrl, versionLabel);
    }

    @NonNull
    private static NullPointerException missingId(@NonNull View rootView, int id) {
        // Converts the numeric id to its package:type/entry name so the message points at the
        // layout entry.
        String resourceName = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
