/*
 * Declares permission name constants, grouped in a nested class, for the package's own and Android
 * permissions.
 */
package ixsano.com.ringtoneapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ixsano.com.ringtoneapp.permission.C2D_MESSAGE";
        public static final String MEDIA_CONTENT_CONTROL = "android.permission.MEDIA_CONTENT_CONTROL";
    }
}
