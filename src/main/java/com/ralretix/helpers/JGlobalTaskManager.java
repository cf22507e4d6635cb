package com.ralretix.helpers;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Worker pool that runs posted tasks. A task stays in mTasks until its run() returns true or
 * throws, and is run again while it keeps returning false.
 */
public class JGlobalTaskManager {
	
	
	public enum TaskType {
		/**
		 * Everything passed as Runnable are treated as NORMAL 
		 */
		NORMAL,
		/**
		 * only one task with the same id
		 */
		SINGLE_INSTANCE_ID,
		/**
		 * only one exact instance of Task 
		 */
		SINGLE_INSTANCE_EXACT
	}

	public static abstract class Task {
		protected boolean mRunning = false;
		/**
		 * return true if task is finished, false if the task should stay queued and be run again later
		 */
		public abstract boolean run();
		public int getId(){
			return -1;
		}
		public TaskType getType(){
			return TaskType.NORMAL;
		}
	}

	public interface IdleHandler {
		/**
		 * Called by a worker thread when there is no task left to process.
		 * Return true to have the idle handler removed, false to keep it active.
		 */
		boolean onIdle();
	}

	protected static final int INIT_THREAD_COUNT_PER_CPU = 2;

	private static JGlobalTaskManager instance = null;

	protected Object mWaitObject = new Object();
	protected ArrayList<IdleHandler> mIdleHandlers = new ArrayList<IdleHandler>();
	protected ArrayList<Task> mTasks = new ArrayList<Task>();
	protected ArrayList<WorkerThread> mHandlers = new ArrayList<WorkerThread>();

	private JGlobalTaskManager(){
		// Example: 4 processors times INIT_THREAD_COUNT_PER_CPU of 2 starts 8 worker threads.
		setNumHandlerThreads(Runtime.getRuntime().availableProcessors() * INIT_THREAD_COUNT_PER_CPU);
	}

	public static JGlobalTaskManager getDefault(){
		if(instance == null){
			instance = new JGlobalTaskManager();
		}
		return instance;
	}

	/**
	 * Set amount of worker threads processing the tasks. Surplus threads are told to exit,
	 * missing ones are created and started.
	 * @param threadCount
	 */
	public void setNumHandlerThreads(int threadCount){
		synchronized(mHandlers){
			// Surplus threads are taken from the end, highest index first. exit() only clears the
			// loop flag, so a thread stops after its current pass.
			while(mHandlers.size() > threadCount){
				WorkerThread mt = mHandlers.remove(mHandlers.size()-1);
				mt.exit();
			}
			while(mHandlers.size() < threadCount){
				// The current size becomes the new thread's index, so thread names stay numbered
				// from 0 upward. The constructor starts the thread.
				mHandlers.add(new WorkerThread(mHandlers.size()));
			}
		}
	}

	public boolean post(Runnable r){
		return post(RunnableWrapper.obtain(r));
	}

	/**
	 * Returns false without queuing when a matching task is already in mTasks. A task that is
	 * running still counts, because it stays listed until it finishes.
	 */
	public synchronized boolean post(Task task){
		switch(task.getType()){
		case SINGLE_INSTANCE_ID:
			int id = task.getId();
			synchronized (mTasks) {
				for(Task t : mTasks){
					if(t.getId() == id){
						return false;
					}
					
				}
			}
			break;
		case SINGLE_INSTANCE_EXACT:
			synchronized (mTasks) {
				for(Task t : mTasks){
					if(t == task){
						return false;
					}
				}
			}
			break;
		case NORMAL: 
		default: 
			//nothing
			break;

		}
		synchronized (mTasks) {
			mTasks.add(task);
		}
		// Wakes every waiting worker so that one of them picks up the new task.
		synchronized(mWaitObject){
			/*
			 * TODO: will notify the worker thread even if it will exit the current run-method.
			 * good idea? avoid?
			 */
			mWaitObject.notifyAll();
		}
		return true;
	}

	public void addIdleHandler(IdleHandler handler) {
		synchronized(mIdleHandlers) {
			mIdleHandlers.add(handler);
			synchronized(mWaitObject){
				mWaitObject.notifyAll();
			}
		}
	}

	private class WorkerThread extends Thread {

		private volatile boolean mRun = true;

		public WorkerThread(int id){
			super(JGlobalTaskManager.class.getSimpleName() + "$" + WorkerThread.class.getSimpleName() + "$" + id);
			start();
		}

		public void exit(){
			mRun = false;
		}

		@Override
		public void run() {
			while(mRun){
				// process tasks
				Task task = null;
				synchronized(mTasks){
					int size = mTasks.size();
					if(mTasks.size() > 0 ){
						Task tmp = null;
						// Scans from the newest entry backwards, so the most recently posted idle
						// task runs first. mRunning is set under the mTasks lock, so two workers
						// never take the same task.
						for(int i = size - 1 ; i >= 0 ; --i){
							tmp = mTasks.get(i);
							if(tmp != null && !tmp.mRunning){
								tmp.mRunning = true;
								task = tmp;
								break;
							}
						}
					}
				}
				if(task != null){
					// process next task
					boolean finished = true;
					try {
						finished = task.run();
					} catch (RuntimeException e) {
						// A task that throws is dropped as finished, so the worker goes on.
						e.printStackTrace();
					}
					if(finished){
						// task is finished remove from list
						synchronized(mTasks){
							// Task does not override equals, so indexOf finds this exact instance.
							mTasks.remove(mTasks.indexOf(task));
						}
					}
					// A task that returned false is released here and can be picked up again by
					// any worker.
					task.mRunning = false;
					continue;
				}
				//no current taks in line
				int i = 0;
				while (true) {
					// The lock is taken for one handler at a time, so handlers can be added
					// between calls. A handler that returns false stays, and i moves past it.
					synchronized(mIdleHandlers){
						if (i >= mIdleHandlers.size()) {
							break;
						}
						// idlers returning true are done and get removed
						if (mIdleHandlers.get(i).onIdle()) {
							mIdleHandlers.remove(i);
						} else {
							i++;
						}
					}
				}
				/*
				 * all set, wait for new tasks as long as there is no idler left.
				 */
				synchronized(mWaitObject){
					// Workers only sleep when both lists are empty. While an idle handler remains,
					// the loop keeps calling it instead of waiting.
					if(mTasks.size() == 0 && mIdleHandlers.size() == 0){
						try {
							mWaitObject.wait();
						} catch (InterruptedException e) { }
					}
				}
			}

		}
	}

	/**
	 * Wraps a plain Runnable as a NORMAL task. Wrappers are reused through a linked free list
	 * headed by sPool.
	 */
	private static class RunnableWrapper extends Task {

		private static RunnableWrapper sPool;
		private RunnableWrapper next;

		private Runnable r;

		private RunnableWrapper(Runnable r) {
			this.r = r;
		}

		@Override
		public boolean run() {
			r.run();
			this.recycle();
			// Always finished after one run, so a posted Runnable never repeats.
			return true;
		}

		private void recycle() {
			synchronized (RunnableWrapper.class) {
				r = null;
				next = sPool;
				sPool = this;
			}
		}

		public static synchronized RunnableWrapper obtain(Runnable r) {
			if (sPool != null) {
				RunnableWrapper rw = sPool;
				sPool = sPool.next;
				rw.r = r;
				return rw;
			}
			return new RunnableWrapper(r);
		}

	}

}
