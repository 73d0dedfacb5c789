/*
 * Shows a spinner dialog for about one second on an Activity and then closes it. onPreExecute
 * builds and shows the dialog, doInBackground sleeps for one second, and onPostExecute closes the
 * dialog. Cancelling the dialog calls cancelTask. The publishProgress(0) call has no visible
 * effect because onProgressUpdate is empty.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class ProgressTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener
{
	Dialog progressDialog = null;
	Context context;
	boolean canceled = false;
	
	ProgressTask(Context context) {
		super();
		
		this.context = context;

		// Replaces the process-wide default uncaught exception handler.
		Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)context.getApplicationContext()).crashHandler);
	}

	public void cancelTask()
	{
		canceled = true;
		// The flag stops a task that has not yet run; cancel(true) interrupts the one-second
		// sleep.
		cancel(true);
	}
	
	@Override
	protected Integer doInBackground(String... args)
	{
		// The only effect of canceled here is to skip the sleep. The context must be an Activity,
		// since onPreExecute and onPostExecute cast it.
		if(canceled) {
			return -99; // 사용자에서 중지 요청
		}
		
		try {
			Thread.sleep(1000);
		} catch (Exception e) {}
		
		int retcode = 1;
		
		publishProgress(0);
		
		return retcode;
	}

	@Override
	protected void onPostExecute(Integer retcode)
	{
		// AsyncTask skips onPostExecute after a cancel, and the dialog already closes itself when
		// the user cancels it.
		if(context != null && (!((Activity)context).isFinishing())
				&& progressDialog != null && progressDialog.isShowing())
		{
			try {
				progressDialog.cancel();
			} catch(Exception e) {}
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
	}
	
	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Cancels the task but leaves canceled false, unlike cancelTask.
		this.cancel(true);
	}

	@Override
	protected void onPreExecute()
	{
		if(canceled)
			return;
		
		if(context != null && (!((Activity)context).isFinishing()))
		{
			ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
			progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFCC99"), PorterDuff.Mode.MULTIPLY);
		
			progressDialog = new Dialog(context, R.style.NewDialog);
			progressDialog.addContentView(progressBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								cancelTask();
							}
						});
			progressDialog.show();
		}
	}
}
