/*
 * Checks the typed id against the stored rows before adding it: an empty id first, then a full
 * list, then a duplicate, with a toast for the first failure and the screen left open. On success
 * the row is stored and the screen closes; cancel closes it with no result set.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Adds a monitoring account (admin) to the report list by hand: its id and a description go into
 * ConfigStore.addRow, and result 10 makes ReportActivity reload the list.
 */
public class AddAdminActivity extends Activity implements View.OnClickListener {
	ConfigStore config;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_admin);
		config = new ConfigStore(this);
		// Loaded before any click, so the row count and the duplicate check see the stored rows.
		config.loadConfig();
		findViewById(R.id.txt_btn_ok).setOnClickListener(this);
		findViewById(R.id.txt_btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txt_btn_cancel) {
			finish();
			return;
		}
		String id = ((EditText)findViewById(R.id.edit_admin_id)).getText().toString().trim();
		String desc = ((EditText)findViewById(R.id.edit_admin_desc)).getText().toString().trim().replace(";", ",");
		int toastId = 0;
		// Only the first failed check is shown, in this order.
		if (id.isEmpty()) toastId = R.string.addadmin_alert_noid;
		else if (config.getRowCount() >= 5) toastId = R.string.report_alert_add_max;
		else if (config.hasRowName(id)) toastId = R.string.report_alert_add_dupli;
		if (toastId != 0) {
			Toast.makeText(this, getString(toastId), Toast.LENGTH_SHORT).show();
			return;
		}
		// 설명이 없으면 "_SP_"로 저장 (목록은 빈 설명으로 표시)
		config.addRow(id, desc.isEmpty() ? "_SP_" : desc);
		// Only a successful add sets this result; cancel leaves the default one.
		setResult(10);
		finish();
	}
}
