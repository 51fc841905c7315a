/*
 * Stand-in for the Firebase Realtime Database SDK (not served by Maven Central): maps Java values
 * to tree nodes and back, following the real SDK's rules (maps, lists, public fields and
 * getters/setters; numbers stored as Long or Double; lists stored as index-keyed children).
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

final class ValueMapper {

    private ValueMapper() {
    }

    // ---------------------------------------------------------------- Java value -> node

    /**
     * Turns a value given to setValue/updateChildren into a node. ServerValue.TIMESTAMP becomes
     * {@code now}; nulls and empty maps/lists become null (no node).
     */
    static Object toNode(Object value, long now) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        // Any other Number, such as Short, Byte, BigInteger or BigDecimal, is cut to a long here,
        // so a BigDecimal of 2.7 is stored as 2; the real SDK rejects number types other than int,
        // long, float and double with a DatabaseException.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
                return now;
            }
            SortedMap<String, Object> out = Repo.newMap();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Only Maps with String keys are supported, but found Map with "
                            + entry.getKey() + " as key");
                }
                putChild(out, (String) entry.getKey(), toNode(entry.getValue(), now));
            }
            return out.isEmpty() ? null : Collections.unmodifiableSortedMap(out);
        }
        // Any Collection is stored here in its iteration order, a Set included; the real SDK
        // serializes only Lists and throws for other collections.
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>((Collection<?>) value);
            SortedMap<String, Object> out = Repo.newMap();
            for (int i = 0; i < list.size(); i++) {
                putChild(out, String.valueOf(i), toNode(list.get(i), now));
            }
            return out.isEmpty() ? null : Collections.unmodifiableSortedMap(out);
        }
        // A bean: public getters (getX / isX) and public fields.
        SortedMap<String, Object> out = Repo.newMap();
        // An array, or a class with no public properties, gives no node here, so setValue removes
        // the data, and an enum is read as a bean; the real SDK throws for arrays and for classes
        // without properties, and stores an enum as its name.
        for (Map.Entry<String, Object> property : readProperties(value).entrySet()) {
            putChild(out, property.getKey(), toNode(property.getValue(), now));
        }
        return out.isEmpty() ? null : Collections.unmodifiableSortedMap(out);
    }

    private static void putChild(SortedMap<String, Object> map, String key, Object node) {
        if (node != null) {
            map.put(key, node);
        }
    }

    private static Map<String, Object> readProperties(Object bean) {
        Map<String, Object> properties = new LinkedHashMap<>();
        try {
            for (Field field : bean.getClass().getFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    properties.put(field.getName(), field.get(bean));
                }
            }
            for (Method method : bean.getClass().getMethods()) {
                String property = getterProperty(method);
                if (property != null) {
                    properties.put(property, method.invoke(bean));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize object of class " + bean.getClass().getName(), e);
        }
        return properties;
    }

    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class || method.isBridge() || method.isSynthetic()
                || method.getReturnType() == void.class) {
            return null;
        }
        String name = method.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return propertyName(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            return propertyName(name.substring(2));
        }
        return null;
    }

    /** As the SDK does: the leading run of upper-case letters is lower-cased (URL -> url, Lm -> lm). */
    private static String propertyName(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    // ---------------------------------------------------------------- node -> Java value

    /**
     * The plain form getValue() returns: String, Long, Double, Boolean, Map&lt;String, Object&gt;,
     * or List&lt;Object&gt; for children keyed 0..n (the SDK's array rule).
     */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        List<Object> list = asList(map);
        if (list != null) {
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            out.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return out;
    }

    /** Children keyed by integers, with the largest key below twice their count, read as a list. */
    private static List<Object> asList(Map<?, ?> map) {
        int max = -1;
        for (Object key : map.keySet()) {
            Integer index = Repo.asInt((String) key);
            if (index == null || index < 0) {
                return null;
            }
            max = Math.max(max, index);
        }
        if (max >= 2 * map.size()) {
            return null;
        }
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= max; i++) {
            list.add(toPlain(map.get(String.valueOf(i))));
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> type) {
        return (T) convert(node, (Type) type);
    }

    private static Object convert(Object node, Type type) {
        if (node == null) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type[] args = parameterized.getActualTypeArguments();
            if (Collection.class.isAssignableFrom(raw)) {
                if (!(node instanceof Map) || asList((Map<?, ?>) node) == null) {
                    throw new DatabaseException("Expected a List while deserializing, but got a " + node.getClass());
                }
                Map<?, ?> children = (Map<?, ?>) node;
                List<Object> out = new ArrayList<>();
                int max = -1;
                for (Object key : children.keySet()) {
                    max = Math.max(max, Repo.asInt((String) key));
                }
                for (int i = 0; i <= max; i++) {
                    out.add(convert(children.get(String.valueOf(i)), args[0]));
                }
                return out;
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (!(node instanceof Map)) {
                    throw new DatabaseException("Expected a Map while deserializing, but got a " + node.getClass());
                }
                Map<String, Object> out = new HashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                    out.put((String) entry.getKey(), convert(entry.getValue(), args[1]));
                }
                return out;
            }
            return convert(node, raw);
        }
        if (!(type instanceof Class) || type == Object.class) {
            return toPlain(node);
        }
        Class<?> cls = (Class<?>) type;
        if (cls == String.class) {
            if (node instanceof String) {
                return node;
            }
            throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to String");
        }
        if (cls == Boolean.class || cls == boolean.class) {
            if (node instanceof Boolean) {
                return node;
            }
            throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to boolean");
        }
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            if (!(node instanceof Number)) {
                throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + cls.getName());
            }
            Number number = (Number) node;
            // A value outside the int range wraps here, so a stored 3000000000 reads as
            // -1294967296; the real SDK throws a DatabaseException for it.
            if (cls == Integer.class || cls == int.class) {
                return number.intValue();
            }
            if (cls == Long.class || cls == long.class) {
                return number.longValue();
            }
            if (cls == Double.class || cls == double.class) {
                return number.doubleValue();
            }
            // For float, short, byte, char or any other Number class, the stored Long or Double
            // comes back unconverted; the real SDK converts to float and rejects the other types
            // with a DatabaseException.
            return number;
        }
        if (!(node instanceof Map)) {
            throw new DatabaseException("Can't convert object of type " + node.getClass().getName() + " to type " + cls.getName());
        }
        return toBean((Map<?, ?>) node, cls);
    }

    /**
     * Fills a new instance through public setters (setX) and public fields. A key with neither is
     * kept as an entry when the class is itself a Map (e.g. a GenericJson model), else skipped.
     */
    @SuppressWarnings("unchecked")
    private static Object toBean(Map<?, ?> node, Class<?> cls) {
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            Map<String, Method> setters = new HashMap<>();
            for (Method method : cls.getMethods()) {
                String name = method.getName();
                if (name.startsWith("set") && name.length() > 3 && method.getParameterTypes().length == 1
                        && !Modifier.isStatic(method.getModifiers()) && !method.isBridge()) {
                    setters.put(propertyName(name.substring(3)), method);
                }
            }
            for (Map.Entry<?, ?> entry : node.entrySet()) {
                String key = (String) entry.getKey();
                Method setter = setters.get(key);
                if (setter != null) {
                    setter.invoke(bean, convert(entry.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                Field field = publicField(cls, key);
                if (field != null) {
                    field.set(bean, convert(entry.getValue(), field.getGenericType()));
                } else if (bean instanceof Map) {
                    ((Map<String, Object>) bean).put(key, toPlain(entry.getValue()));
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + cls.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize object of class " + cls.getName(), e);
        }
    }

    private static Field publicField(Class<?> cls, String name) {
        try {
            Field field = cls.getField(name);
            int modifiers = field.getModifiers();
            return Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) ? null : field;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }
}
