/*
 * Watches the hardware connection controller for deadlock: a daemon thread repeatedly checks
 * whether a short-lived test thread can enter the controller's monitor, sleeping thirty seconds
 * between checks. Once a check times out, the loop ends and the thread collects a thread dump from
 * the management bean and per-thread stack traces into text buffers.
 */
package data.structure;

import gui.HardwareConnectionController;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Map;

import utilities.ThreadWrapper;

public class WatchDogThread extends Thread{

	private final HardwareConnectionController mHardwareController;
	private static final long TEST_THREAD_TIMEOUT = 5000;
	private static final long TIME_BETWEEN_CHECKS = 30 * 1000; 

	public WatchDogThread(HardwareConnectionController hwc){
		mHardwareController = hwc;
		// Daemon so this endless checking loop does not keep the JVM alive on exit.
		setDaemon(true);
		setName("WatchDogThread");
	}

	/**
	 * Tries to acquire the hardware controller's monitor from a test thread;
	 * if the test thread is still waiting after the timeout, the controller
	 * is considered dead locked.
	 */
	public boolean isHardwareControllerDeadLocked(){

		Thread test = new Thread(null, () -> {
			synchronized (mHardwareController) {
			}
		}, "HWCTestThread");
		test.start();
		try {
			// If the monitor is held longer than five seconds, the test thread is still blocked
			// and isAlive reports true.
			test.join(TEST_THREAD_TIMEOUT);
		} catch (InterruptedException e) {
		}

		return test.isAlive();

	}

	public void run(){

		while (true) {
			if (isHardwareControllerDeadLocked())
				break;
			else {
				try {
					Thread.sleep(TIME_BETWEEN_CHECKS);
				} catch (InterruptedException e) {
				}
			}
		}

		// If it's dead locked, collect the thread dump and stack traces
		StringBuffer threadDump = new StringBuffer(System.lineSeparator());
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		// Passing true for both flags includes locked monitors and synchronizers in each entry,
		// showing which thread holds the controller's lock.
		for (ThreadInfo threadInfo : threadMXBean.dumpAllThreads(true, true)) {
			threadDump.append(threadInfo.toString());
		}
		
		Map<Thread, StackTraceElement[]> allStackTraces = ThreadWrapper.getInstance().getAllStackTraces();
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Full stack traces:\n");
		for (Map.Entry<Thread, StackTraceElement[]> traceEntry 
				: allStackTraces.entrySet()) {
			
			stringBuilder.append("=============\n");
			stringBuilder.append("Thread: ");
			stringBuilder.append(traceEntry.getKey().getName());
			stringBuilder.append("\n");
			
			for (StackTraceElement element : traceEntry.getValue()) {
				stringBuilder.append(element.toString());
				stringBuilder.append("\n");
			}
			
		}
		
	}
}
