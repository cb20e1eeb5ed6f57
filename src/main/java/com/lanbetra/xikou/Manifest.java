/*
 * Declares one custom permission name as the constant Manifest.permission.service.
 */
package com.lanbetra.xikou;

public final class Manifest {
    public static final class permission {
        public static final String service="location.permission.service";
    }
}
