/*
 * Alarm selection preference that reuses the home page feed picker unchanged, writing the chosen
 * feed under this preference's key.
 */
package org.ralnevan.mpr.common.settings;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Preference to hold the alarm selection
 */
public class AlarmSelectionPreference extends HomePagePreference {


    public AlarmSelectionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


}
