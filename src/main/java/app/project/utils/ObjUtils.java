/*
 * Null-tolerant readers for parsed JSON trees of Map and List nodes. Each keyed getter first looks
 * the key up through asObject, then checks the value's type. A missing key, a wrong type or a
 * parent that is not a map gives the default instead of an exception. Callers can therefore chain
 * lookups such as asList(listing, "Tours") without null checks.
 */
package app.project.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads json-smart trees (Map and List nodes). A missing or mistyped node gives the default: null
 * for a node, an empty map or list, "" for a string, 0 for a number.
 */
public class ObjUtils {

    public static Object asObject(Object o, String key) {
        return o instanceof Map ? ((Map<?, ?>) o).get(key) : null;
    }

    public static Map asMap(Object o, String key) {
        Object value = asObject(o, key);
        return value instanceof Map ? (Map) value : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : Collections.emptyList();
    }

    public static List<Object> asList(Object o, String key) {
        return asList(asObject(o, key));
    }

    public static Object asListItem(Object o, int index) {
        List<Object> list = asList(o);
        // Indexes out of range, negative ones included, give null. A node that is not a list reads
        // as an empty list and so also gives null.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static Object asListItem(Object o, String key, int index) {
        return asListItem(asObject(o, key), index);
    }

    public static String asString(Object o, String key) {
        return asString(o, key, "");
    }

    public static String asString(Object o, String key, String def) {
        Object value = asObject(o, key);
        // Numbers and booleans are turned into text, so 5 gives "5" and true gives "true". A null
        // or nested node gives def.
        return value instanceof String || value instanceof Number || value instanceof Boolean ? String.valueOf(value) : def;
    }

    public static double asDouble(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    public static double asDouble(Object o, String key) {
        return asDouble(asObject(o, key));
    }

    public static int asInteger(Object o, String key) {
        Object value = asObject(o, key);
        // intValue truncates: 2.9 gives 2, and a long outside the int range wraps around.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static int defInteger(Integer value, int def) {
        return value == null ? def : value;
    }
}
