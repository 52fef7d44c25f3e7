/*
 * Wraps a Timer so that one TimerTask runs once after a fixed delay, and cancel stops both the
 * timer and the task.
 */
package com.valvoro.cspcode.util;

import java.util.Timer;
import java.util.TimerTask;

public class DelayedTask {
  private Timer timer;
  private TimerTask task;
  private long delayMillis;
  
  public DelayedTask(long delayMillis, TimerTask task){
			this.task = task;
			this.delayMillis = delayMillis;
			if(timer == null){
				timer = new Timer();
			}
	}
	
	/**
	 * A Timer cannot schedule after it is cancelled, so calling start after cancel throws
	 * IllegalStateException.
	 */
	public void start(){
			timer.schedule(task, delayMillis);
	}

	public void cancel(){
			if(timer!= null){
				timer.cancel();
				if(task != null){
					task.cancel();
				}
			}
	}
}
