// Replacement for the Firebase Realtime Database (client and server in one process), not the real SDK:
// one JSON tree in memory per application, shared by every reference; callbacks and tasks complete on
// the main looper, as they do on a device.
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Keeps all data in this process only, with no server, persistence or offline sync. Each write
 * rebuilds the maps along its path, then re-reads every listener's query on the main looper and
 * calls it only if its value changed.
 */
public class FirebaseDatabase {

    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    /** Keys that are 32-bit integers come first, in numeric order, then the others as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private static FirebaseDatabase instance;
    private static long lastPushTime;
    private static int pushSequence;

    private final Application owner;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private Object root;

    private static class Listener {
        final Query query;
        final ValueEventListener callback;
        Object last;

        Listener(Query query, ValueEventListener callback) {
            this.query = query;
            this.callback = callback;
        }
    }

    private FirebaseDatabase(Application owner) {
        this.owner = owner;
    }

    public static synchronized FirebaseDatabase getInstance() {
        Application app = ActivityThread.currentApplication();
        // When the current application changes, a fresh empty tree replaces the old one and
        // earlier writes are gone, unlike the real client, whose data lives on the server.
        if (instance == null || instance.owner != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static List<String> split(String path) {
        List<String> out = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) out.add(part);
        }
        return out;
    }

    private static Integer asInt(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Keys here are "-K", the base-36 millisecond time and a five-digit counter for keys made in
     * the same millisecond, without the random characters of the real client's push IDs.
     */
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now > lastPushTime) {
            lastPushTime = now;
            pushSequence = 0;
        } else {
            pushSequence++;
        }
        return "-K" + Long.toString(lastPushTime, 36) + String.format("%05d", pushSequence);
    }

    Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    void write(List<String> path, Object value) {
        Object plain;
        if (value instanceof ServerValue.Increment) {
            Object current = read(path);
            long delta = ((ServerValue.Increment) value).delta;
            plain = current instanceof Number ? toPlain(((Number) current).doubleValue() + delta) : (Object) delta;
        } else {
            plain = toPlain(value);
        }
        root = set(root, path, 0, plain);
        for (Listener listener : new ArrayList<>(listeners)) {
            main.post(() -> deliver(listener));
        }
    }

    /** Copies only the maps along the path, so the maps a snapshot holds are never changed. */
    private static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) map.putAll(castMap(node));
        String key = path.get(i);
        Object child = set(map.get(key), path, i + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object node) {
        return (Map<String, Object>) node;
    }

    /** Turns a value into the tree's own form: maps, String, Long, Double, Boolean; null or empty is nothing. */
    static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) {
                return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
            }
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Object[]) value = Arrays.asList((Object[]) value);
        if (value instanceof Collection) {
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            int i = 0;
            for (Object item : (Collection<?>) value) map.put(String.valueOf(i++), item);
            value = map;
        }
        if (!(value instanceof Map)) value = MAPPER.convertValue(value, Map.class);
        TreeMap<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            Object child = toPlain(entry.getValue());
            if (child != null) out.put(String.valueOf(entry.getKey()), child);
        }
        return out.isEmpty() ? null : out;
    }

    /**
     * onCancelled is never called in this stub, whereas the real client calls it when a listen is
     * refused, for example by security rules.
     */
    void listen(Query query, ValueEventListener callback, boolean once) {
        if (once) {
            main.post(() -> callback.onDataChange(query.snapshot()));
            return;
        }
        Listener listener = new Listener(query, callback);
        listeners.add(listener);
        main.post(() -> {
            if (!listeners.contains(listener)) return;
            DataSnapshot snapshot = query.snapshot();
            listener.last = snapshot.value;
            callback.onDataChange(snapshot);
        });
    }

    /** A removed listener hears nothing more, not even a change already on its way. */
    void unlisten(ValueEventListener callback) {
        listeners.removeIf(listener -> listener.callback == callback);
    }

    private void deliver(Listener listener) {
        if (!listeners.contains(listener)) return;
        DataSnapshot snapshot = listener.query.snapshot();
        if (!Objects.equals(snapshot.value, listener.last)) {
            listener.last = snapshot.value;
            listener.callback.onDataChange(snapshot);
        }
    }

    void post(Runnable runnable) {
        main.post(runnable);
    }
}
