/*
 * Covers the way from a filled basket into Checkout. It tests the minimum-order rule, logging in
 * or adding an address midway with the basket kept, and the phone number and SMS code that an
 * offer asks for. Tests seed the server, launch, add dishes through the menu list and tap views by
 * id. They then check the screen reached and the order rows shown. Dialog views are found by id
 * among the dialogs still showing, and each click is followed by settle.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import api.models.ZaltadorDish;
import backend.User;
import gr.zaltador.library.AppTestBase;
import gr.zaltador.library.R;

/** From the basket to checkout (J23) and the phone's verification by SMS (J24). */
public class CheckoutTest extends AppTestBase {

    /**
     * Two portions at 7.90 make 15.80, with no discount row.
     */
    private static final String TWO_MOUSSAKAS = "[2 x , 7.90€, Μουσακάς, Σύνολο, 15.80€]";

    @Test
    public void theBasketGoesToCheckoutOnceTheMinimumIsReachedAndOtherScreensEmptyIt() {
        signedInUser();
        server.minimumOrder = 10;
        launch();
        // With a minimum of 10, one moussaka at 7.90 falls short, so the basket stays on Home with
        // a toast; a second makes 15.80 and opens Checkout.
        add("Μουσακάς", 1);
        click(R.id.home_basket);
        assertEquals("Η ελάχιστη παραγγελία είναι 10€.", ShadowToast.getTextOfLatestToast());
        assertTrue(currentScreen() instanceof Home);

        add("Μουσακάς", 1);
        click(R.id.home_basket);
        assertTrue(currentScreen() instanceof Checkout);
        assertEquals(TWO_MOUSSAKAS, texts(view(R.id.checkout_order)).toString());

        // Leaving Checkout through the left action text keeps the basket on Home, but going to the
        // profile and back empties it.
        click(R.id.custom_action_bar_left_text);
        assertEquals("[Σύνολο 15.80€]", texts(view(R.id.home_basket)).toString());
        click(R.id.menu_profile);
        click(R.id.menu_home);
        assertTrue(currentScreen() instanceof Home);
        assertEquals(View.GONE, view(R.id.home_basket).getVisibility());
    }

    @Test
    public void aGuestLogsInOnTheWayAndReachesCheckoutWithTheBasket() {
        guestWithBasket();
        click(R.id.home_basket);
        assertTrue(currentScreen() instanceof LoginSignup);
        logIn("maria@example.com");
        // The basket of three lemonades at 2 survives the login and shows in Checkout as 6.
        assertTrue(currentScreen() instanceof Checkout);
        assertEquals("[3 x , 2€, Λεμονάδα, Σύνολο, 6€]", texts(view(R.id.checkout_order)).toString());
    }

    @Test
    public void anAccountWithNoAddressAddsOneOnTheMapAndReachesCheckoutWithTheBasket() {
        guestWithBasket();
        // An account with no address is added after the guest holds the basket, with the same
        // password that logIn types.
        User nikos = server.addUser("nikos@example.com", "Νίκος Γεωργίου", "secret1");
        click(R.id.home_basket);
        logIn("nikos@example.com");
        assertTrue(currentScreen() instanceof MapInput);
        // Waits until the map label shows the first street, then confirms; the saved address
        // becomes the account's default.
        waitUntil(() -> ((TextView) view(R.id.mapinput_address)).getText().toString().startsWith("Ερμού"));
        click(R.id.custom_action_bar_right_text);
        assertTrue(currentScreen() instanceof Checkout);
        assertEquals("[3 x , 2€, Λεμονάδα, Σύνολο, 6€]", texts(view(R.id.checkout_order)).toString());
        assertEquals("Ερμού", server.addresses.get(nikos.defaultAddressId).street);
    }

