/*
 * Holds the app's custom permission name as a string constant.
 */
package co.telvavia.vixt;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="co.telvavia.vixt.permission.C2D_MESSAGE";
    }
}
