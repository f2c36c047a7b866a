/*
 * Calls static methods and reads fields by name through reflection, opening private ones; a
 * failure gives null, which a caller cannot tell from a null value.
 */
package mtopsdk.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers; a failure is logged and gives null.
 */
public class ReflectUtils {
    private static final String TAG = "mtopsdk.ReflectUtils";

    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] paramTypes, Object... args) {
        try {
            // Only methods declared in the class itself are found, not inherited ones, and
            // paramTypes must match the declaration exactly.
            Method method = Class.forName(className).getDeclaredMethod(methodName, paramTypes);
            method.setAccessible(true);
            return method.invoke(null, args);
        } catch (Throwable t) {
            TBSdkLog.w(TAG, "invokeStaticMethod " + className + "." + methodName + " failed", t);
            return null;
        }
    }

    /**
     * Reads the named field of obj, declared in its class or any superclass.
     */
    public static Object getField(Object obj, String fieldName) {
        if (obj == null || fieldName == null) {
            return null;
        }
        // Searches from the runtime class upward, so a subclass field hides a same-named
        // superclass field; no match anywhere gives null without a log.
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Throwable t) {
                TBSdkLog.w(TAG, "getField " + fieldName + " failed", t);
                return null;
            }
        }
        return null;
    }
}
