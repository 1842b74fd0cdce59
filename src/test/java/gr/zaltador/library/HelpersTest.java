/*
 * These tests exercise the app's helpers against the same backend server. Data's stored login and
 * settings must survive a rebuilt Data. Analytics calls must reach the log tags, and remote log
 * calls must reach the server as JSON lines. A shadowed Geocoder supplies results to the geocoding
 * service. Utils' validators and formatters are checked on sample values, and the custom views on
 * their selected, typeface and visibility states.
 */
package gr.zaltador.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import api.models.ZaltadorAddress;
import api.models.ZaltadorPoint;
import backend.User;
import fragments.Home;
import fragments.Intro;
import global.Data;
import global.Utils;
import global.ZaltadorGeocodingService;
import global.ZaltadorLog;
import gr.zaltador.library.ui.ZaltadorCustomTypefaceGetter;

public class HelpersTest extends AppTestBase {

    /**
     * The application context that the geocoder and the typeface getter are called with.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The remote log goes to this machine; Data's session in memory outlives a test, so a new install starts without it. */
    @Test
    public void dataKeepsTheLoginAndTheSettingsAcrossARestart() {
        User user = signedInUser();
        // Bumps the order count so the restart can be checked to keep it.
        Data.incrementAppOrdersCount();
        // The name is changed only on the server after login, so seeing it after the restart shows
        // the app fetched the user again.
        user.name = "Μαρία Κ. Παπαδάκη";
        // Rebuilds Data from the context, with the in-memory user and tokens cleared.
        new NewProcess(app);
        // Points the API at this test's server again after the rebuild.
        Data.getApi().setDomain(server.url());

        launch();
        // Compares exact classes, so a subclass of Home would fail.
        assertEquals(Home.class, currentScreen().getClass());
        assertEquals("Μαρία Κ. Παπαδάκη", Data.getUser().getName());
        assertEquals(1, Data.getAppOrdersCount());
    }

    @Test
    public void analyticsRecordsAFirstVisitThroughTheStandIns() {
        launch();
        click(R.id.intro_skip);
        List<String> firebase = messages("FirebaseAnalytics");
        // Firebase lines read "event name Bundle[{...}]"; the launch event must carry
        // screen=intro.
        assertTrue(firebase.stream().anyMatch(m -> m.startsWith("event launch Bundle[{") && m.contains("screen=intro")));
        assertTrue(firebase.contains("event intro_closed"));
        assertTrue(firebase.stream().anyMatch(m -> m.startsWith("event menu_loaded_recipes ") && m.contains("=moussaka")));
        assertEquals("app activated", messages("AppEventsLogger").get(0));
        assertEquals("conversion YOUR_ADWORDS_CONVERSION_ID_1 YOUR_ADWORDS_CONVERSION_LABEL_1 1.00",
                messages("AdWordsConversion").get(0));
    }

    @Test
    public void remoteLogLinesReachTheLogHost() throws Exception {
        // the log host is this test's server (see the set-up above)
        ZaltadorLog.e("Checkout", "card refused", "{\"code\":51}");
        ZaltadorLog.d("Checkout", "card page", "loaded");
        settle();
        // Keyed by event name and filtered to the Checkout tag, so other lines the app logs are
        // ignored; a repeated event keeps its last line.
        Map<String, JSONObject> lines = new HashMap<>();
        for (String line : server.logLines) {
            JSONObject json = new JSONObject(line);
            if (json.getString("tag").equals("Checkout")) lines.put(json.getString("event"), json);
        }
        // The JSON text passed to e() arrives parsed under "data".
        assertEquals(51, lines.get("card refused").getJSONObject("data").getInt("code"));
        assertEquals("1.0", lines.get("card refused").getString("version"));
        // Plain text passed to d() arrives as data.text.
        assertEquals("loaded", lines.get("card page").getJSONObject("data").getString("text"));
    }

