/*
 * Checks what the menu screens show and how they react: the intro pager, a guest's view, a
 * signed-in menu, reload, version banners and the basket total. Tests change the server's dishes,
 * sales, closed days, versions or offers before launch, then inspect rows and views by id. Rows
 * are reached by scrolling the list to a dish by name. A refresh is triggered by calling the
 * listener the screen registered on the swipe layout.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import api.models.ZaltadorDish;
import backend.Dish;
import backend.User;
import global.Data;
import gr.zaltador.library.AppTestBase;
import gr.zaltador.library.R;

public class MenuTest extends AppTestBase {

    /** The app caches the stored user and token in statics, which outlive the previous test's application. */
    @Test
    public void theIntroPagesTurnWithTheArrowsAndTheDotsFollow() {
        launch();
        // The selected dot follows the current page index, and the arrows hide at the two ends of
        // the pager.
        ViewPager pager = view(R.id.intro_pager);
        ViewGroup dots = view(R.id.intro_progress);
        assertTrue(texts(pager).contains("Καλώς ήρθες!"));
        assertEquals(View.INVISIBLE, view(R.id.intro_arrow_left).getVisibility());
        assertTrue(dots.getChildAt(0).isSelected());

        // Two right taps reach page index 2, where the right arrow hides, as the left one does on
        // page 0.
        click(R.id.intro_arrow_right);
        click(R.id.intro_arrow_right);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(texts(pager).contains("Στην πόρτα σου γρήγορα"));
        assertTrue(dots.getChildAt(2).isSelected() && !dots.getChildAt(0).isSelected());
        assertEquals(View.INVISIBLE, view(R.id.intro_arrow_right).getVisibility());

        click(R.id.intro_arrow_left);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(dots.getChildAt(1).isSelected() && !dots.getChildAt(2).isSelected());
        assertEquals(View.VISIBLE, view(R.id.intro_arrow_left).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.intro_arrow_right).getVisibility());
    }

    @Test
    public void aGuestBrowsesTodaysOrTomorrowsMenuAndIsSentToTheIntroToOrder() {
        // Sales are keyed by dish id, a dash and today's date in yyyyMMdd form; 12 sold today
        // marks that dish sold out on today's menu.
        server.sold.put("galaktoboureko-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), 12);
        launch();
        click(R.id.intro_skip);
        assertTrue(currentScreen() instanceof Home);
        // The day button names the other day, so on today's menu it offers tomorrow.
        assertEquals("Μενού αύριο", text(currentScreen().getView(), R.id.home_change_menu_day));
        assertEquals(View.VISIBLE, row("Γαλακτομπούρεκο").findViewById(R.id.dish_soldout_overlay).getVisibility());

        // A guest tapping + is sent to the intro, yet the activity keeps the order for after
        // login.
        click(row("Μουσακάς"), R.id.dish_portions_add);
        assertTrue(currentScreen() instanceof Intro);
        assertNotNull("the basket is kept for after login", activity.getOrder());

        // Skipping to tomorrow shows tomorrow's menu, where today's sales no longer mark the dish
        // sold out.
        click(R.id.intro_skip_tomorrow);
        assertTrue(currentScreen() instanceof Home);
        assertEquals("Μενού σήμερα", text(currentScreen().getView(), R.id.home_change_menu_day));
        assertEquals(View.INVISIBLE, row("Γαλακτομπούρεκο").findViewById(R.id.dish_soldout_overlay).getVisibility());
    }

    @Test
    public void theMenuShowsEachDishWithItsDetailsAndSwitchesDay() {
        signedInUser();
        // Flagging a dish temporarily unavailable on the server puts an overlay on its row.
        dish("lentils").temporarilyUnavailable = true;
        launch();
        assertEquals("Ερμού 12, Αθήνα", title());
        assertEquals("Ωράριο Δευτέρα έως Σάββατο 00:00 - 23:59\nΕλάχιστη Παραγγελία 5€ • Χρόνος παράδοσης 30'",
                text(currentScreen().getView(), R.id.kitchen_message));

        View moussaka = row("Μουσακάς");
        // The moussaka row carries the mains heading, the chicken row shows none and the dessert
        // row carries its own, so only some rows show a heading.
        assertEquals("Κυρίως πιάτα", text(moussaka, R.id.dish_heading_text));
        assertEquals("7.90€", text(moussaka, R.id.dish_price));
        assertEquals(View.VISIBLE, moussaka.findViewById(R.id.dish_label).getVisibility());
        assertEquals(View.GONE, row("Κοτόπουλο με κριθαράκι").findViewById(R.id.dish_heading).getVisibility());
        assertEquals("Γλυκά και σνακ", text(row("Γαλακτομπούρεκο"), R.id.dish_heading_text));

        View lentils = row("Φακές με λαχανικά");
        assertEquals(View.VISIBLE, lentils.findViewById(R.id.dish_unavailable_overlay).getVisibility());
        assertEquals(View.VISIBLE, lentils.findViewById(R.id.dish_gif).getVisibility());
        // Tapping info opens the description with calories and tags and hides the unavailable
        // overlay while it is open; a second tap closes it.
        click(lentils, R.id.dish_info);
        assertEquals(View.VISIBLE, lentils.findViewById(R.id.dish_descriptionContainer).getVisibility());
        assertEquals("420 θερμίδες", text(lentils, R.id.dish_calories));
        assertEquals("Vegan", text(lentils, R.id.dish_tags));
        assertEquals(View.INVISIBLE, lentils.findViewById(R.id.dish_unavailable_overlay).getVisibility());
        click(lentils, R.id.dish_info);
        assertEquals(View.INVISIBLE, lentils.findViewById(R.id.dish_descriptionContainer).getVisibility());

        // Changing the server flag reaches the row only through a refresh, after which the overlay
        // is gone.
        dish("lentils").temporarilyUnavailable = false;
        pullToRefresh();
        assertEquals(View.INVISIBLE, row("Φακές με λαχανικά").findViewById(R.id.dish_unavailable_overlay).getVisibility());

        // On tomorrow's menu the + tap adds nothing, so no basket appears.
        click(R.id.home_change_menu_day);
        assertEquals("Μενού σήμερα", text(currentScreen().getView(), R.id.home_change_menu_day));
        click(row("Μουσακάς"), R.id.dish_portions_add);
        assertEquals("tomorrow's menu is only to look at", View.GONE, view(R.id.home_basket).getVisibility());
    }

    @Test
    public void aFailedLoadOffersReloadAndAnEmptyMenuShowsTheClosedMessage() {
        // Port 1 on the loopback address accepts no connection, so the first load fails and the
        // reload option shows.
        Data.getApi().setDomain("http://127.0.0.1:1");
        launch();
        click(R.id.intro_skip);
        assertEquals(View.VISIBLE, view(R.id.home_reloadContainer).getVisibility());

        Data.getApi().setDomain(server.url());
        // Today is marked closed before reloading against the server's own URL, so the load
        // succeeds with no dishes and shows the closed message.
        server.closedDays.add(LocalDate.now().getDayOfWeek());
        click(R.id.home_reload);
        assertEquals(View.GONE, view(R.id.home_reloadContainer).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.home_noDishesContainer).getVisibility());
        assertEquals("Η κουζίνα είναι κλειστή σήμερα.\nΣας περιμένουμε αύριο!", text(activity.getWindow().getDecorView(), R.id.home_noDishesText));
        assertEquals(0, ((ListView) view(R.id.list)).getCount());
    }

    @Test
    public void aNewerAppVersionShowsTheUpdateBannerThatOpensTheStore() {
        // A newer latest version shows the banner but still loads the menu.
        server.latestVersion = "1.1";
        launch();
        click(R.id.intro_skip);
        TextView banner = view(R.id.notification);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Υπάρχει νέα έκδοση της εφαρμογής.", banner.getText().toString());
        assertTrue(((ListView) view(R.id.list)).getCount() > 0);

        // Tapping the banner starts a store intent for the app's own package.
        banner.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
    }

    @Test
    public void anUnsupportedAppVersionGetsTheUpdateDialogInsteadOfTheMenu() {
        // A minimum version of 2.0 blocks the menu: the dialog shows, the list stays empty and no
        // dish envelope is held.
        server.minVersion = "2.0";
        launch();
        click(R.id.intro_skip);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Υπάρχει νέα έκδοση της εφαρμογής. Ενημέρωσέ την για να συνεχίσεις.", shadowOf(dialog).getMessage().toString());
        assertEquals(0, ((ListView) view(R.id.list)).getCount());
        assertNull(activity.getDishEnvelope());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theBasketTotalFollowsTheServerPricesAndStopsAtTheStock() {
        signedInUser();
        // The server price of 8.4 sets the total, and with 18 already sold only two more portions
        // are allowed, so the third tap does nothing: 2 x 8.40 = 16.80.
        dish("moussaka").cost = 8.4;
        server.sold.put("moussaka-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), 18);
        launch();
        View moussaka = row("Μουσακάς");
        click(moussaka, R.id.dish_portions_add);
        click(moussaka, R.id.dish_portions_add);
        click(moussaka, R.id.dish_portions_add);
        assertEquals("Σύνολο 16.80€", text(view(R.id.home_basket), R.id.home_basket_total));
        assertEquals("2\nμερίδες", text(moussaka, R.id.dish_portions));

        // Adding a lemonade at 2 makes 18.80, and removing one moussaka leaves 8.40 + 2 = 10.40.
        click(row("Λεμονάδα"), R.id.dish_portions_add);
        assertEquals("Σύνολο 18.80€", text(view(R.id.home_basket), R.id.home_basket_total));
        click(row("Μουσακάς"), R.id.dish_portions_remove);
        assertEquals("Σύνολο 10.40€", text(view(R.id.home_basket), R.id.home_basket_total));
    }

    @Test
    public void theMainsShowTheirTierPricesAfterACategoryListedBeforeThem() {
        server.preorder = true;
        // Moving the last server dish to the front lists its category before the mains, and with
        // preorder on the lentils row must still show its tier prices.
        server.dishes.add(0, server.dishes.remove(server.dishes.size() - 1));
        signedInUser();
        launch();
        assertEquals(View.VISIBLE, row("Φακές με λαχανικά").findViewById(R.id.dish_preorderprice_container).getVisibility());
    }

    @Test
    public void aUserWithoutAnAddressIsSentToAddOne() {
        userWithoutAddress();
        launch();
        // With no address the title falls back to the central Athens label, and trying to order
        // opens the map.
        assertEquals("Κέντρο Αθήνας", title());
        click(row("Μουσακάς"), R.id.dish_portions_add);
        assertTrue(currentScreen() instanceof MapInput);
    }

    @Test
    public void anAddressOutOfRangeShowsTheBannerAndNothingCanBeOrdered() {
        // This seeded address is outside the service area, so the banner shows and + creates no
        // basket.
        signedInUser("Ακτή Μιαούλη", "10");
        launch();
        TextView banner = view(R.id.notification);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Η διεύθυνσή σου είναι εκτός περιοχής εξυπηρέτησης.", banner.getText().toString());

        click(row("Μουσακάς"), R.id.dish_portions_add);
        assertEquals(View.GONE, view(R.id.home_basket).getVisibility());
    }

    @Test
    public void aUserHoldingAnOfferSeesItsMessageOnHome() {
        User user = signedInUser();
        // An offer held by the user is announced on Home without any code being entered.
        server.giveOffer(user, "FIRST15");
        launch();
        TextView offer = view(R.id.home_offer_message);
        assertEquals(View.VISIBLE, offer.getVisibility());
        assertEquals("Προσφορά: 15% στην πρώτη σου παραγγελία", offer.getText().toString());
    }

    private User userWithoutAddress() {
        // A newly added server user with no address, passed through storedLogin.
        return storedLogin(server.addUser("nikos@example.com", "Νίκος Γεωργίου", "secret2"));
    }

    private Dish dish(String id) {
        // Linear search of the server's dishes by id; an unknown id fails the test.
        for (Dish d : server.dishes) if (d.id.equals(id)) return d;
        throw new AssertionError("no dish " + id);
    }

    private String title() {
        // Reads the title from the whole window rather than from the current screen's view.
        return text(activity.getWindow().getDecorView(), R.id.custom_action_bar_home_address_text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(View root, int id) {
        // Looks the id up under the given root, so the button comes from that row and no other.
        root.findViewById(id).performClick();
        settle();
    }

    /** Scrolls the menu to the dish's row and returns it. */
    private View row(String name) {
        ListView list = view(R.id.list);
        // The list holds child views only for visible rows, so after scrolling the child index is
        // the position minus the first visible one: position 7 with 5 first visible gives child 2.
        for (int i = 0; i < list.getCount(); i++) {
            if (((ZaltadorDish) list.getItemAtPosition(i)).getName().equals(name)) {
                list.setSelection(i);
                settle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no dish " + name + " on the menu");
    }

    /** The pull gesture ends by calling the listener the screen registered; the spinner animation never ends here. */
    private void pullToRefresh() {
        try {
            // The listener is a non-public field read by reflection; if the field cannot be read,
            // the reflective error fails the test as an AssertionError.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(view(R.id.swiperefresh))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }
}
