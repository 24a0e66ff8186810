/*
 * Keeps app preferences in an in-memory map backed by a private SharedPreferences file, and hands
 * them to native code by type. The constructor loads every stored entry and strips the
 * four-character prefix added to each key on write. Doubles are stored as long bits, so it turns
 * Long values listed in the doubles set back into doubles. Getters read only the map; setters
 * update the map and stage an edit, and nothing reaches storage until commit writes the doubles
 * set and applies the editor. acceptVisitor walks the map and calls the native callback that
 * matches each value's type, with the given handle.
 */
package com.zf3.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.zf3.core.ZLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import services.ContextProvider;

public class AndroidPreferences
{
    private SharedPreferences prefs;
    /**
     * One editor serves the whole lifetime of the object. Edits from every setter, erase and clear
     * accumulate in it until commit applies them.
     */
    private SharedPreferences.Editor editor;
    /**
     * Unprefixed names of keys whose stored Long holds a double's raw bits. The set itself is
     * persisted under the unprefixed key doubles.
     */
    private Set doubleKeys;
    /**
     * Maps unprefixed keys to values; it is the only source the getters and acceptVisitor read.
     */
    private HashMap values;

    private static String prefixKey(String key)
    {
        // Example: the key volume is stored as zf3_volume, and the constructor drops these four
        // characters again on load.
        return "zf3_" + key;
    }

    private static native void onInt(long handle, String key, int value);
    private static native void onString(long handle, String key, String value);
    private static native void onDouble(long handle, String key, double value);
    private static native void onFloat(long handle, String key, float value);
    private static native void onBool(long handle, String key, boolean value);
    private static native void onLong(long handle, String key, long value);

    public AndroidPreferences() {
        prefs = ContextProvider.getInstance().getContext().getSharedPreferences("zf3_prefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // Copied into a new set, because the set returned by getStringSet must not be modified.
        doubleKeys = new HashSet(prefs.getStringSet("doubles", new HashSet()));
        values = new HashMap();

        Map<String, ?> all = prefs.getAll();
        Iterator<? extends Map.Entry<String, ?>> iterator = all.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, ?> entry = iterator.next();
            String key = entry.getKey();

            // The doubles bookkeeping entry carries no prefix, and is skipped rather than loaded
            // as a preference.
            if (key.equals("doubles"))
            {
                continue;
            }

            key = key.substring(4); /* keys written by AndroidPreferences
                                       have the "zf3_" prefix;
                                       removing the prefix */

            Object rawValue = entry.getValue();

            if (rawValue instanceof Long && doubleKeys.contains(key))
            {
                /* doubles are stored as their raw long bits; keys listed in the doubleKeys set
                   hold doubles, every other Long value is a real long */
                double doubleVal = Double.longBitsToDouble((long) rawValue);
                values.put(key, doubleVal);
            }
            else
            {
                values.put(key, rawValue);
            }
        }
    }

    /**
     * ptr is passed back unchanged to each native callback. Entries arrive in HashMap order, not
     * in the order they were set.
     */
    public void acceptVisitor(long ptr) {
        Set<Map.Entry<String, Object>> entrySet = values.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = entrySet.iterator();
        while (iterator.hasNext())
        {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof Integer)
            {
                onInt(ptr, key, (Integer)value);
            }
            else if (value instanceof String)
            {
                onString(ptr, key, (String)value);
            }
            else if (value instanceof Boolean)
            {
                onBool(ptr, key, (Boolean)value);
            }
            else if (value instanceof Float)
            {
                onFloat(ptr, key, (Float)value);
            }
            else if (value instanceof Long)
            {
                onLong(ptr, key, (Long)value);
            }
            else if (value instanceof Double)
            {
                onDouble(ptr, key, (Double)value);
            }
            else
            {
                // Values of any other type, such as a string set found in storage, are logged and
                // skipped.
                ZLog.warning("Preferences", String.format("Value of unknown type [%s] for key [%s].",
                        value.getClass().toString(), key
                ));
            }
        }
    }

    public String[] allKeys()
    {
        Set<String> set = values.keySet();
        // Keys are returned without the prefix, in no set order.
        return set.toArray(new String[0]);
    }

    public void clear()
    {
        values.clear();
        doubleKeys.clear();
        // Editor.clear is applied before the other staged edits. On commit it wipes the whole
        // file, including the doubles entry, which commit then rewrites from the now empty set.
        editor.clear();
    }

    public void commit() {
        // A copy, so later changes to doubleKeys never reach the stored set before the next commit.
        editor.putStringSet("doubles", new HashSet(doubleKeys));
        editor.apply();
    }

    public void erase(String key)
    {
        values.remove(key);
        doubleKeys.remove(key);
        // The key is also dropped from doubleKeys, so a later long stored under this name is not
        // read back as a double.
        editor.remove(prefixKey(key));
    }

    public boolean getBool(String key, boolean defaultValue)
    {
        Object value;
        if ((value = values.get(key)) instanceof Boolean)
        {
            return (boolean)value;
        }
        return defaultValue;
    }

    public double getDouble(String key, double defaultValue)
    {
        Object value;
        if ((value = values.get(key)) instanceof Double)
        {
            return (double)value;
        }
        return defaultValue;
    }

    public float getFloat(String key, float defaultValue)
    {
        Object value;
        if ((value = values.get(key)) instanceof Float)
        {
            return (float)value;
        }
        return defaultValue;
    }

    public int getInt(String key, int defaultValue)
    {
        Object value;
        if ((value = values.get(key)) instanceof Integer)
        {
            return (int)value;
        }
        return defaultValue;
    }

    /**
     * Types must match exactly, with no widening: a key set with setInt returns the default here.
     */
    public long getLong(String key, long defaultValue)
    {
        Object value;
        if ((value = values.get(key)) instanceof Long)
        {
            return (long)value;
        }
        return defaultValue;
    }

    public String getString(String key, String defaultValue)
    {
        Object value;
        if ((value = values.get(key)) instanceof String)
        {
            return (String)value;
        }
        return defaultValue;
    }

    public boolean hasKey(String key)
    {
        return values.containsKey(key);
    }

    public void setBool(String key, boolean value)
    {
        values.put(key, value);
        editor.putBoolean(prefixKey(key), value);
    }

    public void setDouble(String key, double value)
    {
        values.put(key, value);
        // Example: 1.5 is stored as the long 4609434218613702656. Listing the key in doubleKeys
        // makes the next load convert it back to 1.5.
        editor.putLong(prefixKey(key), Double.doubleToRawLongBits(value));
        doubleKeys.add(key);
    }

    public void setFloat(String key, float value)
    {
        values.put(key, value);
        editor.putFloat(prefixKey(key), value);
    }

    public void setInt(String key, int value)
    {
        values.put(key, value);
        editor.putInt(prefixKey(key), value);
    }

    public void setLong(String key, long value)
    {
        values.put(key, value);
        // As in erase: a long is not to be read back as a former double's bits.
        doubleKeys.remove(key);
        editor.putLong(prefixKey(key), value);
    }

    public void setString(String key, String value)
    {
        // A null value is still put in the map, so hasKey then reports true while getString
        // returns the default.
        values.put(key, value);
        editor.putString(prefixKey(key), value);
    }
}
