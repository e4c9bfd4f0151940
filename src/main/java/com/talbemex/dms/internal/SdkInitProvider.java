/*
 * When the system creates this provider, it stores the application Context and sets the static
 * instance, so code can reach a Context through SdkInitProvider.instance.context without being
 * handed one.
 */
package com.talbemex.dms.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Created by the system before the application, it keeps the application Context for the SDK.
 * It serves no data.
 */
public class SdkInitProvider extends ContentProvider {

    /**
     * Null until onCreate has run.
     */
    public static SdkInitProvider instance;

    public Context context;

    @Override
    public boolean onCreate() {
        context = getContext().getApplicationContext();
        // Set after context, so code on this thread that finds instance non-null also finds its
        // context set.
        instance = this;
        // True tells the system the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
