/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time string constant.
 */
package vn.tb.th.call;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "vn.tb.th.call.permission.C2D_MESSAGE";
    }
}
