/*
 * Exposes the custom JPush message permission name as a compile-time String constant.
 */
package com.talteto.bigfarmer;

public final class Manifest {
    public static final class permission {
        /** 自定义的 JPush 消息权限 */
        public static final String JPUSH_MESSAGE="com.talteto.bigfarmer.permission.JPUSH_MESSAGE";
    }
}
