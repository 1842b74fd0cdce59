/*
 * These tests run from checkout to a placed order on top of CheckoutSteps. They cover a plain
 * order, an order sent after a background and foreground cycle, stock and closed-day errors, a
 * card approved or declined on the bank web form, payment with loyalty points, and following the
 * order's status. Each test reaches checkout through reachCheckout or reachCheckoutWithCard, taps
 * the checkout button, and then checks both the server's order list and the screen shown. The
 * status is read from the stepper by the recursive currentStep, which looks for the step drawn in
 * the current-step colour.
 */
package gr.zaltador.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Card;
import backend.Dish;
import backend.Order;
import fragments.Checkout;
import fragments.CurrentOrder;
import fragments.Home;
import fragments.Order3DSFragment;
import orderui.OrderStatusTextView;

public class OrderTest extends CheckoutSteps {

    @Test
    public void sendingTheOrderPlacesItOnTheServerAndShowsTheCurrentOrder() {
        reachCheckout();
        click(R.id.checkout_button);

        assertTrue(currentScreen() instanceof CurrentOrder);
        assertEquals(1, server.orders.size());
        Order order = server.orders.get(0);
        assertEquals("moussaka", order.items.get(0).dish.id);
        assertEquals(1, order.items.get(0).portions);
        assertEquals(address.id, order.deliveryAddress.get("id"));
        assertEquals("CASH", order.paymentMethod);
        assertEquals("6912345678", order.tel);
        assertEquals(7.9, order.amountPayable, 0.001);
        String screen = String.join("\n", texts(currentScreen().getView()));
        assertTrue(screen, screen.contains("Μουσακάς") && screen.contains("Ερμού 12"));
    }

    @Test
    public void anOrderSentAfterTheAppWasInTheBackgroundIsPlaced() {
        reachCheckout();
        // Driving the activity through the full lifecycle from pause back to resume checks that
        // checkout survives the app going to the background. settle lets the resume work finish
        // before the tap.
        controller.pause().stop().restart().start().resume();
        settle();
        click(R.id.checkout_button);

        assertTrue(currentScreen() instanceof CurrentOrder);
        assertEquals(1, server.orders.size());
    }

