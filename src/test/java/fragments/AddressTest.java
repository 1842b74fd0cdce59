/*
 * Drives the app through its address flows. It covers choosing a point on the map, typing an
 * address with suggestions, and switching the default address from the home title, checkout and
 * profile choosers. Each test seeds users and addresses on the server object, launches, taps views
 * by id, and then reads the server's address map and the home title to see what was saved. The
 * private helpers handle the shared lookups: confirming a chooser row, fetching the live
 * GoogleMap, and polling the map screen's label until a given address appears.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Address;
import backend.User;
import gr.zaltador.library.AppTestBase;
import gr.zaltador.library.R;

public class AddressTest extends AppTestBase {

    /** The app caches the stored user and token in statics, which outlive the previous test's application. */
    @Test
    public void anAddressFoundOnTheMapIsSavedAsTheDefault() {
        User user = userWithoutAddress();
        launch();
        click(R.id.custom_action_bar_center_custom_layout);
        assertTrue(currentScreen() instanceof MapInput);
        GoogleMap map = map();
        // The map opens centred within 0.0001 degrees of 37.9755, 23.7340, and the label must
        // settle on that point's address before the camera moves.
        assertEquals(37.9755, map.getCameraPosition().target.latitude, 0.0001);
        assertEquals(23.7340, map.getCameraPosition().target.longitude, 0.0001);
        waitForAddress("Ερμού 5, 10563, Αθήνα");

        // Moving the camera to a new point at zoom 17 changes the label, and the right action-bar
        // text then saves the address the label shows as the default.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.978219, 23.731430), 17));
        waitForAddress("Σταδίου 20, 10564, Αθήνα");
        click(R.id.custom_action_bar_right_text);

        assertTrue(currentScreen() instanceof Home);
        // The record is looked up through the id the user now points to, so this also proves the
        // address became the default.
        Address saved = server.addresses.get(user.defaultAddressId);
        assertEquals("Σταδίου 20", saved.street + " " + saved.number);
        assertEquals(37.978219, saved.lat, 0.000001);
        // The home title drops the postcode, so the label's street, number, postcode and city
        // become street, number and city.
        assertEquals("Σταδίου 20, Αθήνα", title());
    }

    @Test
    public void aPointWithNoAddressOpensTheFormWhereTheAddressIsTypedWithSuggestions() {
        User user = userWithoutAddress();
        launch();
        click(R.id.custom_action_bar_center_custom_layout);
        // This point yields no address, so confirming opens the typed-address form instead of
        // saving.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.90, 23.60), 17));
        waitForAddress("Δεν βρέθηκε διεύθυνση");
        click(R.id.custom_action_bar_right_text);
        assertTrue(currentScreen() instanceof AddressInput);

        AutoCompleteTextView street = view(R.id.addressinput_street);
        // Street and number typed together into the street field are not enough: the
        // required-fields toast appears and the form stays open.
        street.setText("Πανεπιστημίου 20");
        click(R.id.custom_action_bar_right_text);
        assertEquals("Συμπλήρωσε τα υποχρεωτικά πεδία.", ShadowToast.getTextOfLatestToast());
        assertTrue(currentScreen() instanceof AddressInput);

        // Suggestions arrive later, so the test waits until the adapter holds at least one before
        // opening the list.
        waitUntil(() -> street.getAdapter().getCount() > 0);
        // The field opens its list by itself only in a window with focus, which the host gives none.
        street.showDropDown();
        settle();
        // Completing row 0 splits the suggestion into separate street, number, city and postcode
        // fields, as the four checks below show.
        street.setListSelection(0);
        settle();
        street.performCompletion();
        settle();
        assertEquals("Πανεπιστημίου", street.getText().toString());
        assertEquals("20", ((EditText) view(R.id.addressinput_streetNumber)).getText().toString());
        assertEquals("Αθήνα", ((EditText) view(R.id.addressinput_city)).getText().toString());
        assertEquals("10671", ((EditText) view(R.id.addressinput_postcode)).getText().toString());
        click(R.id.custom_action_bar_right_text);

        assertTrue(currentScreen() instanceof Home);
        Address saved = server.addresses.get(user.defaultAddressId);
        assertEquals("Πανεπιστημίου 20", saved.street + " " + saved.number);
        // Only a non-null latitude is required here, because the server resolves the point for a
        // typed address.
        assertTrue("the server found its point", saved.lat != null);
    }

    @Test
    public void anAddressTypedOverTheMapsIsPlacedOnItsStreetNotAtThePin() {
        User user = userWithoutAddress();
        launch();
        click(R.id.custom_action_bar_center_custom_layout);
        waitForAddress("Ερμού 5, 10563, Αθήνα");
        // Tapping the label on the map screen opens the form; the typed street, number and
        // postcode must take precedence over the pinned point.
        click(R.id.mapinput_address);
        assertTrue(currentScreen() instanceof AddressInput);
        ((EditText) view(R.id.addressinput_street)).setText("Σταδίου");
        ((EditText) view(R.id.addressinput_streetNumber)).setText("20");
        ((EditText) view(R.id.addressinput_postcode)).setText("10564");
        click(R.id.custom_action_bar_right_text);

        assertTrue(currentScreen() instanceof Home);
        // 37.978219 is the latitude of the typed address, not of the pin at 37.9755, so the saved
        // point follows the text.
        assertEquals(37.978219, server.addresses.get(user.defaultAddressId).lat, 0.000001);
    }

    @Test
    public void theDefaultAddressIsSwitchedFromHomesTitle() {
        User user = signedInUser();
        String ermou = user.defaultAddressId;
        Address piraeus = server.addAddress(user, "Ακτή Μιαούλη", "10");
        // The default is set back to the first address after the second is added, so the title
        // starts on it.
        user.defaultAddressId = ermou;
        launch();
        assertEquals("Ερμού 12, Αθήνα", title());

        click(R.id.custom_action_bar_center_custom_layout);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = chooser.findViewById(R.id.checkout_changeAddress_list);
        // Each row is read as its text plus a bold marker, so one list comparison checks order,
        // labels and which rows are bold: the current default and the new-address row.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            rows.add(row.getText() + (bold(row) ? " (bold)" : ""));
        }
        assertEquals(Arrays.asList("Ερμού 12, Αθήνα (bold)", "Ακτή Μιαούλη 10, Πειραιάς", "+ Νέα διεύθυνση (bold)"), rows);

        // Row 1 is the second address. Confirming it closes the chooser, moves the default id and
        // raises the out-of-range banner for it.
        choose(1, "Να γίνει αυτή η κύρια διεύθυνση παράδοσης;");
        assertFalse(chooser.isShowing());
        assertEquals(piraeus.id, user.defaultAddressId);
        assertEquals("Ακτή Μιαούλη 10, Πειραιάς", title());
        TextView banner = view(R.id.notification);
        assertEquals("Η διεύθυνσή σου είναι εκτός περιοχής εξυπηρέτησης.", banner.getText().toString());
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void theCheckoutAndProfileChoosersSwitchTheDefaultToo() {
        User user = signedInUser();
        String ermou = user.defaultAddressId;
        Address stadiou = server.addAddress(user, "Σταδίου", "20");
        user.defaultAddressId = ermou;
        launch();
        ((ListView) view(R.id.list)).getChildAt(0).findViewById(R.id.dish_portions_add).performClick();
        // One portion of the first dish makes the basket non-empty, so the basket button leads to
        // Checkout.
        click(R.id.home_basket);
        assertTrue(currentScreen() instanceof Checkout);

        click(R.id.checkout_address);
        // From checkout, the question warns that the menu reloads, and confirming sends the user
        // back to Home on the new default.
        choose(1, "Με την αλλαγή διεύθυνσης το μενού φορτώνει ξανά και επιστρέφεις στην αρχική. Να συνεχίσουμε;");
        assertEquals(stadiou.id, user.defaultAddressId);
        assertTrue(currentScreen() instanceof Home);
        assertEquals("Σταδίου 20, Αθήνα", title());

        click(R.id.menu_profile);
        assertTrue(currentScreen() instanceof EditProfile);
        click(R.id.editprofile_address);
        // The profile chooser lists the same rows, so row 0 is the first address again; the
        // profile field shows it with its postcode.
        choose(0, "Να γίνει αυτή η κύρια διεύθυνση παράδοσης;");
        assertEquals(ermou, user.defaultAddressId);
        assertEquals("Ερμού 12, Αθήνα, 10563", ((TextView) view(R.id.editprofile_address)).getText().toString());
    }

    /** Picks the chooser's row and confirms the question asked. */
    private void choose(int row, String question) {
        // Takes the latest alert dialog as the chooser, so this must be called while the chooser
        // is the newest dialog shown. The row index is passed as both position and id.
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.checkout_changeAddress_list);
        list.performItemClick(list.getChildAt(row), row, row);
        settle();
        // The confirmation is a second dialog, now the latest, and its message must match the
        // question exactly.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(question, shadowOf(confirm).getMessage().toString());
        // The stand-in answers before the screen change the button starts has run here; a network
        // answers after it, so the answer is held until then.
        synchronized (server) {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper inside the block runs the work the button posted while the
            // lock on the server object is still held.
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    /**
     * A null typeface counts as not bold; otherwise the BOLD bit of the style decides, so bold
     * italic also counts.
     */
    private static boolean bold(TextView view) {
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private void waitForAddress(String text) {
        // Polls until the label equals the text exactly, so a partial or earlier address keeps it
        // waiting.
        TextView label = view(R.id.mapinput_address);
        waitUntil(() -> label.getText().toString().equals(text));
    }

    private GoogleMap map() {
        // The map is delivered through a callback. The one-element array lets the lambda hand it
        // out, and settle lets the callback run first; if it has not run, null is returned.
        SupportMapFragment fragment = (SupportMapFragment) currentScreen().getChildFragmentManager().findFragmentById(R.id.addressconfirm_map);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        settle();
        return map[0];
    }

    private String title() {
        return ((TextView) view(R.id.custom_action_bar_home_address_text)).getText().toString();
    }

    private User userWithoutAddress() {
        // A newly added server user has no address; storedLogin's result is the user whose
        // defaultAddressId the tests read later.
        return storedLogin(server.addUser("nikos@example.com", "Νίκος Γεωργίου", "secret2"));
    }
}
