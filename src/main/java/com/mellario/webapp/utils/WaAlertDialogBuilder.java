/*
 * Creates and shows a dialog, then puts the given layout into its window.
 */
package com.mellario.webapp.utils;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows a dialog whose window content is the given layout; callers look its views up at once.
 */
public class WaAlertDialogBuilder {

	public static AlertDialog createDialog(Context context, int layoutId) {
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		// The content is set after show(): AlertDialog installs its own layout when first shown,
		// which would replace a layout set earlier.
		dialog.show();
		dialog.getWindow().setContentView(layoutId);
		return dialog;
	}
}
