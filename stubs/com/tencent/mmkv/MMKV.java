// Stand-in for Tencent's MMKV (com.tencent:mmkv): the real store is native Android code that can't
// load on this JVM. Each store (mmkvWithID) is a key-value file under <files dir>/mmkv, read once
// and written back on every change; the members the app calls only.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class MMKV {
  private static File rootDir;
  private static final Map<String, MMKV> stores = new HashMap<>();

  private final File file;
  private final Properties values = new Properties();

  private MMKV(File file) {
    this.file = file;
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        values.load(in);
      } catch (IOException e) {
        throw new IllegalStateException("MMKV: cannot read " + file, e);
      }
    }
  }

  public static synchronized String initialize(Context context) {
    File dir = new File(context.getFilesDir(), "mmkv");
    if (!dir.equals(rootDir)) {
      stores.clear();
    }
    dir.mkdirs();
    rootDir = dir;
    return dir.getPath();
  }

  public static synchronized MMKV mmkvWithID(String mmapID) {
    if (rootDir == null) {
      throw new IllegalStateException("You should Call MMKV.initialize() first.");
    }
    MMKV kv = stores.get(mmapID);
    if (kv == null) {
      kv = new MMKV(new File(rootDir, mmapID));
      stores.put(mmapID, kv);
    }
    return kv;
  }

  public boolean encode(String key, boolean value) {
    return put(key, String.valueOf(value));
  }

  public boolean encode(String key, long value) {
    return put(key, String.valueOf(value));
  }

  public boolean encode(String key, String value) {
    if (value == null) {
      removeValueForKey(key);
      return true;
    }
    return put(key, value);
  }

  public boolean decodeBool(String key) {
    return Boolean.parseBoolean(get(key));
  }

  public long decodeLong(String key) {
    String v = get(key);
    // A stored value that is not a whole number, such as "true" from encode(key, boolean), throws
    // NumberFormatException here; MMKV's native decoder throws no such exception.
    return v == null ? 0L : Long.parseLong(v);
  }

  public String decodeString(String key) {
    return get(key);
  }

  public synchronized void removeValueForKey(String key) {
    values.remove(key);
    save();
  }

  private synchronized String get(String key) {
    return values.getProperty(key);
  }

  private synchronized boolean put(String key, String value) {
    values.setProperty(key, value);
    return save();
  }

  /**
   * Each change rewrites the whole file, and a failed write only makes encode return false. MMKV
   * instead writes into a memory-mapped file, without rewriting the file on each change.
   */
  private boolean save() {
    try (OutputStream out = new FileOutputStream(file)) {
      values.store(out, null);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
