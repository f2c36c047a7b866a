/*
 * Plays an alarm sound on a background thread. The constructor starts a HandlerThread and a
 * SoundPool limited to one stream, and alarmsound posts a runnable to that thread. The runnable
 * loads the raw sound and plays it once loading completes, setting loaded. recycle stops the
 * thread and releases the pool, so it belongs after the last alarmsound call.
 */
package com.alibaba.easytest.device;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Handler;
import android.os.HandlerThread;

import com.alibaba.easytest.R;

import java.io.IOException;

public class AlarmSoundPlayer 
{
	private Context context;
	private SoundPool soundPool;
	private Handler handler;  
	private HandlerThread handlerThread;
	private boolean loaded;
	public AlarmSoundPlayer(Context context)
	{
		this.soundPool =  new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		this.context = context;
		handlerThread =  new HandlerThread("alarm");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		loaded = false;
	}
	
	Runnable alarmRunnable = new Runnable() 
	{  
        public void run()  
        {  
        	// The sound is loaded again on every run, and the id that load returns is the one the
        	// listener later plays.
        	final int soundId = soundPool.load(context, R.raw.a, 0); 
        	soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() 
        	{  
                public void onLoadComplete(SoundPool soundPool, int sampleId,
                        int status) 
                {  
                    // Plays at left and right volume 1, priority 0, with no loop and normal rate.
                    soundPool.play(soundId, 1, 1, 0, 0, 1);  
                    loaded = true;
                }  
            });  
        }  
    };  
    
    public void recycle()
    {
    	handler.getLooper().quit();
    	handlerThread.quit();
    	soundPool.release();
    }
    
    public void alarmsound() throws NumberFormatException, IOException, InterruptedException 
	{
    	if(handler != null)
    	{
    		handler.post(alarmRunnable);
    		// Blocks the caller for half a second so the posted load can finish; only if the
    		// listener has already set loaded are any still-queued copies of the runnable removed.
    		Thread.sleep(500);
    		if(loaded)
    			handler.removeCallbacks(alarmRunnable);
    	}
	}

};
