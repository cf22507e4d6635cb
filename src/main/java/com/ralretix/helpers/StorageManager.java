package com.ralretix.helpers;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This Class provides for simple key/value access. In ability to save data for
 * a long term.<br/>
 * You need of course to specify the file.
 *
 *
 */
public class StorageManager extends AbsStorageObject {

	/**
	 * This Class provides for a grouping of key/value access. In ability to
	 * save data for a long term with the StorageManager.
	 */
	public static class StorageBundle extends AbsStorageObject {
		
		/**
		 * keys, values and types are parallel lists. Entry i lives at index i in all three.
		 */
		public StorageBundle() {
			this.keys = new IntArrayList();
			this.values = new ArrayList<Object>();
			this.types = new IntArrayList();
		}
		
		/**
		 * If an IOException occurs, it is printed and the bundle keeps the entries read so far.
		 */
		public static StorageBundle create(DataInputStream in) {
			StorageBundle bundle = new StorageBundle();
			try {
				bundle.read(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bundle;
		}
		
		private void read(DataInputStream in) throws IOException {
			int next;
			while ((next = in.read()) != END) {
				switch (next) {
				case INT:
					this.put(in.readInt(), in.readInt(), INT);
					break;
				case BOOL:
					this.put(in.readInt(), in.readBoolean(), BOOL);
					break;
				case STRING:
					this.put(in.readInt(), in.readUTF(), STRING);
					break;
				case LONG:
					this.put(in.readInt(), in.readLong(), LONG);
					break;
				case FLOAT:
					this.put(in.readInt(), in.readFloat(), FLOAT);
					break;
				case DOUBLE:
					this.put(in.readInt(), in.readDouble(), DOUBLE);
					break;
				case BUNDLE:
					// Recurses until the nested bundle's own END marker, then continues with this
					// bundle.
					this.put(in.readInt(), create(in), BUNDLE);
					break;
				default:
					throw new RuntimeException("Invalid file...");
				}

			}
		}

		public void flush(DataOutputStream dos) throws IOException {
			int size = keys.size();
			for (int i = 0; i < size; i++) {
				int type = types.get(i);
				// Each entry is written as one type byte, then the int key, then the value in that
				// type's format.
				dos.write(type);
				dos.writeInt(keys.get(i));
				Object v = values.get(i);
				switch (type) {
				case INT:
					dos.writeInt((Integer) v);
					break;
				case BOOL:
					dos.writeBoolean((Boolean) v);
					break;
				case STRING:
					dos.writeUTF((String) v);
					break;
				case LONG:
					dos.writeLong((Long) v);
					break;
				case FLOAT:
					dos.writeFloat((Float) v);
					break;
				case DOUBLE:
					dos.writeDouble((Double) v);
					break;
				case BUNDLE:
					((StorageBundle) v).flush(dos);
					break;
				default:
					throw new RuntimeException("Invalid type...");
				}
			}
			// The END marker lets read() return to the enclosing level.
			dos.writeByte(END);
		}
	}

	private static StorageManager defaultManager;
	private DataInputStream in;
	private FileOutputStream out;

	private String fileName;

	public Context context;

	/**
	 * This will reset the StorageManager to an empty instance. All current data
	 * will be lost.
	 */
	private void init() {
		this.keys = new IntArrayList();
		this.values = new ArrayList<Object>();
		this.types = new IntArrayList();
	}

	/**
	 * This will log all current data via adb with logcat.
	 *
	 * @param tag
	 *            tag to be shown in logcat
	 */
	public void logAll(String tag) {
		int size = keys.size();
		for (int i = 0; i < size; i++) {
			int key = keys.get(i);
			Object value = values.get(i);
			Log.i(tag, "key: " + key + " value: " + value.toString());
		}
	}

	/**
	 * Will load and/or create a new StorageManager.
	 *
	 * @param context
	 *            of current context
	 * @param name
	 *            is the name of the file which will be loaded
	 */
	public StorageManager(Context context, String name) {
		// A missing file gives an empty store. Any other read error is printed, and the entries
		// read before it are kept.
		fileName = name;
		this.context = context;

		boolean gotIn = true;

		try {
			in = new DataInputStream(context.openFileInput(name));
		} catch (FileNotFoundException e) {
			gotIn = false;
		}
		if (gotIn) {
			try {
				read();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			this.init();
		}

	}

	/**
	 * @deprecated use {@link StorageManager#getDefault(Context)} instead
	 */
	@Deprecated
	public static StorageManager getDefault() {
		// Throws until getDefault(Context) has created the shared instance.
		if (defaultManager == null)
			throw new NullPointerException("Default StorageManager isn't set so need to request it with Context.");
		return defaultManager;
	}

	/**
	 * Will load or create the default StorageManager.
	 * If the StorageManager was already requested once it will not be loaded from memory again!
	 *
	 * @param c context of current Activity
	 */
	public static synchronized StorageManager getDefault(Context c) {
		// The Context and file of the first call are kept for all later flushes. Synchronized, as
		// the load threads and the service's main thread may ask for it first at the same time.
		if (defaultManager == null)
			defaultManager = new StorageManager(c, "DEFLAUTSM001");
		return defaultManager;
	}

	private void read() throws IOException {
		// Clears first, so the store holds only what the file contains.
		this.init();
		int next;
		// At the top level, the end of the file ends the entries. Unlike bundles, flush writes no
		// END marker here.
		while ((next = in.read()) != -1) {
			switch (next) {
			case INT:
				this.put(in.readInt(), in.readInt(), INT);
				break;
			case BOOL:
				this.put(in.readInt(), in.readBoolean(), BOOL);
				break;
			case STRING:
				this.put(in.readInt(), in.readUTF(), STRING);
				break;
			case LONG:
				this.put(in.readInt(), in.readLong(), LONG);
				break;
			case FLOAT:
				this.put(in.readInt(), in.readFloat(), FLOAT);
				break;
			case DOUBLE:
				this.put(in.readInt(), in.readDouble(), DOUBLE);
				break;
			case BUNDLE:
				this.put(in.readInt(), StorageBundle.create(in), BUNDLE);
				break;
			default:
				throw new RuntimeException("Invalid file...");
			}

		}
	}

	/**
	 * Saves all unsafed data to file, this will OVERRIDE the old file
	 * Don't forget to do this before using/relaunching a Activity as the
	 * the data will be lost if it is not flushed correctly
	 */
	public void flush() {
		try {
			// The whole store is rewritten on every flush, and MODE_PRIVATE replaces the previous
			// file.
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(out);
			int size = keys.size();
			for (int i = 0; i < size; i++) {
				int type = types.get(i);
				dos.write(type);
				dos.writeInt(keys.get(i));
				Object v = values.get(i);
				switch (type) {
				case INT:
					dos.writeInt((Integer) v);
					break;
				case BOOL:
					dos.writeBoolean((Boolean) v);
					break;
				case STRING:
					dos.writeUTF((String) v);
					break;
				case LONG:
					dos.writeLong((Long) v);
					break;
				case FLOAT:
					dos.writeFloat((Float) v);
					break;
				case DOUBLE:
					dos.writeDouble((Double) v);
					break;
				case BUNDLE:
					((StorageBundle) v).flush(dos);
					break;
				default:
					throw new RuntimeException("Invalid type...");
				}
			}
			dos.flush();
			// Forces the bytes to disk before close, so a crash right after flush keeps the data.
			out.getFD().sync();
			dos.close();
		} catch (Exception e) {
			// Errors are only printed, and the file may hold only the entries written before the
			// failure.
			e.printStackTrace();
			try {
				if (out != null)
					out.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}
		}
	}

}
