/*
 * Holds one permission-name string constant inside a nested permission class.
 */
package infamous.apps.backplayer;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="infamous.apps.backplayer.permission.C2D_MESSAGE";
    }
}
