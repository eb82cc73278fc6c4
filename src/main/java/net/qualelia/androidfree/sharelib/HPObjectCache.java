package net.qualelia.androidfree.sharelib;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.qualelia.androidfree.HPLog;

/**
 * Holds a bounded key-to-value map that can be saved to and loaded from a file or stream through
 * Java serialization. Each value is wrapped with the time it was last set, and when setValue finds
 * the map over its limit it first removes the entries with the oldest times. Reads do not update
 * these times, so entries are dropped by the time they were set, not by use. Errors from saving or
 * loading are logged, not thrown.
 */
public class HPObjectCache<K extends Serializable, V extends Serializable> {
	private HashMap<K, AgeValue<V>> cache = 
		new HashMap<K, AgeValue<V>>();
	/**
	 * Culling starts once the map holds more than this many entries.
	 */
	private int maxKeys = 50;
	/**
	 * Number of entries removed at each cull, or every entry if fewer exist.
	 */
	private int cullKeys = 20;
	
	public static class AgeValue<V extends Serializable> implements Serializable {
		private static final long serialVersionUID = 4154102696489118460L;
		
		/**
		 * Time in milliseconds at which setValue stored the value.
		 */
		public long age;
		public V value;
		
		public AgeValue(long a, V v) {
			age = a;
			value = v;
		}
	}
	
	public V getValue(K key) {
		AgeValue<V> wrappedValue = cache.get(key);
		return wrappedValue == null ? null : wrappedValue.value;
	}
	
	public AgeValue<V> getAgeValue(K key) {
		return cache.get(key);
	}
	
	private static class KeyAge<K extends Serializable> implements Serializable {
		private static final long serialVersionUID = 6959521762914502084L;
		public K key;
		public long age;
		
		public KeyAge(K k, long a) {
			key = k;
			age = a;
		}
	}
	
	private void cullMap() {
		ArrayList<KeyAge<K>> keyAges = new ArrayList<KeyAge<K>>();
		for (K key : cache.keySet()) {
			keyAges.add(new KeyAge<K>(key, cache.get(key).age));
		}
		Collections.sort(keyAges, new Comparator<KeyAge<K>>() {public int compare(KeyAge<K> k1,
				KeyAge<K> k2) {
					// Ascending order puts the oldest entries first, and those are the ones
					// removed.
					return k1.age < k2.age ? -1 : (k1.age == k2.age ? 0 : 1);
				}
		});
		for (int i = 0, nCullKeys = cullKeys < cache.size()
				? cullKeys : cache.size();
				i < nCullKeys; i++) {
			cache.remove(keyAges.get(i).key);
		}
	}
	
	public void setValue(K key, V value) {
		// With 51 entries, the next set removes the 20 oldest, leaving 31, and then adds one to
		// make 32.
		if (cache.size() > maxKeys) {
			cullMap();
		}
		cache.put(key, new AgeValue<V>(System.currentTimeMillis(), value));
	}
	
	
	public void save(File f) {
		FileOutputStream fos = null;
		
		try {
			fos = new FileOutputStream(f);
			// Closing the ObjectOutputStream in save(OutputStream) already closes fos; the second
			// close here does nothing.
			save(fos);
		} catch (IOException e) {
			Log.e("CACHE-SAVE", "Failed to save cache to " + f, e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}			
		}
	}
	
	
	public void load(File f) {
		if (! f.exists()) {
			HPLog.d("CACHE-LOAD", "Skipping cache load from: " + f);
			return;
		}
		
		FileInputStream fis = null;
		
		try {
			fis = new FileInputStream(f);
			load(fis);
		} catch (IOException e) {
			Log.e("CACHE-LOAD", "Failed to load cache from " + f, e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {					
				}
			}
		}
	}
	
	@SuppressWarnings("finally")
	public void save(OutputStream os) {
		
		try {
			ObjectOutputStream oos = new ObjectOutputStream(os);

			try {
				// The whole map, with its timestamps, is written as one object, so every key and
				// value must be Serializable.
				oos.writeObject(cache);
			} finally {
				try { oos.close(); } catch (IOException e) { }
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error saving cache", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void load(InputStream is) {
		if (is != null) {
			try {
				ObjectInputStream ois = new ObjectInputStream(is);

				try {
					// The map is replaced only when readObject succeeds, so on any error the
					// previous contents stay; the cast is not checked against K and V.
					cache = (HashMap<K, AgeValue<V>>) ois.readObject();
				} finally {
					try { ois.close(); } catch (IOException e) { }
				}
			} catch (Exception e) {
				Log.e(getClass().getName(), "Error loading cache", e);
			}
		}
	}
}
