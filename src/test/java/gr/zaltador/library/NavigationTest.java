/*
 * These UI tests cover navigation: drawer items, the drawer's lock for guests, intents that pick a
 * first screen through a goToScreen extra or a data URI, the chat opened with the user's details,
 * and referral sharing with its terms page. Tests seed the server with a signed-in user, and
 * sometimes with an order on its way, before calling launch. The drawer is driven through
 * openDrawer and slide, which step the main looper frame by frame so its animation finishes.
 * Activities the app starts are read from the shadow activity and built with Robolectric to check
 * their content.
 */
package gr.zaltador.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import backend.Address;
import backend.Json;
import backend.Order;
import backend.User;
import fragments.CurrentOrder;
import fragments.EditProfile;
import fragments.Home;
import fragments.Intro;
import fragments.Referral;
import fragments.ReferralTerms;
import global.Data;

public class NavigationTest extends AppTestBase {

    /** The remote log goes to this machine; Data's session in memory outlives a test, so a new install starts without it. */
    @Test
    public void theDrawerOpensTheScreenOfEachItem() {
        // The order is added to the server before launch, so the current-order screen reached from
        // the drawer loads this one.
        Order order = orderOnItsWay(signedInUser());
        launch();

        fromDrawer(R.id.menu_profile);
        assertTrue(currentScreen() instanceof EditProfile);
        // After tomorrow is chosen the day toggle shows the today label, and after Home it shows
        // the tomorrow label, so the label names the other day.
        fromDrawer(R.id.menu_tomorrow);
        assertTrue(currentScreen() instanceof Home);
        assertEquals("Μενού σήμερα", ((TextView) view(R.id.home_change_menu_day)).getText().toString());
        fromDrawer(R.id.menu_order);
        assertTrue(currentScreen() instanceof CurrentOrder);
        assertEquals(order.id, activity.getCurrentOrder().getId());
        fromDrawer(R.id.menu_home);
        assertTrue(currentScreen() instanceof Home);
        assertEquals("Μενού αύριο", ((TextView) view(R.id.home_change_menu_day)).getText().toString());
        // Choosing tomorrow a second time gives the same label, so the item sets the day rather
        // than flipping it.
        fromDrawer(R.id.menu_tomorrow);
        assertEquals("Μενού σήμερα", ((TextView) view(R.id.home_change_menu_day)).getText().toString());
        // Logging out from the drawer clears Data's user and returns to the intro.
        fromDrawer(R.id.menu_logout);
        assertTrue(currentScreen() instanceof Intro);
        assertNull(Data.getUser());
    }

