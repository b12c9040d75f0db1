/*
 * Keeps settings in a map that is backed by a Java properties file at the given path. The
 * constructor loads the file into the map, the put methods change only memory, and commit rewrites
 * the whole file from the current entries. Integers are stored as their decimal text, so the
 * values this class reads and writes are Strings.
 */
package updateConsole.function;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;

public class HashMapFile extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
    String pathname = "";

    public HashMapFile(String filePath) {
        this.pathname = filePath;
        load();
    }

    public void commit() {
        Properties prop = new Properties();
        for (HashMap.Entry<String, Object> entry : entrySet()) {
            prop.put(entry.getKey(), entry.getValue());
        }
        try (OutputStream fos = new FileOutputStream(pathname)) {
            prop.store(fos, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getSize() {
        return size();
    }

    public void load() {
        Properties prop = new Properties();
        try (FileInputStream fis = new FileInputStream(pathname)) {
            prop.load(fis);
            // Loaded entries are added to what the map already holds, and keys absent from the
            // file are kept.
            for (String s : prop.stringPropertyNames()) {
                put(s, prop.get(s).toString());
            }
        } catch (FileNotFoundException e) {
            // A missing file is created on first load. It holds a single empty mail entry, so
            // later loads and commits find it.
            put("mail", "");
            commit();
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void putString(String strKey, String value) {
        put(strKey, value);
    }

    public void putInt(String strKey, int value) {
        put(strKey, String.valueOf(value));
    }

    /**
     * Returns init only when the key is absent. A present value is parsed as a decimal int, so
     * "42" gives 42.
     */
    public int getInt(String strKey, int init) {

        for (HashMap.Entry<String, Object> entry : entrySet()) {
            String key = entry.getKey();
            if (key.equals(strKey)) {
                String value = (String) get(strKey);
                return Integer.valueOf(value);
            }
        }
        return init;
    }

    public String getString(String strKey, String init) {
        for (HashMap.Entry<String, Object> entry : entrySet()) {
            String key = entry.getKey();
            if (key.equals(strKey)) {
                String value = (String) get(strKey);
                return value;
            }
        }
        return init;
    }

}
