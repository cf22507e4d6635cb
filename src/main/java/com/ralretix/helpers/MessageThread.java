package com.ralretix.helpers;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

/**
 * Thread with its own Looper that passes each message to the single MessageHandler registered for
 * its 'what', in 0..15. Messages sent before a handler exists are kept as sticky messages until
 * one is added.
 */
public class MessageThread extends Thread {
	
	public static final int WHAT_STOP_MESSAGE_THREAD = -1;
	public static final int MIN_WHAT_INDEX = 0;
	public static final int MAX_WHAT_INDEX = 15;

	public static final int WHAT_LOAD_ICON_AND_SIZE = 0;

	public interface MessageHandler {
		/**
		 * 
		 * Method is fired as soon as a message with it's 'what' is ready
		 * to be processed.
		 * 
		 * @param msg
		 *            message that is going to be handled.
		 */
		void handleMessage(Message msg);
	}
	
	private static MessageThread instance = null;
	private volatile Handler mHandler;
	/**
	 * Indexed by 'what'. MAX_WHAT_INDEX + 1 gives 16 slots, for 0 to 15.
	 */
	private MessageHandler[] mHandlers = new MessageHandler[MAX_WHAT_INDEX + 1];
	private ArrayList<Message> stickyMessages = new ArrayList<Message>();

	public static MessageThread getDefault() {
		if (instance == null) {
			instance = new MessageThread("MessageThread default");
		}
		return instance;
	}
	
	/**
	 * Constructor which creates a new thread and waits until the handler
	 * for this thread is ready to process messages. The constructor will wait for this.
	 * @param threadName
	 */
	public MessageThread(String threadName){
		super(threadName);
		// The thread must start before the yield loop: run() sets mHandler on the new thread, and
		// the constructor spins until it exists so that sends work right away.
		start();
		setPriority(MIN_PRIORITY);
		while (mHandler == null) Thread.yield();
	}
	
	@Override
	public void run() {
		//prepare all vars to be ready (first wait on .yield() loop ends)
		Looper.prepare();
		//handler to receive the messages send and call the desired messageHandler
		mHandler = new Handler(Looper.myLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// -1 is handled before the array lookup, which could not take a negative index.
				// Quitting the looper ends run() and the thread.
				if (msg.what == WHAT_STOP_MESSAGE_THREAD) {
					mHandler.getLooper().quit();
				}else{
					// If the handler was removed after sending, the message is dropped.
					MessageHandler handler = mHandlers[msg.what];
					if (handler != null) {
						handler.handleMessage(msg);
					}
				}
			}

		};
		//start the looper and wait for message to be received
		Looper.loop();
	}

	/**
	 * 
	 * Add's a MessageHandler. It's allowed to have only one MessageHandler per
	 * 'what'.<br/>
	 * This Method also triggers all previously send StickyMessages for this
	 * Message.<br/>
	 * If this message is triggered from client code, it's useful to clean up
	 * later via removeMessageHandler(int)
	 * 
	 * @param what
	 *            what MessageHandler needs to be added.
	 * @param handler
	 *            the MessageHandler.
	 * @see #removeMessageHandler(int)
	 */
	public synchronized void addMessageHandler(int what, MessageHandler handler) {
		// The range is only checked here. hasMessageHandler, removeMessageHandler and sendMessage
		// index the array directly and throw outside 0..15, but sendMessage passes the stop
		// constant on.
		if ((what < MIN_WHAT_INDEX) || (what > MAX_WHAT_INDEX)) {
			throw new IllegalArgumentException("WHAT is not between " + MIN_WHAT_INDEX + " and " + MAX_WHAT_INDEX);
		}
		// A handler already set is kept, and a second add for the same 'what' is ignored without
		// error.
		if (!hasMessageHandler(what)) {
			mHandlers[what] = handler;
			for (int i = 0; i < stickyMessages.size(); i++) {
				Message msg = stickyMessages.get(i);
				// Matching sticky messages leave stickyMessages as they are sent.
				if (msg.what == what) {
					stickyMessages.remove(i--);
					sendMessage(msg);
				}
			}
		}
	}

	/**
	 * 
	 * Does a check if a MessageHandler is set for this 'what'.
	 * 
	 * @param forWhat
	 *            the 'what'.
	 * @return true if the MessageHandler is set.
	 */
	public boolean hasMessageHandler(int forWhat) {
		return mHandlers[forWhat] != null;
	}

	/**
	 * Removes a MessageHandler. It has to be set in here for the given
	 * 'what'.<br/>
	 * It's needed to clean up all Listener to ensure that objects no longer in
	 * use can be collected by gc.
	 * 
	 * @param what
	 *            messageHandler needs to removed
	 */
	public void removeMessageHandler(int what) {
		mHandlers[what] = null;
	}

	private void _sendMessage(Message msg) {
		mHandler.sendMessage(msg);
	}

	private void _sendMessage(int what) {
		mHandler.sendEmptyMessage(what);
	}

	/**
	 * Sending a message
	 * when a {@link MessageHandler} is set for this message, it will work like if the message
	 * wheere received directly from the base {@link Handler}
	 * Otherwise it works like a StickyMessage - normaly without any timeout.
	 * 
	 * @param msg the message (only the 'what' is needed to distingwish the message)
	 */
	public synchronized void sendMessage(Message msg) {
		// With a handler set, the message goes straight to the looper. Otherwise it waits in
		// stickyMessages for addMessageHandler.
		if (msg.what == WHAT_STOP_MESSAGE_THREAD || mHandlers[msg.what] != null) {
			_sendMessage(msg);
		} else {
			stickyMessages.add(msg);
		}
	}

	/**
	 * Sending a message
	 * when a {@link MessageHandler} is set for this message, it will work like if the message
	 * wheere received directly from the base {@link Handler}
	 * Otherwise it works like a StickyMessage - normaly without any timeout.
	 * 
	 * @param what the message (only the 'what' is needed to distingwish the message)
	 */
	public synchronized void sendMessage(int what) {
		if (what == WHAT_STOP_MESSAGE_THREAD || mHandlers[what] != null) {
			_sendMessage(what);
		} else {
			stickyMessages.add(mHandler.obtainMessage(what));
		}
	}

	/**
	 * Send a message delayed. This one works always like the Messages directly from the base {@link Handler}
	 * 
	 * @param msg The Message to be send
	 * @param delayMS the amount of ms to wait after the current time
	 */
	public void sendDelayedMessage(Message msg, long delayMS) {
		// Bypasses the sticky list. If no handler is set when the message arrives, handleMessage
		// drops it.
		mHandler.sendMessageDelayed(msg, delayMS);
	}

	/**
	 * Send a message delayed. This one works always like the Messages directly from the base {@link Handler}
	 * 
	 * @param what the 'what' of the message to be send
	 * @param delayMS the amount of ms to wait after the current time
	 */
	public void sendDelayedMessage(int what, long delayMS) {
		mHandler.sendEmptyMessageDelayed(what, delayMS);
	}
	
	/**
	 * Removes all pending messages with this 'what', including delayed ones.
	 * 
	 * @param what the 'what' of the messages to be removed.
	 */
	public void removeMessage(int what){
		// Only affects messages queued in the looper, not the sticky list.
		mHandler.removeMessages(what);
	}
	
}
