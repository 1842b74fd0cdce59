package gr.zaltador.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;

/** The real Application, on a host that, unlike a device, gives the installed app no signing certificate. */
public class TestZaltadorApplication extends ZaltadorApplication {

    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[] {new Signature("30820102")};
        super.onCreate();
    }
}
