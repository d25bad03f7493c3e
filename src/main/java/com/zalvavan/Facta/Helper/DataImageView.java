/*
 * An image view that also carries three public string fields that callers set and read directly;
 * each constructor only forwards to the superclass.
 */
package com.zalvavan.Facta.Helper;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class DataImageView extends AppCompatImageView {
    /**
     * These fields start as null and have no setters or checks.
     */
    public String targetType;
    public String targetValue;
    public String targetUrl;

    public DataImageView(Context context) {
        super(context);
    }

    public DataImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DataImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
