/*
 * Forwards statistics events by reflection to commitEvent overloads of a class loaded by name, so
 * callers work whether or not that class can be found. Each lookup (getMethod, getMethod2,
 * getMethod3) resolves one overload once. It caches the Method, or null, together with a looked-up
 * flag and stores the loaded class in the shared cls field. The commit overloads invoke the cached
 * method with cls as the target, then log and swallow any exception. unInit clears the three flags
 * so the next commit repeats its lookup.
 */
package com.taobao.accs.ut;

import com.taobao.accs.utl.ALog;

import java.lang.reflect.Method;

public class UTAdapter {
    private static final String UT_TAG = "ACCS";

    private static final String UT_TAG_PREFIX = "ACCS.";

    private static final String TAG = "UTAdapter";

    
    /**
     * Shared by all three lookups, and each successful lookup loads it again, so it holds the
     * class from the latest lookup.
     */
    private static Class<?> cls = null;

    
    /**
     * Separates "not yet looked up" from "looked up and not found", so a missing class or method
     * is searched for only once until unInit clears the flag.
     */
    private static boolean commitMethodLookedUp = false;

    private static Method commitMethod = null;

    
    private static boolean commitMethod2LookedUp = false;

    private static Method commitMethod2 = null;

    
    private static boolean commitMethod3LookedUp = false;

    private static Method commitMethod3 = null;

    public static void commit(int eventId, String arg2) {

        try {
            Object[] param = new Object[] {UT_TAG, eventId, arg2 };
            if (getMethod() != null && cls != null) {
                commitMethod.invoke(cls, param);
            }
        } catch (Exception ex) {
            ALog.d(TAG, "UTAdapter commit failed --- " + ex.toString());
        }
    }

    public static void commit(String pageName, int eventId, String arg2) {
        try {
            // The page name is prefixed, e.g. "Push" becomes "ACCS.Push".
            Object[] param = new Object[] {UT_TAG_PREFIX + pageName, eventId,arg2};
            if (getMethod() != null && cls != null) {
                commitMethod.invoke(cls, param);
            }
        } catch (Exception ex) {
            ALog.d(TAG, "UTAdapter commit failed ---" + ex.toString());
        }
    }

    public static void commit(String page, int eventID, Object arg1, Object arg2, Object arg3, String... args) {
        try {
            // The varargs array becomes a single element, which matches the String[] parameter of
            // the reflected method.
            Object[] param = new Object[] {page, eventID, arg1, arg2, arg3, args };
            Class<?>[] paramType = new Class<?>[] {String.class, int.class, Object.class, Object.class, Object.class,
                    String[].class };
            // The parameter types only matter on the first call; after that the cached method is
            // returned whatever types are passed.
            if (getMethod2(paramType) != null && cls != null) {
                commitMethod2.invoke(cls, param);
            }
        } catch (Exception ex) {
            ALog.d(TAG, "UTAdapter commit failed ---" + ex.toString());
        }
    }

    public static void commit(int eventID, Object arg1, Object arg2, Object arg3) {
        try {
            Object[] param = new Object[] {eventID, arg1, arg2, arg3 };
            Class<?>[] paramType = new Class<?>[] {int.class, Object.class, Object.class, Object.class };
            if (getMethod3(paramType) != null && cls != null) {
                commitMethod3.invoke(cls, param);
            }
        } catch (Exception ex) {
            ALog.d(TAG, "UTAdapter commit failed ---" + ex.toString());
        }
    }

    public static Method getMethod() {
        if (commitMethodLookedUp) {
            return commitMethod;
        }

        try {
            String method = "commitEvent";
            Class<?>[] paramType = new Class<?>[] {String.class, int.class, Object.class };
            String className = "com.taobao.statistic.TBS$Ext";

            ClassLoader loader = UTAdapter.class.getClassLoader();
            cls = loader.loadClass(className);
            if (cls != null) {
                commitMethod = cls.getDeclaredMethod(method, paramType);
            }
        } catch (Exception ex) {
            ALog.d(TAG, "Connot Found \"TBS.Ext.commitEvent(String, int, Object)\" Method ---" + ex.toString());
        }
        // Set even when the lookup threw, so a failed lookup is cached as null.
        commitMethodLookedUp = true;
        return commitMethod;
    }

    public static Method getMethod2(Class<?>[] paramType) {
        if (commitMethod2LookedUp) {
            return commitMethod2;
        }

        try {
            String method = "commitEvent";
            String className = "com.taobao.statistic.TBS$Ext";

            ClassLoader loader = UTAdapter.class.getClassLoader();
            cls = loader.loadClass(className);
            if (cls != null) {
                commitMethod2 = cls.getDeclaredMethod(method, paramType);
            }
        } catch (Exception ex) {
            ALog.d(TAG,
                    "Connot Found \"TBS.Ext.commitEvent(String, int, Object, Object, Object, String...)\" Method ---"
                            + ex.toString());
        }
        commitMethod2LookedUp = true;
        return commitMethod2;
    }

    public static Method getMethod3(Class<?>[] paramType) {
        if (commitMethod3LookedUp) {
            return commitMethod3;
        }

        try {
            String method = "commitEvent";
            String className = "com.taobao.statistic.TBS$Ext";

            ClassLoader loader = UTAdapter.class.getClassLoader();
            cls = loader.loadClass(className);
            if (cls != null) {
                commitMethod3 = cls.getDeclaredMethod(method, paramType);
            }
        } catch (Exception ex) {
        }
        commitMethod3LookedUp = true;
        return commitMethod3;
    }

    /**
     * The cached class and methods are kept; the next lookup overwrites them.
     */
    public static void unInit() {
        commitMethodLookedUp = false;
        commitMethod2LookedUp = false;
        commitMethod3LookedUp = false;
    }
}
