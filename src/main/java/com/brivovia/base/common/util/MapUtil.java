/*
 * Reads every instance field of a bean by reflection into a HashMap keyed by field name, walking
 * from the bean's class up toward Object and skipping static and synthetic fields; a null bean
 * gives an empty map.
 */
package com.brivovia.base.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Turns a bean into a map of its fields (its own and its superclasses'), by field name.
 */
public class MapUtil {

    public static HashMap<String, Object> entity2Map(Object bean) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (bean == null) {
            return map;
        }
        for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // The subclass is walked first, so a superclass field hidden by a same-named
                // subclass field is skipped and the subclass's value is kept.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || map.containsKey(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    map.put(field.getName(), field.get(bean));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }
}