    @Test
    public void noPortionsLeftOrTooLateShowTheirMessageAndGoBackHome() {
        reachCheckout();
        // With zero stock on every dish the server refuses the order, and the app shows the
        // no-portions toast and goes back Home.
        for (Dish d : server.dishes) d.stock = 0;
        click(R.id.checkout_button);
        assertEquals(activity.getString(R.string.checkout_noPortionsError), ShadowToast.getTextOfLatestToast());
        assertTrue(currentScreen() instanceof Home);

        // Stock is restored and Home reloaded before checkout is reached again, so the second
        // refusal can only come from today being a closed day.
        for (Dish d : server.dishes) d.stock = 20;
        click(R.id.home_reload);
        basketToCheckout();
        // The weekday comes from the server's clock, so it matches the day the server checks.
        server.closedDays.add(LocalDate.now(server.clock).getDayOfWeek());
        click(R.id.checkout_button);
        assertEquals(activity.getString(R.string.checkout_tooLateError), ShadowToast.getTextOfLatestToast());
        assertTrue(currentScreen() instanceof Home);
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void aCardPaymentApprovedOnTheBankPageIsPlacedWithTheThreeDSecureResult() throws Exception {
        // With threeDs set, checkout leads to the 3-D Secure fragment instead of placing the order
        // at once.
        server.threeDs = true;
        reachCheckoutWithCard(0);
        click(R.id.checkout_button);
        assertTrue(currentScreen() instanceof Order3DSFragment);

        // Approving on the bank form places the order with the card token as payment and a stored
        // 3DS response carrying MdStatus 1.
        submitWebForm("answer", "approve");

        assertTrue(currentScreen() instanceof CurrentOrder);
        assertEquals("card-1", server.orders.get(0).paymentMethod);
        assertTrue(server.orders.get(0).response3ds, server.orders.get(0).response3ds.contains("\"MdStatus\":\"1\""));
    }

    @Test
    public void aCardPaymentDeclinedOnTheBankPageShowsTheErrorAndPlacesNoOrder() throws Exception {
        server.threeDs = true;
        reachCheckoutWithCard(0);
        click(R.id.checkout_button);

        submitWebForm("answer", "decline");

        // A decline shows the card error toast, returns to checkout, and leaves the server with no
        // order.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.payments_addcard_error)));
        assertTrue(currentScreen() instanceof Checkout);
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void loyaltyPointsOnTheDefaultCardCanPayForTheOrder() {
        Card card = reachCheckoutWithCard(200);
        assertEquals(View.VISIBLE, view(R.id.checkout_yellows_layout).getVisibility());
        // 200 yellows shown as worth 10.00€ means 20 yellows per euro.
        assertEquals("Έχεις 200 yellows, αξίας 10.00€", ((TextView) view(R.id.checkout_yellows_text)).getText().toString());
        ((CheckBox) view(R.id.checkout_yellows_check)).setChecked(true);

        click(R.id.checkout_button);

        Order order = server.orders.get(0);
        // At 20 per euro, 158 yellows cover 7.90€, so nothing is left to pay and 200 − 158 = 42
        // remain on the card.
        assertEquals(158, order.yellowsPoints);
        assertEquals(0, order.amountPayable, 0.001);
        assertEquals(42, card.yellows);
    }

    @Test
    public void theCurrentOrderFollowsTheServerOnPullToRefreshAndFromTheDrawer() {
        reachCheckout();
        click(R.id.checkout_button);
        // Right after the order is placed, the stepper marks status_2 as current.
        assertEquals(activity.getString(R.string.status_2), currentStep());

        String id = server.orders.get(0).id;
        // The server's order is advanced by 10 and onRefresh is called as a pull-to-refresh would;
        // settle lets the reload finish before the stepper shows status_3.
        server.advanceOrder(id, 10);
        ((CurrentOrder) currentScreen()).onRefresh();
        settle();
        assertEquals(activity.getString(R.string.status_3), currentStep());

        click(R.id.custom_action_bar_left);
        click(R.id.menu_home);
        assertTrue(currentScreen() instanceof Home);
        // The order advances while Home is shown, and the screen opened from the drawer must show
        // status_4, so that screen reads the server again.
        server.advanceOrder(id, 30);
        click(R.id.custom_action_bar_left);
        assertEquals(View.VISIBLE, view(R.id.menu_order).getVisibility());
        click(R.id.menu_order);
        assertTrue(currentScreen() instanceof CurrentOrder);
        assertEquals(activity.getString(R.string.status_4), currentStep());

        // After a further advance by 120, the drawer hides its order item.
        server.advanceOrder(id, 120);
        click(R.id.custom_action_bar_left);
        assertEquals(View.GONE, view(R.id.menu_order).getVisibility());
    }

    private Card reachCheckoutWithCard(int yellows) {
        // The user has a phone and floor, and the card with the given yellows is saved before
        // launch, so checkout offers it.
        signedInUserWithPhoneAndFloor();
        Card card = savedCard(yellows);
        launch();
        basketToCheckout();
        return card;
    }

    /** The step of the status stepper that is shown as the current one. */
    private String currentStep() {
        return currentStep(currentScreen().getView().findViewById(R.id.currentorder_status));
    }

    private static String currentStep(View v) {
        // The step counted as current is an OrderStatusTextView whose text colour is #3d3d3d.
        if (v instanceof OrderStatusTextView && ((TextView) v).getCurrentTextColor() == Color.parseColor("#3d3d3d")) {
            return ((TextView) v).getText().toString();
        }
        // Depth-first over the children: the loop condition also ends at views that are not
        // groups, the first match in tree order wins, and null means none matched.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String s = currentStep(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }
}
