/*
 * Holds the two custom permission names as string constants, each prefixed with the app's package
 * name.
 */
package com.zalvavex.spinning;

 public final class Manifest {
        public static final class permission {
            public static final String INCOMING_CALL="com.zalvavex.spinning.permission.INCOMING_CALL";
            public static final String RECEIVE_MSG="com.zalvavex.spinning.permission.RECEIVE_MSG";
        }
    }
