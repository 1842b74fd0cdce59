/*
 * These tests cover card payments reached from checkout: adding a card through the web form, a
 * refused card, and viewing then deleting a saved card. Each test reaches checkout through
 * CheckoutSteps and picks rows in the payment list by their text. It then checks the server's card
 * map, the user's default payment method, and the screen shown.
 */
package gr.zaltador.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Card;
import fragments.Checkout;
import fragments.PaymentAddCard;
import fragments.PaymentSelect;
import fragments.PaymentSingleCard;

public class PaymentCardTest extends CheckoutSteps {

    @Test
    public void aCardAddedOnTheCardPageBecomesThePaymentBackInCheckout() throws Exception {
        reachCheckout();
        tapPaymentMethod();
        assertTrue(currentScreen() instanceof PaymentSelect);
        tapRow(R.id.payment_select_list, activity.getString(R.string.payments_addcard));
        assertTrue(currentScreen() instanceof PaymentAddCard);

        // The form is filled from name and value pairs and submitted. The server accepts this
        // number and stores a card for the user.
        submitWebForm("number", "4111 1111 1111 1111", "holder", "MARIA PAPADAKI", "month", "12", "year", "2030", "cvv", "123");

        assertTrue(currentScreen() instanceof Checkout);
        Card card = server.cards.values().iterator().next();
        assertEquals(user.id, card.userId);
        assertEquals("1111", card.last4);
        // The new card's token becomes the user's default, and checkout shows the number masked,
        // keeping the first four and last two digits.
        assertEquals(card.token, user.defaultPaymentMethod);
        assertEquals("4111 **** **** **11", ((TextView) view(R.id.choose_payment_method_text)).getText().toString());
    }

    @Test
    public void aRefusedCardShowsTheErrorAndReloadsTheForm() throws Exception {
        reachCheckout();
        tapPaymentMethod();
        tapRow(R.id.payment_select_list, activity.getString(R.string.payments_addcard));

        // This number is refused, so the error toast shows, the form page is reloaded with a new
        // access_token and tmpToken in its URL, and no card is stored.
        submitWebForm("number", "4111 1111 1111 1112", "holder", "MARIA PAPADAKI", "month", "12", "year", "2030", "cvv", "123");

        assertEquals(activity.getString(R.string.payments_addcard_error), ShadowToast.getTextOfLatestToast());
        assertTrue(currentScreen() instanceof PaymentAddCard);
        WebView webView = view(R.id.add_card_iframe);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(server.url() + "/add-card?access_token="));
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("&tmpToken="));
        assertTrue(server.cards.isEmpty());
    }

    @Test
    public void aSavedCardShowsItsNumberAndExpiryAndCanBeDeleted() {
        reachCheckout();
        savedCard(0);
        tapPaymentMethod();
        click(R.id.custom_action_bar_right_text);
        // The saved card's row is found by its masked number, as shown in the list.
        tapRow(R.id.payment_select_list, "4111 **** **** **11");
        assertTrue(currentScreen() instanceof PaymentSingleCard);
        assertEquals("4111 **** **** **11", ((TextView) view(R.id.singlecard_number)).getText().toString());
        assertEquals("Λήξη 12/30", ((TextView) view(R.id.singlecard_expirationdate)).getText().toString());

        // Deleting the only card removes it from the server, sets the default back to CASH, and
        // returns to the payment list.
        click(R.id.singlecard_delete);

        assertTrue(server.cards.isEmpty());
        assertEquals("CASH", user.defaultPaymentMethod);
        assertTrue(currentScreen() instanceof PaymentSelect);
    }
}
