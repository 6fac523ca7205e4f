/*
 * Wraps one SharedPreferences file, which each subclass chooses, with typed reads and two kinds of
 * writes. Every read falls back to the caller's default if any exception occurs. Immediate writes
 * go through persist, which picks the editor method from the value's runtime type and commits.
 * Queued writes and increments collect in asyncPending until commitAsync hands a snapshot to a
 * background AsyncTask, which applies them in queue order. Both reads and writes lock on the
 * SharedPreferences object.
 */
package com.solmero.snapdragon.glance.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BasePreference {

    /**
     * Created on the first queued write, and holds pairs until commitAsync takes them.
     */
    private List<TransactPair> asyncPending;
    private final SharedPreferences sp;
    protected Context context;

    /**
     * getSharedPreferences is a subclass override called from this constructor, so it runs before
     * the subclass's own fields are set and should depend only on its argument.
     */
    protected BasePreference(final Context c) {
        this.sp = getSharedPreferences(c);
        this.context = c;
    }

    protected abstract SharedPreferences getSharedPreferences(Context context);

    /**
     * Commits an editor that has no changes, so this adds no values of its own.
     */
    public void commit() {
        sp.edit().commit();
    }

    public int getInt(final String name, final int defaultValue) {
        int result = defaultValue;
        // If the key holds another type, SharedPreferences throws ClassCastException. That
        // exception is swallowed here and the default is returned.
        try {
            synchronized (sp) {
                result = sp.getInt(name, defaultValue);
            }
        } catch (Exception e) {

        }

        return result;
    }

    public long getLong(final String name, final long defaultValue) {
        long result = defaultValue;
        try {
            synchronized (sp) {
                result = sp.getLong(name, defaultValue);
            }
        } catch (Exception e) {

        }

        return result;
    }

    public boolean getBoolean(final String name, final boolean defaultValue) {
        boolean result = defaultValue;
        try {
            synchronized (sp) {
                result = sp.getBoolean(name, defaultValue);
            }
        } catch (Exception e) {

        }

        return result;
    }

    public String getString(final String name, final String defaultValue) {
        String result = defaultValue;
        try {
            synchronized (sp) {
                result = sp.getString(name, defaultValue);
            }
        } catch (Exception e) {

        }

        return result;
    }

    public boolean keyExists(final String name) {
        boolean exists = false;
        try {
            synchronized (sp) {
                exists = sp.contains(name);
            }
        } catch (Exception e) {
            exists = false;
        }

        return exists;
    }

    public void removePreferenceName(final String name) {
        try {
            synchronized (sp) {
                sp.edit().remove(name).commit();
            }
        } catch (Exception e) {

        }
    }

    public <T extends Enum<T>> T getEnumValue(final Class<T> eClass, final String name,
            final T defaultValue) {
        T result = defaultValue;
        // Enums are stored by name(). A missing key gives the default. A stored name with no
        // matching constant makes Enum.valueOf throw, which also gives the default.
        try {
            synchronized (sp) {
                final String value = sp.getString(name, null);
                if (value != null) {
                    result = Enum.valueOf(eClass, value);
                }
            }
        } catch (Exception e) {

        }

        return result;
    }

    public Set<String> getStringSet(final String name, final Set<String> defaultValue) {
        Set<String> result = defaultValue;
        try {
            synchronized (sp) {
                result = sp.getStringSet(name, defaultValue);
            }
        } catch (Exception e) {

        }
        return result;
    }

    public Map<String, ?> getAll() {
        synchronized (sp) {
            return sp.getAll();
        }
    }

    /**
     * Only queues the write; nothing reaches the file until commitAsync runs. Returns this so
     * calls can be chained.
     */
    public BasePreference setValueAsync(final String name, final Object value) {
        if (asyncPending == null) {
            asyncPending = new ArrayList<BasePreference.TransactPair>();
        }
        synchronized (asyncPending) {
            // The value keeps its type, so persist stores an Integer as an int.
            asyncPending.add(new TransactPair(name, value, sp));
        }

        return this;
    }

    public void setValue(final String name, final Object value) {
        persist(name, value, sp);
    }

    /**
     * Queues a delta rather than a value. The sum is computed when the batch runs, from whatever
     * int is stored at that time.
     */
    public BasePreference incrementValueAsync(final String name, final int value) {
        if (asyncPending == null) {
            asyncPending = new ArrayList<BasePreference.TransactPair>();
        }
        synchronized (asyncPending) {
            asyncPending.add(new TransactPair(name, Integer.valueOf(value), sp, true));
        }

        return this;
    }

    /**
     * Copies the queue into an array and clears it while holding the lock, so pairs added
     * afterwards go to the next batch. Does nothing if nothing has ever been queued.
     */
    public void commitAsync() {
        if (asyncPending != null) {
            synchronized (asyncPending) {
                new DoTransact().execute(asyncPending.toArray(new TransactPair[0]));
                asyncPending.clear();
            }
        }
    }

    /**
     * A null value, or any type other than Boolean, Integer, Long, String or Enum, puts nothing,
     * but commit still runs.
     */
    private void persist(final String theName, final Object value, final SharedPreferences sp) {
        synchronized (sp) {
            final SharedPreferences.Editor editor = sp.edit();
            if (value instanceof Boolean) {
                editor.putBoolean(theName, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(theName, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(theName, (Long) value);
            } else if (value instanceof String) {
                editor.putString(theName, (String) value);
            } else if (value instanceof Enum<?>) {
                editor.putString(theName, ((Enum<?>) value).name());
            }
            editor.commit();
        }
    }

    /**
     * One queued write: the key, the value or delta, the target file, and whether the value is a
     * delta.
     */
    private final class TransactPair {

        String name;
        Object value;
        SharedPreferences sp;
        boolean increment = false;

        public TransactPair(final String name, final Object value, final SharedPreferences sp) {
            this.name = name;
            this.value = value;
            this.sp = sp;
        }

        public TransactPair(final String name, final Object value, final SharedPreferences sp,
                final boolean increment) {
            this.name = name;
            this.value = value;
            this.sp = sp;
            this.increment = increment;
        }
    }

    /**
     * Applies the pairs on a background thread, one after another, in array order.
     */
    private class DoTransact extends AsyncTask<TransactPair, Void, Void> {

        @Override
        protected Void doInBackground(final TransactPair... params) {
            Thread.currentThread().setName("BasePreference.DoTransact");
            for (TransactPair pair : params) {
                doTransact(pair);
            }

            return null;
        }

        private void doTransact(final TransactPair pair) {
            if (pair.increment) {
                // A missing key counts as 0. Example: stored 3 with two queued increments of 1 in
                // one batch; the first commits 4 before the second reads it, giving 5.
                final int existing = getInt(pair.name, 0);
                // The value was queued as an Integer, so toString followed by Integer.valueOf
                // gives back the same int.
                final int newValue = Integer.valueOf(pair.value.toString());
                persist(pair.name, existing + newValue, pair.sp);
            } else {
                persist(pair.name, pair.value, pair.sp);
            }
        }

    }

}
