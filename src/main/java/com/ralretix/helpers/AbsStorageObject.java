/*
 * Keeps a typed key-value store in three parallel lists, where index i of keys, types and values
 * describes one entry, and every add, remove and clear touches all three so they stay aligned.
 * String keys are reduced to their hashCode, and lookups scan the key list for that number. Typed
 * writers record the value with one of the type codes below, and typed readers fetch the object
 * and cast it. Arrays are flattened into a count entry plus one entry per element.
 */
package com.ralretix.helpers;

import java.util.ArrayList;

public abstract class AbsStorageObject {
	/**
	 * Type codes stored alongside each value; END is never written by this class.
	 */
	public static final int INT = 0;
	public static final int BOOL = 1;
	public static final int STRING = 2;
	public static final int LONG = 3;
	public static final int FLOAT = 4;
	public static final int DOUBLE = 5;
	public static final int BUNDLE = 6;
	public static final int END = 7;
	
	/**
	 * None of the three lists is assigned in this class, so a subclass has to create them before
	 * any read or write.
	 */
	protected IntArrayList keys;
	protected IntArrayList types;
	protected ArrayList<Object> values;
	
	public int indexOf(int key) {
		return keys.indexOf(key);
	}
	
	public int indexOf(String key) {
		// Only the hash of the string is kept, so two strings with equal hashCode address the same
		// entry.
		return indexOf(key.hashCode());
	}
	
	public boolean delete(String key) {
		int index = indexOf(key);
		boolean changed = false;
		if (index != -1) {
			keys.remove(index);
			values.remove(index);
			types.remove(index);
			changed = true;
		}
		return changed;
	}
	
	public void deleteAll() {
		keys.clear();
		values.clear();
		types.clear();
	}
		
	public void multiDelete(String[] keys) {
		for (int i = 0; i < keys.length; i++) {
			delete(keys[i]);
		}
	}
	
	public boolean deleteArray(String key) {
		// Without a stored length nothing is removed and false is returned; element keys are key
		// plus index with no separator.
		int len = readInt(key + ".length", -1);
		if (len != -1) {
			for (int i = 0; i < len; i++) {
				delete(key + i);
			}
			delete(key + ".length");
			return true;
		}
		return false;
	}
	
	public Object readObj(String key, Object defValue) {
		int index = indexOf(key);
		// The stored object is returned even when it is null or of another type; defValue is used
		// only when the key is absent.
		if (index != -1) {
			return values.get(index);
		}
		return defValue;
	}
	
	public int readInt(String key, int defValue) {
		// The default is boxed and the result unboxed, so a stored value of another type throws
		// ClassCastException and a stored null throws NullPointerException.
		return (Integer) readObj(key, defValue);
	}
	
	public boolean readBool(String key, boolean defValue) {
		return (Boolean) readObj(key, defValue);
	}
	
	public String readString(String key, String defValue) {
		return (String) readObj(key, defValue);
	}
	
	public long readLong(String key, long defValue) {
		return (Long) readObj(key, defValue);
	}
	
	public float readFloat(String key, float defValue) {
		return (Float) readObj(key, defValue);
	}
	
	public double readDouble(String key, double defValue) {
		return (Double) readObj(key, defValue);
	}
	
	public StorageManager.StorageBundle readBundle(String key, StorageManager.StorageBundle defValue) {
		return (StorageManager.StorageBundle) readObj(key, defValue);
	}
	
	/**
	 * Appends without checking for an existing key; write is the path that looks the key up first.
	 */
	protected void put(int key, Object obj, int type) {
		keys.add(key);
		values.add(obj);
		types.add(type);
	}
	
	/**
	 * Overwriting keeps the entry's position and replaces both value and type, so a key can change
	 * type; a new key is appended at the end.
	 */
	public void write(String key, Object value, int type) {
		int index = indexOf(key);
		if (index == -1) {
			put(key.hashCode(), value, type);
		} else {
			values.set(index, value);
			types.set(index, type);
		}
	}
	
	public void write(String key, int value) {
		write(key, value, INT);
	}
	
	public void write(String key, boolean value) {
		write(key, value, BOOL);
	}
	
	public void write(String key, String value) {
		write(key, value, STRING);
	}
	
	public void write(String key, float value) {
		write(key, value, FLOAT);
	}
	
	public void write(String key, double value) {
		write(key, value, DOUBLE);
	}
	
	public void write(String key, long value) {
		write(key, value, LONG);
	}
	
	public void write(String key, StorageManager.StorageBundle value) {
		write(key, value, BUNDLE);
	}
	
	public void write(String key, boolean[] bools) {
		// Example: key "tags" with two elements writes "tags.length" as 2, then "tags0" and
		// "tags1".
		write(key + ".length", bools.length);
		for (int i = 0; i < bools.length; i++) {
			write(key + i, bools[i]);
		}
	}
	
	public void write(String key, String[] values) {
		write(key + ".length", values.length);
		for (int i = 0; i < values.length; i++) {
			write(key + i, values[i]);
		}
	}
	
	public void write(String key, StorageManager.StorageBundle[] values) {
		write(key + ".length", values.length);
		for (int i = 0; i < values.length; i++) {
			write(key + i, values[i]);
		}
	}
	
	public void write(String key, ArrayList<StorageManager.StorageBundle> values) {
		int len = values.size();
		write(key + ".length", len);
		for (int i = 0; i < len; i++) {
			write(key + i, values.get(i));
		}
	}
	
	public StorageManager.StorageBundle[] readBundleArray(String key, StorageManager.StorageBundle[] defValues, StorageManager.StorageBundle flag) {
		// Elements missing from the store come back as flag, so the result always has the stored
		// length; with no length entry defValues is returned as is.
		int len = readInt(key + ".length", -1);
		if (len != -1) {
			StorageManager.StorageBundle[] values = new StorageManager.StorageBundle[len];
			for (int i = 0; i < len; i++) {
				values[i] = readBundle(key + i, flag);
			}
			return values;
		}
		return defValues;
	}
	
	public ArrayList<StorageManager.StorageBundle> readBundleArrayList(String key, ArrayList<StorageManager.StorageBundle> defValues, StorageManager.StorageBundle flag) {
		int len = readInt(key + ".length", -1);
		if (len != -1) {
			ArrayList<StorageManager.StorageBundle> values = new ArrayList<StorageManager.StorageBundle>(len);
			for (int i = 0; i < len; i++) {
				values.add(readBundle(key + i, flag));
			}
			return values;
		}
		return defValues;
	}
	
	public boolean[] readBoolArray(String key, boolean[] defValues, boolean flag) {
		int len = readInt(key + ".length", -1);
		if (len != -1) {
			boolean[] values = new boolean[len];
			for (int i = 0; i < len; i++) {
				values[i] = readBool(key + i, flag);
			}
			return values;
		}
		return defValues;
	}
	
	public String[] readStringArray(String key, String[] defValues, String flag) {
		int len = readInt(key + ".length", -1);
		if (len != -1) {
			String[] values = new String[len];
			for (int i = 0; i < len; i++) {
				values[i] = readString(key + i, flag);
			}
			return values;
		}
		return defValues;
	}
}
