package de.weldanix.dimplexhome;

/**
 * Holds the app-specific permission name for cloud-to-device messages.
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "de.weldanix.dimplexhome.permission.C2D_MESSAGE";
    }
}