    @Test
    @Config(shadows = HelpersTest.AddressBook.class)
    public void theGeocoderTurnsAPointIntoAnAddressOrReportsAnError() {
        Address found = new Address(new Locale("el", "GR"));
        found.setThoroughfare("Ερμού");
        found.setSubThoroughfare("12");
        found.setLocality("Αθήνα");
        found.setPostalCode("10563");
        AddressBook.results = Collections.singletonList(found);
        // The address is formatted as "street number, locality, postal code".
        assertEquals("Ερμού 12, Αθήνα, 10563", lookUp(new ZaltadorPoint("37.9757", "23.7339")));

        // An empty result and a failed lookup (null makes the shadow throw) both end in onError.
        AddressBook.results = Collections.emptyList();
        assertEquals("error", lookUp(new ZaltadorPoint("37.9757", "23.7339")));
        AddressBook.results = null;
        assertEquals("error", lookUp(new ZaltadorPoint("37.9757", "23.7339")));
    }

    @Test
    public void utilsValidateAndFormat() {
        assertTrue(Utils.isValidPhone("6912345678"));
        assertFalse(Utils.isValidPhone("2101234567"));
        assertTrue(Utils.isValidEmail("maria.p+food@example.com"));
        assertFalse(Utils.isValidEmail("maria[at]@example.com"));
        assertFalse(Utils.isValidEmail("maria@example.c_m"));
        assertFalse(Utils.isValidPassword("1234"));
        // Whole prices show no decimals, others show two: 5.0 gives "5", 7.9 gives "7.90".
        assertEquals("5", Utils.getPriceFormatted(5.0));
        assertEquals("7.90", Utils.getPriceFormatted(7.9));
        // Same latitude, 0.019° apart in longitude: about 0.019 × 111.3 km × cos 37.98° ≈ 1.67 km,
        // shown to two decimals with "KM".
        assertEquals("1.67KM", Utils.distanceOfPoint(new ZaltadorPoint("37.9757", "23.7339"), 37.9757, 23.7529));
    }

    @Test
    public void theCustomViewsShowTheirStates() {
        // With preorder on, menu rows show the preorder price container checked below.
        server.preorder = true;
        launch();
        ViewGroup dots = view(R.id.intro_progress);
        assertTrue(dots.getChildAt(0).isSelected());
        // The right arrow moves the selected dot from the first page to the second.
        click(R.id.intro_arrow_right);
        assertFalse(dots.getChildAt(0).isSelected());
        assertTrue(dots.getChildAt(1).isSelected());

        click(R.id.intro_skip);
        View arrow = view(R.id.custom_action_bar_home_address_dropdown2);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.custom_action_bar_left).getVisibility());
        ViewGroup prices = ((ListView) view(R.id.list)).getChildAt(0).findViewById(R.id.dish_preorderprice_container);
        // The first price text uses the medium typeface and the second the light one; the last
        // check rules out a fallback to the default.
        assertSame(ZaltadorCustomTypefaceGetter.getTypefaceMedium(app), ((TextView) prices.getChildAt(0)).getTypeface());
        assertSame(ZaltadorCustomTypefaceGetter.getTypefaceLight(app), ((TextView) prices.getChildAt(1)).getTypeface());
        assertNotSame(Typeface.DEFAULT, ((TextView) prices.getChildAt(1)).getTypeface());

        // The address dropdown arrow goes back to the intro, which hides the custom action bar.
        arrow.performClick();
        settle();
        assertTrue(currentScreen() instanceof Intro);
        assertEquals(View.GONE, view(R.id.actionbar_custom).getVisibility());
    }

    private String lookUp(ZaltadorPoint point) {
        // A one-element array lets the callbacks store an answer this method can read; null means
        // no answer yet, and waitUntil fails after 15 seconds if neither callback runs.
        String[] answer = {null};
        new ZaltadorGeocodingService().getAddressFromPoint(app, point, new ZaltadorGeocodingService.GeolocationAddressResultCallback() {
            @Override
            public void onAddressFound(ZaltadorAddress address) {
                answer[0] = address.toString();
            }

            @Override
            public void onError() {
                answer[0] = "error";
            }
        });
        waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * Collects the messages logged under one tag, oldest first.
     */
    private static List<String> messages(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    /** A new process of the app: Data built again, with nothing in memory but what it had stored. */
    private static class NewProcess extends Data {
        NewProcess(Context context) {
            super(context);
            user = null;
            accessToken = null;
            refreshToken = null;
        }
    }

    /** Android's Geocoder asks a location service this host doesn't have; this one answers from a list, or fails as an unreachable service does. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Set by each test before the lookup: null makes getFromLocation throw, any list is
         * returned as it is.
         */
        static List<Address> results;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (results == null) throw new IOException("location service unreachable");
            return results;
        }
    }
}
