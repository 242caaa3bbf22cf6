/*
 * LinearLayout whose visibility follows a boolean configuration entry named by the dependsConfig
 * XML attribute; an entry that is missing counts as visible. The check runs once while attributes
 * are parsed and again every time getVisibility is called.
 */
package com.ralrovik.ralrovik.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ralrovik.libator.ConfigurationAndroid;
import com.ralrovik.libator.Logger;
import com.ralrovik.libator.R;

public class AtorLinearLayout extends LinearLayout {

    private static final String CLASS_NAME = AtorLinearLayout.class.getName();

    private String configName = null;

    /**
     * With no attributes configName stays null, so visibility works exactly as in LinearLayout.
     */
    public AtorLinearLayout(Context context) {
        super(context);
    }

    public AtorLinearLayout(Context context, AttributeSet attributes) {
        super(context, attributes);

        parseAtorAttributes(context, attributes);
    }

    private void parseAtorAttributes(Context context, AttributeSet attributes) {
        TypedArray typedArray = context.obtainStyledAttributes(attributes, R.styleable.AtorLinearLayout);

        configName = typedArray.getString(R.styleable.AtorLinearLayout_dependsConfig);

        Logger.debug(CLASS_NAME, "parseAttributes", "config: " + configName);

        if (configName != null) {
            boolean visible = ConfigurationAndroid.getInstance().getBooleanValue(configName, true);
            if (!visible)
                setVisibility(GONE);
        }

        // cleanup
        typedArray.recycle();
    }

    @Override
    public int getVisibility() {
        // The configuration is read on each query and applied with setVisibility before returning,
        // so a changed entry takes effect the next time anything asks for visibility.
        if (configName != null) {
            boolean visible = ConfigurationAndroid.getInstance().getBooleanValue(configName, true);
            if (visible)
                setVisibility(VISIBLE);
            else
                setVisibility(GONE);
        }

        return super.getVisibility();
    }
}
