/*
 * Stand-in for the +1 button of Google Play services, which no registry here serves. It is a
 * plain view showing "+1" that the settings layout can inflate; the +1 service itself is not
 * rebuilt, so initialize only accepts the address.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class PlusOneButton extends TextView {
    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
    }

    public void initialize(String url, int activityRequestCode) {
    }
}
