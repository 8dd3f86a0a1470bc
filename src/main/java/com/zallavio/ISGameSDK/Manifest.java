package com.zallavio.ISGameSDK;

/**
 * Wrapper class for Manifest constants.
 *
 */
public final class Manifest {

    /**
     * Permissions wrapper class.
     */
    public static final class permission {

        /**
         * The leading dot marks a suffix that is appended to a package name.
         */
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
