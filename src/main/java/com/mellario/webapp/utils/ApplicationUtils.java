/*
 * Holds the application Context and main Activity in static fields.
 */
package com.mellario.webapp.utils;

import android.app.Activity;
import android.content.Context;

public class ApplicationUtils {

    public static Context context = null;
    public static Activity mainActivity = null;

}
