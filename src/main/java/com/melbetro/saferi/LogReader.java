/*
 * Background task that reads the selected log file and hands lines past the activity's
 * readLineCount to the UI. Each pass re-reads the whole file, keeps only unseen lines in text, and
 * posts AppendLineTask when anything is new. DoneNotifier is posted once the loop ends. In play
 * mode it repeats about every second while playing stays true, skipping a pass unless the seek bar
 * is at its max.
 */
package com.melbetro.saferi;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

class LogReader implements Runnable {
		final DevelLogActivity activity;
		String text;

		LogReader(DevelLogActivity activity)
		{
			this.activity = activity;
			this.text = "";
		}
		public void run()
		{
	        String logDir = activity.context.getExternalFilesDir(null).getAbsolutePath()+"/Logs";
	        String filename = logDir+"/"+activity.logNames[activity.logSpinner.getSelectedItemPosition()];
		  	do
		   	{
		   		if(activity.playing) 
		   		{
					try { Thread.sleep(1000); } catch (Exception ex) {}
		    		int progress = activity.seekBar.getProgress();
		    		int max = activity.seekBar.getMax();
		    		// In a do-while, continue jumps to the condition check, so a skipped pass
		    		// still exits once playing is false.
		    		if(  progress != max  ) continue;
		   		}
		   		
		   		text = "";
	        	// The reader closes however the pass ends, so a failing pass keeps no file open.
	        	try (BufferedReader  brd = new BufferedReader(new FileReader(filename)))
	        	{
					int lineNumber = 0;
					while(true) 
					{ 
						String line= brd.readLine();
						if(line==null)  break;
						lineNumber++;
						if(lineNumber > activity.readLineCount) 
						{
							text+= line+"\n";  
							activity.readLineCount++;
						}
					} 
				} catch (FileNotFoundException e) { e.printStackTrace();  } catch (IOException e)       { e.printStackTrace();  }
	    		if(!text.equals("")) 
	    		{
					activity.handler.postDelayed(new AppendLineTask(this), 0);
	    		}
		   	} while(activity.playing);  
		   	
	   		//  완료시 알림
			activity.handler.postDelayed(new DoneNotifier(this), 0);
		}
}
