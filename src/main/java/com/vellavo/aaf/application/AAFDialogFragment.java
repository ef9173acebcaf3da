/*
 * Looks the Logger up in the application's bean repository on attach, so logger is null until
 * onAttach has run.
 */
package com.vellavo.aaf.application;

import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.vellavo.aaf.util.Logger;

/**
 * Base dialog fragment, given the application's Logger once attached.
 */
public class AAFDialogFragment extends DialogFragment {

	protected Logger logger;

	@Override
	public void onAttach(Context context) {

		super.onAttach(context);
		// This needs an AAFApplication; any other application class fails this cast.
		logger = ((AAFApplication) context.getApplicationContext()).getBeanRepository().getBean(Logger.class);
	}
}
