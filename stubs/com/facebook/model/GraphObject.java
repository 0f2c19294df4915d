package com.facebook.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.AbstractList;

/**
 * Stand-in for the Facebook SDK 3.x API (see FacebookStandIn): a Graph object over its JSON.
 * getProperty gives the raw JSON value (a JSONObject, JSONArray, String, Boolean or number).
 * Typed views such as GraphUser, or the app's own GraphEvent, read and write one property per
 * getter and setter: getStartTime reads "start_time".
 */
public interface GraphObject {
    Object getProperty(String propertyName);

    void setProperty(String propertyName, Object propertyValue);

    JSONObject getInnerJSONObject();

    final class Factory {
        private Factory() {
        }

        @SuppressWarnings("unchecked")
        public static <T extends GraphObject> T create(final JSONObject json, Class<T> graphObjectClass) {
            return (T) Proxy.newProxyInstance(graphObjectClass.getClassLoader(), new Class<?>[] { graphObjectClass },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws JSONException {
                            String name = method.getName();
                            switch (name) {
                                case "getProperty":
                                    return get(json, (String) args[0]);
                                case "setProperty":
                                    json.put((String) args[0], args[1]);
                                    return null;
                                case "getInnerJSONObject":
                                    return json;
                                case "toString":
                                    return json.toString();
                                case "hashCode":
                                    return System.identityHashCode(proxy);
                                case "equals":
                                    return proxy == args[0];
                            }
                            if (name.startsWith("set") && args != null && args.length == 1) {
                                // A GraphObject value is stored as the proxy itself, where the SDK
                                // stores its inner JSONObject.
                                json.put(propertyName(name), args[0]);
                                return null;
                            }
                            Object value = get(json, propertyName(name));
                            Class<?> type = method.getReturnType();
                            if (GraphObjectList.class.isAssignableFrom(type)) {
                                // Elements are plain GraphObject whatever element type the getter
                                // declares, so typed access needs castToListOf; the SDK builds the
                                // list with the declared element type.
                                return value instanceof JSONArray ? new ListImpl<>((JSONArray) value, GraphObject.class) : null;
                            }
                            if (GraphObject.class.isAssignableFrom(type) && value instanceof JSONObject) {
                                return create((JSONObject) value, type.asSubclass(GraphObject.class));
                            }
                            return type == String.class && value != null ? value.toString() : value;
                        }
                    });
        }

        private static Object get(JSONObject json, String name) {
            Object value = json.opt(name);
            return value == JSONObject.NULL ? null : value;
        }

        /** getStartTime and setStartTime give "start_time". */
        private static String propertyName(String methodName) {
            String camel = methodName.substring(3);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < camel.length(); i++) {
                char c = camel.charAt(i);
                if (Character.isUpperCase(c)) {
                    if (i > 0) {
                        sb.append('_');
                    }
                    sb.append(Character.toLowerCase(c));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * Read-only: add and set fall through to AbstractList and throw
         * UnsupportedOperationException, where the SDK's list writes into its JSONArray.
         */
        private static final class ListImpl<T extends GraphObject> extends AbstractList<T> implements GraphObjectList<T> {
            private final JSONArray mArray;
            private final Class<T> mType;

            ListImpl(JSONArray array, Class<T> type) {
                mArray = array;
                mType = type;
            }

            @Override
            public T get(int index) {
                return create(mArray.optJSONObject(index), mType);
            }

            @Override
            public int size() {
                return mArray.length();
            }

            @Override
            public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
                return new ListImpl<>(mArray, graphObjectClass);
            }
        }
    }
}
