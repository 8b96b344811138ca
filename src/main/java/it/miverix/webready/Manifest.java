/*
 * Holds the license-check permission name as a constant string.
 */
package it.miverix.webready;

public final class Manifest {
    public static final class permission {
        public static final String CHECK_LICENSE = "it.miverix.webready.permission.CHECK_LICENSE";
    }
}
