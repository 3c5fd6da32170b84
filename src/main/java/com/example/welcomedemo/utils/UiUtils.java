/*
 * Shows a confirm/cancel dialog titled with the app name and icon. Only the positive button calls
 * ConfirmListener.deal; the negative button just dismisses the dialog.
 */
package com.example.welcomedemo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalbebex.moli.R;

public class UiUtils {
	public static void showAlert(Context context, String info,
			final ConfirmListener listener) {
		new AlertDialog.Builder(context).setIcon(R.drawable.ic_launcher_litle)
				.setTitle(R.string.app_name).setMessage(info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.deal();
					}
				}).setNegativeButton("取消", null)
				.show();

	}

	/**
	 * Called on the positive button; a null listener makes that click throw.
	 */
	public interface ConfirmListener {
		public void deal();
	}

}
