/*
 * Dialog superclass that only passes a theme resource to Dialog and declares four callback
 * interfaces. The confirm and cancel callbacks receive a String result; the top and bottom click
 * callbacks take none.
 */
package com.talteto.bigfarmer.viewcomponent;

import android.app.Dialog;
import android.content.Context;

/**
 * Superclass of the app's dialogs, with their callback interfaces.
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}

	public interface OnConfirmListener {
		void onConfirm(String result);
	}

	public interface OnCancleListener {
		void onCancle(String result);
	}

	public interface OnTopRelalayout {
		void onTopClick();
	}

	public interface OnBottomRelalayout {
		void onBottomClick();
	}
}