    @Test
    public void aGuestSignsInFromTheDrawerWhichScreensWithoutItKeepShut() {
        launch();
        // Skipping the intro leaves a guest. The drawer is unlocked and hides the profile item,
        // and its sign-in item leads back to the intro.
        click(R.id.intro_skip);
        DrawerLayout drawer = view(R.id.slide_screen_drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
        assertTrue(openDrawer());
        assertEquals(View.GONE, view(R.id.menu_profile).getVisibility());
        click(R.id.menu_signin);
        assertTrue(currentScreen() instanceof Intro);
        // On the intro the drawer is locked closed, so it cannot be slid open there.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
    }

    @Test
    public void aPushOpensTheCurrentOrderWithItsStatus() {
        Order order = orderOnItsWay(signedInUser());
        // The goToScreen extra chooses the first screen. Opening this way must also log an
        // analytics event whose name starts with push_opened.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("goToScreen", "current_order"));
        assertTrue(currentScreen() instanceof CurrentOrder);
        assertEquals(order.id, activity.getCurrentOrder().getId());
        assertTrue(firebaseEvents().stream().anyMatch(e -> e.startsWith("event push_opened")));
        assertTrue(texts(currentScreen().getView()).contains("Ερμού 12"));
        // the order-status stepper: preparing done, on the way now, delivery to come
        assertEquals(R.drawable.status_2_done, drawnFrom(R.id.orderstatus_image_1));
        assertEquals(R.drawable.status_3_current, drawnFrom(R.id.orderstatus_image_2));
        assertEquals(R.drawable.status_4_pending, drawnFrom(R.id.orderstatus_image_3));
    }

    @Test
    public void aLinkPassesThroughDeeplinkActivityToItsScreen() {
        signedInUser();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zaltador://referral?from=mail"));
        // DeeplinkActivity must pass the same data URI on to the next activity and finish itself;
        // launching that forwarded intent then shows the referral screen.
        DeeplinkActivity deeplink = Robolectric.buildActivity(DeeplinkActivity.class, link).setup().get();
        Intent started = shadowOf(deeplink).getNextStartedActivity();
        assertEquals(link.getData(), started.getData());
        assertTrue(deeplink.isFinishing());
        launch(started);
        assertTrue(currentScreen() instanceof Referral);
    }

    @Test
    public void chatShowsTheUserAsVisitorFromTheDrawerAndTheOrderScreen() {
        User user = signedInUser();
        // The phone is set on the server's user before launch, so the visitor details given to the
        // chat include it.
        user.tel = "6912345678";
        orderOnItsWay(user);
        launch(new Intent(Intent.ACTION_MAIN).putExtra("goToScreen", "current_order"));
        click(R.id.currentorder_chat);
        // chatText consumes the next started activity, so each call reads the chat started by the
        // click just before it.
        assertEquals("Chat\n\nName: Μαρία Παπαδάκη\nEmail: maria@example.com\nPhone: 6912345678", chatText());
        fromDrawer(R.id.menu_contact);
        assertTrue(chatText().contains("Phone: 6912345678"));
    }

    @Test
    public void referralSharesTheInviteLinkAndShowsTheTerms() throws Exception {
        // A guest asking for the referral screen lands on the intro; once signed in, the same
        // intent reaches the referral screen.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("goToScreen", "referral"));
        assertTrue("a guest signs in first", currentScreen() instanceof Intro);
        User user = signedInUser();
        launch(new Intent(Intent.ACTION_MAIN).putExtra("goToScreen", "referral"));
        click(R.id.referral_share);
        // Sharing starts a chooser whose EXTRA_INTENT wraps the ACTION_SEND intent, and its text
        // ends with the user's id.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Γράψου στο Zaltador με τον σύνδεσμό μου: https://www.app.example/register/?invitedBy=" + user.id,
                share.getStringExtra(Intent.EXTRA_TEXT));

        click(R.id.referral_moreInfo);
        assertTrue(currentScreen() instanceof ReferralTerms);
        // Only the last URL handed to the WebView is available here. Its path is fetched from the
        // test server to check that the terms page is served.
        String url = shadowOf((WebView) view(R.id.referral_termsView)).getLastLoadedUrl();
        String path = Uri.parse(url).getPath();
        try (InputStream page = new URL(server.url() + path).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Referral terms</h1>"));
        }
    }

    /** An order of the user's, placed a while ago and now with its driver. */
    private Order orderOnItsWay(User user) {
        // The address is copied from the user's default address into the JSON shape the app reads:
        // street, number, and a point whose latitude and longitude are strings.
        Address a = server.addresses.get(user.defaultAddressId);
        Order order = new Order("o1", user.id, null);
        long now = System.currentTimeMillis();
        // Times are relative to now: created 20 minutes earlier (1,200,000 ms), assigned 60,000 ms
        // earlier, and due 600,000 ms later.
        order.createdAt = now - 20 * 60000L;
        order.assignAt = now - 60000L;
        order.deliverAt = now + 10 * 60000L;
        order.paymentMethod = "CASH";
        order.deliveryAddress = Json.obj("address", a.street, "addr_num", a.number,
                "point", Json.obj("latitude", String.valueOf(a.lat), "longitude", String.valueOf(a.lon)));
        server.orders.add(order);
        return order;
    }

    private void fromDrawer(int item) {
        // Opening must succeed before the item is tapped. The trailing slide lets the closing
        // animation end, so the next openDrawer starts from a shut drawer.
        assertTrue(openDrawer());
        click(item);
        slide();
    }

    /** Taps the action bar's menu button. */
    private boolean openDrawer() {
        click(R.id.custom_action_bar_left);
        slide();
        // Returns whether the left drawer ended up open, which the callers assert.
        return ((DrawerLayout) view(R.id.slide_screen_drawer_layout)).isDrawerOpen(Gravity.LEFT);
    }

    /** Moves the drawer's slide on to its end, as drawing the frames would. */
    private void slide() {
        // Thirty steps of 20 ms advance the clock by 600 ms. Calling computeScroll after each step
        // moves the drawer's scroller on, as a drawing pass would.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ((DrawerLayout) view(R.id.slide_screen_drawer_layout)).computeScroll();
        }
    }

    private int drawnFrom(int imageView) {
        // Gives the resource id the ImageView's drawable was created from, so it can be compared
        // with R.drawable ids.
        return shadowOf(((ImageView) view(imageView)).getDrawable()).getCreatedFromResId();
    }

    private String chatText() {
        Intent chat = shadowOf(activity).getNextStartedActivity();
        // The chat activity is built from the intent the app started. The first child of its
        // content view is read as a TextView holding the visitor details.
        ZopimChatActivity screen = Robolectric.buildActivity(ZopimChatActivity.class, chat).setup().get();
        return ((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }
}
