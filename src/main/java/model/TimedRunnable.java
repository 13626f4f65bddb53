/*
 * Pairs a Runnable with an int duration, both fixed at construction and exposed only through
 * getters.
 */
package model;

public class TimedRunnable {

	private Runnable mAction;
	private int mDuration;
	
	public TimedRunnable(Runnable runnable, int duration){
		mAction = runnable;
		mDuration = duration;
	}
	
	public Runnable getAction(){
		return mAction;
	}

	public int getDuration(){
		return mDuration;
	}
}
