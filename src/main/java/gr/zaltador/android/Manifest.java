/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package gr.zaltador.android;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "gr.zaltador.android.permission.C2D_MESSAGE";
    }
}
