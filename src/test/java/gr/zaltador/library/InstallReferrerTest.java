/*
 * These Robolectric tests follow an install referral broadcast. The referral is logged by three
 * receivers, then sent to the server with a later sign-up, and it decides whether the first order
 * fires the realAcquisition analytics event. A third test checks that the push token and its sent
 * flag are shared between handler instances. Each test that needs a referral calls
 * installFromCampaign before acting, and then works through the AppTestBase helpers.
 */
package gr.zaltador.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import global.Analytics;

public class InstallReferrerTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The remote log goes to this machine; Data's session in memory outlives a test, so a new install starts without it. */
    @Test
    public void theInstallReferrerReachesTheServerWhenTheUserSignsUp() {
        installFromCampaign();
        // Each of the three tags must have logged the referrer as its first message, so the one
        // broadcast reaches all three receivers; get(0) fails for a tag that logged nothing.
        for (String receiver : new String[] {"InstallReferrerReceiver", "CampaignTracking", "InstallReceiver"}) {
            assertEquals("referrer utm_source=newsletter&utm_campaign=spring", ShadowLog.getLogsForTag(receiver).get(0).msg);
        }

        launch();
        click(R.id.intro_gotoemail);
        ((EditText) view(R.id.signup_name)).setText("Νίκος Ιωάννου");
        ((EditText) view(R.id.signup_email)).setText("nikos@example.com");
        ((EditText) view(R.id.signup_password)).setText("secret1");
        ((CheckBox) view(R.id.signup_terms_check)).setChecked(true);
        // The action bar's right text submits the sign-up. The server's stored originator then
        // holds each utm extra plus the raw referrer string under "referer".
        click(R.id.custom_action_bar_right_text);

        assertEquals(Map.of("utm_source", "newsletter", "utm_campaign", "spring",
                "referer", "utm_source=newsletter&utm_campaign=spring"), server.userByEmail("nikos@example.com").originator);
    }

    @Test
    public void onlyAReferredInstallMakesTheFirstOrderARealAcquisition() {
        // Before any referral arrives, the first-order hook must not log realAcquisition; after
        // installFromCampaign the same call does.
        Analytics.runOnOrderFirstTime(app);
        assertFalse(firebaseEvents().contains("event realAcquisition"));
        installFromCampaign();
        Analytics.runOnOrderFirstTime(app);
        assertTrue(firebaseEvents().contains("event realAcquisition"));
    }

    @Test
    public void thePushTokenIsKeptWithWhetherItWasSent() {
        // A new handler is built for each read, so the token and flag must come from storage
        // shared across instances, not from the instance that wrote them.
        new PushNotificationHandler(app).setToken("token-1");
        PushNotificationHandler handler = new PushNotificationHandler(app);
        assertEquals("token-1", handler.getToken());
        assertFalse(handler.isTokenSent());
        handler.setTokenSent(true);
        assertTrue(new PushNotificationHandler(app).isTokenSent());
        // Setting a new token resets the sent flag to false, so a changed token is treated as not
        // yet sent.
        handler.setToken("token-2");
        assertFalse(handler.isTokenSent());
        // After clear, a new handler reads the token back as the empty string rather than null.
        handler.clear();
        assertEquals("", new PushNotificationHandler(app).getToken());
    }

    /** The Play Store's broadcast for an install that came from a campaign link. */
    private void installFromCampaign() {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=newsletter&utm_campaign=spring")
                .putExtra("utm_source", "newsletter")
                .putExtra("utm_campaign", "spring"));
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
