/*
 * Binds like the support-library checkbox preference and then changes the title view; the four
 * constructors pass their arguments straight to the superclass.
 */
package com.daldetro.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

// lets the title of the checkbox preference span multiple lines
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Done after super binds the holder, so it is applied on every bind; a layout with no
        // android.R.id.title view is left as it is.
        TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);
        if(titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }
}
