/*
 * Holds permission name strings for the package as constants in the nested class permission.
 */
package com.zenlelor.autovelox_project;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zenlelor.autovelox_project.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.zenlelor.autovelox_project.permission.MAPS_RECEIVE";
    }
}