    @Test
    public void anOfferAsksForThePhoneAndTheRightCodeFromTheSmsUnlocksIt() {
        User maria = signedInUser();
        server.giveOffer(maria, "FIRST15");
        launch();
        add("Μουσακάς", 2);
        click(R.id.home_basket);

        // The offer makes Checkout ask for the phone first. 12345 is refused as invalid, and a
        // ten-digit number is accepted and stored on the user.
        type(R.id.checkout_changephone, "12345");
        clickInDialog(R.id.change_phone_proceed);
        assertEquals("Το τηλέφωνο δεν είναι έγκυρο.", ShadowToast.getTextOfLatestToast());
        type(R.id.checkout_changephone, "6912345678");
        clickInDialog(R.id.change_phone_proceed);
        assertEquals("6912345678", maria.tel);
        assertEquals("6912345678: Your verification code: " + maria.smsCode, server.outbox.get(server.outbox.size() - 1));

        // A wrong code leaves the user unverified with a toast. The stored code verifies the user,
        // and the 15% offer then shows 13.43 for 15.80.
        type(R.id.phoneverification_field, "99999");
        clickInDialog(R.id.verify_phone_proceed);
        assertEquals("The code is not right.", ShadowToast.getTextOfLatestToast());
        assertFalse(maria.smsVerified);
        type(R.id.phoneverification_field, maria.smsCode);
        clickInDialog(R.id.verify_phone_proceed);
        assertTrue(maria.smsVerified);
        assertTrue(currentScreen() instanceof Checkout);
        assertEquals("[2 x , 7.90€, Μουσακάς, Σύνολο, 13.43€, 15.80€]", texts(view(R.id.checkout_order)).toString());
    }

    @Test
    public void aPhoneAlreadyVerifiedElsewhereGoesOnToCheckoutWithTheOffer() {
        User maria = signedInUser();
        maria.tel = "6912345678";
        server.giveOffer(maria, "FIRST15");
        launch();
        // Verification is set on the server only after launch, so the app still opens the code
        // dialog; even the code 1234 then reaches Checkout with the offer.
        maria.smsVerified = true;
        add("Μουσακάς", 2);
        click(R.id.home_basket);
        type(R.id.phoneverification_field, "1234");
        clickInDialog(R.id.verify_phone_proceed);
        assertTrue(currentScreen() instanceof Checkout);
        assertEquals("[2 x , 7.90€, Μουσακάς, Σύνολο, 13.43€, 15.80€]", texts(view(R.id.checkout_order)).toString());
    }

    @Test
    public void ignoringTheVerificationGoesOnWithoutTheOffer() {
        User maria = signedInUser();
        server.giveOffer(maria, "FIRST15");
        launch();
        add("Μουσακάς", 2);
        click(R.id.home_basket);
        // Ignoring the phone step reaches Checkout at the full 15.80 with the promo info hidden.
        clickInDialog(R.id.change_phone_ignore);
        assertTrue(currentScreen() instanceof Checkout);
        assertEquals(TWO_MOUSSAKAS, texts(view(R.id.checkout_order)).toString());
        assertEquals(View.GONE, view(R.id.checkout_promoInfo).getVisibility());
    }

    /** A basket outlives a logout (nothing clears it): so a guest comes to hold one. The menu drops the dishes it draws from a guest's basket, so this one is further down. */
    private void guestWithBasket() {
        signedInUser();
        launch();
        add("Λεμονάδα", 3);
        click(R.id.home_basket);
        click(R.id.custom_action_bar_left_text);
        click(R.id.menu_logout);
        click(R.id.intro_skip);
        assertEquals("[Σύνολο 6€]", texts(view(R.id.home_basket)).toString());
    }

    private void logIn(String email) {
        // The password is fixed, so only accounts created with that same password can log in
        // through this helper.
        click(R.id.loginsignup_connect);
        ((EditText) view(R.id.login_email)).setText(email);
        ((EditText) view(R.id.login_password)).setText("secret1");
        click(R.id.login_continue);
    }

    /** Scrolls the menu to the dish and taps its +. */
    private void add(String dish, int times) {
        ListView list = view(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every matching row is selected, so the last match wins, and the main looper is idled
            // 100 ms so the selection is laid out.
            if (dish.equals(((ZaltadorDish) list.getAdapter().getItem(i)).getName())) list.setSelection(i);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The selected row is expected as the first child, and the name check fails the test if
        // scrolling did not put it there.
        View row = list.getChildAt(0);
        assertEquals(dish, ((TextView) row.findViewById(R.id.dish_name)).getText().toString());
        for (int i = 0; i < times; i++) {
            row.findViewById(R.id.dish_portions_add).performClick();
            settle();
        }
    }

    /** The view of a dialog on the screen. */
    private static <T extends View> T inDialog(int id) {
        // Returns the view from the first showing dialog that contains the id, cast to the
        // caller's type.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) return d.findViewById(id);
        }
        throw new AssertionError("no dialog shows " + id);
    }

    private void type(int id, String text) {
        ((EditText) inDialog(id)).setText(text);
    }

    private void clickInDialog(int id) {
        inDialog(id).performClick();
        settle();
    }
}
