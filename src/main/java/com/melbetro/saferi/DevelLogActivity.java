/*
 * Developer screen that lists the files in the app's external Logs directory in a spinner and
 * shows the chosen file in a scrolling text view. Picking a file resets the view, seek bar and
 * readLineCount. It then starts a LogReader thread, which reads the lines past readLineCount and
 * posts them back through the main-looper handler. In play mode the reader keeps polling while
 * playing is true, and appends new lines only when the seek bar sits at its maximum. A layout
 * listener keeps the seek bar's max equal to the scrollable height and scrolls to the end. Scroll
 * and seek bar listeners keep the two in step, with draggingSeekBar marking which side is driving.
 */
package com.melbetro.saferi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.device.DeviceInfo;

public class DevelLogActivity extends Activity implements View.OnClickListener 
{
	public Context context = this;
	/**
	 * Main-looper handler through which LogReader threads and deleteLog post UI work;
	 * handleMessage is empty, so only posted Runnables do anything.
	 */
	Handler handler = null;
	public ConfigStore config = new ConfigStore(this);                    // 환경설정 파일 처리
	public DeviceInfo  packetManager = new DeviceInfo(this);
	/**
	 * Index 0 holds the prompt entry and index i+1 the i-th sorted file, so a spinner position
	 * indexes this array directly.
	 */
	public String[] logNames = null;
	public Spinner  logSpinner = null;
	public ScrollView scroller = null;
	public TextView logView = null;
	public SeekBar seekBar = null;
	/**
	 * True while the user holds the seek bar, so scroll changes do not push progress back into it.
	 */
	public boolean draggingSeekBar = false;
	/**
	 * Loop condition for LogReader threads; clearing it ends an auto-play reader after its current
	 * pass.
	 */
	public boolean playing = false;
	/**
	 * Count of lines of the current file already shown; readers append only lines past it and
	 * advance it as they go.
	 */
	public long readLineCount = 0L;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        AppUtils.init();
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(((SaferiApplication)getApplicationContext()).crashHandler);      // 예외발생시 처리를 담당하는 핸들러 지정
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);                // 부모액티비티의 타이틀바 제거
		setContentView(R.layout.activity_devel_log);
  
        // 환경설정 로드
        int result = config.loadConfig();
        if(result<0)
		{
			Toast.makeText(this, getString(R.string.comm_err_config_load), Toast.LENGTH_SHORT).show(); 
			return;
		}
		
		// 메시지 처리부 설정
        result = packetManager.loadAppInfo();
        if(result<0)
		{
			Toast.makeText(this, getString(R.string.comm_err_packetman_load)+" ERR"+result, Toast.LENGTH_SHORT).show(); 
			return;
		}
        

        // Bound to the main looper so Runnables posted from reader threads run on the UI thread.
        handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg) {
			}
		};
		
        // 버튼 이벤트 설정
        findViewById(R.id.ico_back).setOnClickListener(this);

        String achPath = context.getExternalFilesDir(null).getAbsolutePath();
        File achDir = new File(achPath+"/Logs");
        // Without the Logs directory, the method returns before the spinner, scroller, seek bar
        // and other buttons are set up, leaving only back active.
        if(!achDir.exists()) {
        	Toast.makeText(this, "로그 디렉토리가 없습니다. ["+context.getExternalFilesDir(null).getAbsolutePath()+"/Logs]", Toast.LENGTH_LONG).show();
        	return;
        }
        findViewById(R.id.btn_reload).setOnClickListener(this);
        findViewById(R.id.btn_play).setOnClickListener(this);
        findViewById(R.id.btn_del).setOnClickListener(this);
        
        File[] achListFileNames = achDir.listFiles();
        // Reverse name order, so a.log, c.log, b.log are listed as c.log, b.log, a.log.
        Arrays.sort(achListFileNames, new Comparator<File>() {
			public int compare(File file1, File file2) {
				return file2.getName().compareTo(file1.getName());
			}
		});
        
        // logNames and list both hold the prompt first and then the sorted files, so an adapter
        // position matches a logNames index.
        logNames = new String[achListFileNames.length + 1];
        List<String> list = new ArrayList<String>();   list.add("로그 파일 선택");  logNames[0] = "로그 파일 선택";
        for (int i = 0; i < achListFileNames.length; i++) { logNames[i + 1] = achListFileNames[i].getName(); list.add(achListFileNames[i].getName()); }
        
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
        dataAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);         
        logSpinner = (Spinner)findViewById(R.id.spinn_loglist);
        logSpinner.setPrompt("로그파일을 선택하세요");
        logSpinner.setAdapter(dataAdapter);        
        logSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				// Position 0 is the prompt and does nothing; any other pick clears the view and
				// counters so the reader starts from line one.
				if(position > 0) {
					readLineCount = 0;
					logView.setText("");
					seekBar.setMax(0);
					seekBar.setProgress(0);
					startReading(logNames[position]);               
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) 
			{
				
			}
        });
        
        logView = (TextView) findViewById(R.id.txt_log);
        logView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() 
        {
	        @Override
	        public void onLayoutChange(View v, int left, int top, int right,
	            int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) 
	        {
	        	// off is the text height beyond the viewport: a 3000 px text view in a 1200 px
	        	// scroller gives 1800, which becomes both the seek bar max and the scroll target.
	        	int off = logView.getBottom() - scroller.getHeight();
	        	seekBar.setMax(off);
	        	scroller.smoothScrollTo(0, off);
	        }
        });
        scroller = (ScrollView)findViewById(R.id.scroller);
	    scroller.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
	    {
	        public void onScrollChanged() 
	        {
	        	// Mirrors the scroll position into the seek bar unless the user is dragging it, so
	        	// the two listeners don't drive each other.
	        	if(!draggingSeekBar) {
	        		int top = scroller.getScrollY();
	        		seekBar.setProgress(top);
	        	}
	        }
	    });
	    
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
        	@Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
        	{
        		// Only user drags scroll the view; progress set from onScrollChanged is ignored
        		// here.
        		if(draggingSeekBar) { scroller.smoothScrollTo(0, progress); }
            }
        	@Override
            public void onStartTrackingTouch(SeekBar seekBar) { draggingSeekBar = true; }
        	@Override
            public void onStopTrackingTouch(SeekBar seekBar)  { draggingSeekBar = false; }
        });
	}
	
	/**
	 * Each call starts a new thread; the logName argument is not passed on, because LogReader
	 * takes the file from the spinner's current selection.
	 */
	public void startReading(String logName)
	{
		new Thread(new LogReader(this)).start();
	}
	
	public void deleteLog(String logName)
	{
		logView.setText("");
		seekBar.setMax(0);
		seekBar.setProgress(0);
		readLineCount = 0;
		// Runs on the main handler so its toast appears on the UI thread, and it builds the path
		// from the spinner position rather than the logName argument.
		Runnable deleteTask = new Runnable() 
		{
			public void run() 
			{	        	
		        String achPath = context.getExternalFilesDir(null).getAbsolutePath()+"/Logs";
		        File logFile = new File(achPath+"/"+logNames[logSpinner.getSelectedItemPosition()]);
		        if (logFile.exists()) { logFile.delete(); } 
		        // Existence is checked again after delete, so the toast reports whether the file
		        // is really gone.
		        if(logFile.exists()) { Toast.makeText(context, "로그파일을 삭제할 수 없습니다.", Toast.LENGTH_SHORT).show(); }
		        else  { Toast.makeText(context, "로그파일이 삭제되었습니다.", Toast.LENGTH_SHORT).show(); }
			}
		};		
		// A zero delay runs the task on a later turn of the main loop, after this click handler
		// returns.
		handler.postDelayed(deleteTask, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) 
	{
		if (v == findViewById(R.id.ico_back)) { finish(); }
		else if(v == findViewById(R.id.btn_reload)) 
		{
			 // readLineCount is not reset here, so a reload appends only lines added since the
			 // last read.
			 startReading(logNames[logSpinner.getSelectedItemPosition()]);
		}
		else if(v == findViewById(R.id.btn_play))
 		{
			// Turning play on launches a looping reader; turning it off lets the running reader
			// finish its pass and post Done.
			playing = !playing;
			if(!playing)  { ((TextView)findViewById(R.id.tv_play)).setText("자동");}
			else {
				((TextView)findViewById(R.id.tv_play)).setText("멈춤");
				startReading(logNames[logSpinner.getSelectedItemPosition()]);
			}
		}
		else if(v == findViewById(R.id.btn_del)) { deleteLog(logNames[logSpinner.getSelectedItemPosition()]); }
	}
	
	@Override
	public void onDestroy() 
	{
		// Clearing the flag lets a running auto-play reader leave its loop.
		playing = false;
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	}
}
