package com.ucweb.db.xlib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.ucweb.db.xlib.R;

/**
 * The two-button dialog of BaseActivity.confirm: its content (R.layout.db_dialog_layout, with
 * dialog_title, dialog_msg, dialog_button_cancel and dialog_button_ok) is in place once show()
 * returns.
 */
public class DBDialog extends Dialog {

	public DBDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set in onCreate, which runs at the first show(), so its views can't be
		// found before that.
		setContentView(R.layout.db_dialog_layout);
	}
}
