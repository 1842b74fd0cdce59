/*
 * Checks the details chosen on the checkout screen, both on screen and in the server's user,
 * address and order records. Each test builds a customer with phone and floor and puts two
 * moussakas in the basket. It then changes one detail and submits with the checkout button,
 * reading server.orders afterwards. The helpers find rows and views inside whichever dialog is
 * showing, and every tap is followed by settle.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;

import backend.Address;
import backend.Card;
import backend.Order;
import backend.User;
import gr.zaltador.library.CheckoutSteps;
import gr.zaltador.library.R;

/** At checkout: delivery details (J25), time slot (J26), voucher (J27), offer and credits (J28), receipt or invoice (J29), payment method (J30). */
public class CheckoutDetailsTest extends CheckoutSteps {

    /**
     * The rendered order rows when no discount applies: two portions at 7.90 make 15.80. A
     * discount inserts the reduced total before the original one.
     */
    private static final String TWO_MOUSSAKAS = "[2 x , 7.90€, Μουσακάς, Σύνολο, 15.80€]";

    @Test
    public void deliveryDetailsAreSavedOnTheAddressBeforeTheOrder() {
        User maria = customer();
        // Clearing the saved floor makes the first checkout attempt fail with the floor toast, and
        // no order reaches the server.
        address.flat = null;
        savedCard(0);
        atCheckout();
        ((EditText) view(R.id.checkout_bell)).setText("Παπαδάκη");
        ((EditText) view(R.id.checkout_comments)).setText("Δεύτερη πόρτα");
        click(R.id.checkout_button);
        assertEquals("Συμπλήρωσε τον όροφο.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.orders.isEmpty());

        // Floor, extra indication and no-contact delivery are each chosen from a list dialog by
        // the row's text.
        click(R.id.checkout_floor);
        pick("3");
        click(R.id.checkout_specIndic);
        pick("Β");
        click(R.id.checkout_noTouch_text);
        pick("Παράδοση χωρίς επαφή");
        // The phone dialog's positive button updates both the checkout field and the server user's
        // phone, as the next two checks show.
        click(R.id.checkout_phone);
        ((EditText) inDialog(R.id.checkout_changephone)).setText("6987654321");
        ((AlertDialog) dialogWith(R.id.checkout_changephone)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("6987654321", ((TextView) view(R.id.checkout_phone)).getText().toString());
        assertEquals("6987654321", maria.tel);

        click(R.id.checkout_button);
        Address address = server.addresses.get(maria.defaultAddressId);
        // The four delivery details are stored on the address record itself, and the joined string
        // checks all four in one comparison.
        assertEquals("Παπαδάκη 3 Β Δεύτερη πόρτα", address.bell + " " + address.flat + " " + address.specificIndication + " " + address.comments);
        assertEquals(1, server.orders.size());
        assertEquals("6987654321", server.orders.get(0).tel);
        assertFalse(server.orders.get(0).withCouvert);
    }

    @Test
    public void anInactiveTimeSlotSnapsToTheNearestActiveOneWhichGoesWithTheOrder() {
        ZoneId zone = ZoneId.systemDefault();
        // The server's clock is fixed at 12:01 today in the local zone, so the hours start at
        // 12:00 and the title offers the soonest delivery.
        server.clock = Clock.fixed(LocalDate.now().atTime(12, 1).atZone(zone).toInstant(), zone);
        server.almostOnDemand = true;
        customer();
        atCheckout();
        assertEquals("[12:00, 13:00, 14:00, 15:00]", texts(view(R.id.checkout_timeslotHours)).toString());
        assertEquals("Το συντομότερο", ((TextView) view(R.id.checkout_timeslotTitle_time)).getText().toString());

        SeekBar slider = view(R.id.checkout_timeslotSelector);
        // The slider's own listener is called around setProgress as a real drag would be, because
        // setProgress alone does not fire the start and stop tracking callbacks.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        slider.setProgress(300);
        drag.onStopTrackingTouch(slider);
        // Progress 300 lands on the slot shown as 12:40 - 13:00, and the order carries the id
        // 1240, which is the start time without the colon.
        assertEquals("12:40 - 13:00", ((TextView) view(R.id.checkout_timeslotTitle_time)).getText().toString());

        click(R.id.checkout_button);
        assertEquals("1240", server.orders.get(0).timeslot.get("id"));
    }

    @Test
    public void aVoucherShowsTheNewTotalAndRemovingItRestoresTheTotal() {
        customer();
        atCheckout();
        click(R.id.checkout_havecoupon_layout);
        ((EditText) view(R.id.promoinput_field)).setText("WELCOME10");
        // The right action-bar text applies the code and returns to Checkout, where 10% off 15.80
        // gives 14.22, shown before the original total.
        click(R.id.custom_action_bar_right_text);
        assertTrue(currentScreen() instanceof Checkout);
        assertEquals("[2 x , 7.90€, Μουσακάς, Σύνολο, 14.22€, 15.80€]", texts(view(R.id.checkout_order)).toString());
        assertEquals("[Προσφορά WELCOME10: -10%]", texts(view(R.id.checkout_promoInfo)).toString());

        // Removing the promo restores the plain rows and shows the have-a-coupon entry again.
        click(R.id.checkout_remove_promo);
        assertEquals(TWO_MOUSSAKAS, texts(view(R.id.checkout_order)).toString());
        assertEquals(View.VISIBLE, view(R.id.checkout_havecoupon_layout).getVisibility());
    }

    @Test
    public void anInvalidVoucherIsRefusedAndOneNeedingTheSmsOpensTheVerificationThatCanBeSkipped() {
        User maria = customer();
        atCheckout();
        click(R.id.checkout_havecoupon_layout);
        ((EditText) view(R.id.promoinput_field)).setText("NOPE");
        // An unknown code keeps PromoInput open with a toast. A code that needs SMS opens the
        // phone verification dialog and adds a message to the server outbox.
        click(R.id.custom_action_bar_right_text);
        assertEquals("Ο κωδικός προσφοράς δεν ισχύει.", ShadowToast.getTextOfLatestToast());
        assertTrue(currentScreen() instanceof PromoInput);

        ((EditText) view(R.id.promoinput_field)).setText("SMS20");
        click(R.id.custom_action_bar_right_text);
        assertTrue(dialogWith(R.id.phoneverification_field).isShowing());
        // The outbox entry is the phone number, a colon and text holding the user's stored code,
        // so the code sent is the one the server keeps.
        assertEquals("6912345678: Your verification code: " + maria.smsCode, server.outbox.get(server.outbox.size() - 1));
        // skipping the verification of a voucher goes back to Checkout without it
        inDialog(R.id.verify_phone_ignore).performClick();
        settle();
        assertTrue(currentScreen() instanceof Checkout);
    }

    @Test
    public void theOfferAndCreditsApplyOnTheirOwnAndTheServerChargesTheTotalShown() {
        User maria = customer();
        maria.smsVerified = true;
        // The credits and an offer given to the user apply without entering any code: 15.80 less
        // 15% is 13.43, and less 5 credits is 8.43.
        maria.credits = 5;
        String offer = server.giveOffer(maria, "FIRST15").id;
        atCheckout();
        assertEquals("[2 x , 7.90€, Μουσακάς, Σύνολο, 8.43€, 15.80€]", texts(view(R.id.checkout_order)).toString());
        assertEquals("[Προσφορά Πρώτη παραγγελία: -15%]", texts(view(R.id.checkout_promoInfo)).toString());

        // The server records the offer id, 5 credits used and an amount equal to the total shown,
        // and the user's credits drop to 0.
        click(R.id.checkout_button);
        Order order = server.orders.get(0);
        assertEquals(offer, order.promo);
        assertEquals(5, order.creditsUsed, 0.001);
        assertEquals(8.43, order.amountPayable, 0.001);
        assertEquals(0, maria.credits, 0.001);
    }

    @Test
    public void anInvoiceNeedsAllFiveDetailsAndGoesWithTheOrder() {
        customer();
        atCheckout();
        // Invoice is picked instead of receipt, and then only four of the five fields are filled,
        // leaving tax office empty.
        click(R.id.checkout_invoice);
        click(R.id.receiptinvoicepicker_invoice);
        ((EditText) view(R.id.invoice_name)).setText("Παπαδάκη ΟΕ");
        ((EditText) view(R.id.invoice_profession)).setText("Αρχιτέκτονες");
        ((EditText) view(R.id.invoice_address)).setText("Ερμού 12, Αθήνα");
        ((EditText) view(R.id.invoice_taxnumber)).setText("099999999");
        click(R.id.custom_action_bar_right_text);
        assertEquals("Συμπλήρωσε τα υποχρεωτικά πεδία.", ShadowToast.getTextOfLatestToast());
        assertTrue(currentScreen() instanceof fragments.invoice.InvoiceInput);

        ((EditText) view(R.id.invoice_taxoffice)).setText("Α' Αθηνών");
        // Once the tax office is filled the form closes, and Checkout labels the document as an
        // invoice.
        click(R.id.custom_action_bar_right_text);
        assertTrue(currentScreen() instanceof Checkout);
        assertEquals("Τιμολόγιο", ((TextView) view(R.id.checkout_invoice_text)).getText().toString());

        click(R.id.checkout_button);
        Order order = server.orders.get(0);
        assertEquals("INVOICE", order.documentType);
        // The five fields reach the order under the server's own keys, for example the tax number
        // as invoice_vat_num.
        assertEquals("Παπαδάκη ΟΕ Αρχιτέκτονες Ερμού 12, Αθήνα 099999999 Α' Αθηνών", String.join(" ",
                (String) order.invoice.get("invoice_name"), (String) order.invoice.get("invoice_profession"),
                (String) order.invoice.get("invoice_address"), (String) order.invoice.get("invoice_vat_num"),
                (String) order.invoice.get("invoice_tax_office")));
    }

    @Test
    public void thePaymentMethodChosenIsStoredAsTheDefaultOnTheServer() {
        User maria = customer();
        Card card = savedCard(0);
        // The user starts on cash. Each choosePayment row then stores a new default on the server:
        // 1 for card on delivery, 2 for the saved card's token and 0 for cash again.
        maria.defaultPaymentMethod = "CASH";
        atCheckout();
        assertEquals("Μετρητά", ((TextView) view(R.id.choose_payment_method_text)).getText().toString());

        choosePayment(1);
        assertEquals("MPOS", maria.defaultPaymentMethod);
        assertTrue(currentScreen() instanceof Checkout);
        assertEquals("Κάρτα στην παράδοση", ((TextView) view(R.id.choose_payment_method_text)).getText().toString());

        choosePayment(2);
        assertEquals(card.token, maria.defaultPaymentMethod);
        // The saved card is shown masked, keeping the first four and the last two digits.
        assertEquals("4111 **** **** **11", ((TextView) view(R.id.choose_payment_method_text)).getText().toString());

        choosePayment(0);
        // Choosing cash also records an analytics event whose text names the method.
        assertTrue(firebaseEvents().stream().anyMatch(e -> e.contains("orderPaymentMethod=cash")));
        assertEquals("CASH", maria.defaultPaymentMethod);
        assertEquals("Μετρητά", ((TextView) view(R.id.choose_payment_method_text)).getText().toString());
    }

    private User customer() {
        // The base class signs in a user with phone and floor set, and this returns the user field
        // it fills.
        signedInUserWithPhoneAndFloor();
        return user;
    }

    /** Two moussakas in the basket, then the basket. */
    private void atCheckout() {
        // Adds two portions from the first menu row, after checking it is the moussaka, so every
        // test starts from a 15.80 basket.
        launch();
        ListView list = view(R.id.list);
        View row = list.getChildAt(0);
        assertEquals("Μουσακάς", ((TextView) row.findViewById(R.id.dish_name)).getText().toString());
        click(row.findViewById(R.id.dish_portions_add));
        click(row.findViewById(R.id.dish_portions_add));
        click(R.id.home_basket);
        assertTrue(currentScreen() instanceof Checkout);
    }

    private void choosePayment(int row) {
        // Taps the view that holds the method text, which must open PaymentSelect; list rows there
        // are then clicked by position.
        click((View) view(R.id.choose_payment_method_text).getParent());
        assertTrue(currentScreen() instanceof PaymentSelect);
        shadowOf((ListView) view(R.id.payment_select_list)).performItemClick(row);
        settle();
    }

    private void click(View v) {
        // Settles after the tap, so the assertions that follow see the screen the click leads to.
        v.performClick();
        settle();
    }

    /** Taps the row of the list in the dialog on the screen. */
    private void pick(String item) {
        // Dialogs that have closed are skipped, and so are showing dialogs without a list; the
        // first row whose text equals the item is tapped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            ListView list = d.isShowing() ? findList(d.getWindow().getDecorView()) : null;
            if (list == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // String.valueOf compares adapter items by their text, so items that are not
                // strings still match through toString.
                if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    shadowOf(list).performItemClick(i);
                    settle();
                    return;
                }
            }
        }
        // Reaching here means no showing dialog listed the item, so the test fails with the item
        // named.
        throw new AssertionError("no dialog lists " + item);
    }

    private static ListView findList(View v) {
        // Depth-first search in child order, starting with the root itself: returns the first
        // ListView found, or null if none exists.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Dialog dialogWith(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The first showing dialog that contains the id wins, and a closed dialog holding the
            // same view is ignored.
            if (d.isShowing() && d.findViewById(id) != null) return d;
        }
        throw new AssertionError("no dialog shows " + id);
    }

    private static <T extends View> T inDialog(int id) {
        // The result is cast to the caller's type, so a wrong expected type fails with a
        // ClassCastException at the call.
        return dialogWith(id).findViewById(id);
    }
}
