package gr.zaltador.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Address;
import backend.Card;
import backend.User;
import fragments.Checkout;

/** Steps the payment and order tests share: from a signed-in start to Checkout, a saved card, and the browser's part in a WebView. */
public abstract class CheckoutSteps extends AppTestBase {

    protected User user;
    protected Address address;

    /** A signed-in user with a phone and a floor on the address starts the app, adds a dish and taps the basket. */
    protected void reachCheckout() {
        signedInUserWithPhoneAndFloor();
        launch();
        basketToCheckout();
    }

    protected void signedInUserWithPhoneAndFloor() {
        user = signedInUser();
        user.tel = "6912345678";
        address = server.addresses.get(user.defaultAddressId);
        address.flat = "2";
    }

    protected void basketToCheckout() {
        currentScreen().getView().findViewById(R.id.dish_portions_add).performClick();
        settle();
        click(R.id.home_basket);
        assertTrue(String.valueOf(currentScreen()), currentScreen() instanceof Checkout);
    }

    /** A saved Visa card on the server, the user's default payment. */
    protected Card savedCard(int yellows) {
        Card card = new Card("card-1", user.id);
        card.bin = "411111";
        card.last4 = "1111";
        card.digits = 16;
        card.type = 1;
        card.expirationMonth = "12";
        card.expirationYear = "2030";
        card.yellows = yellows;
        server.cards.put(card.token, card);
        user.defaultPaymentMethod = card.token;
        return card;
    }

    protected void tapPaymentMethod() {
        ((View) view(R.id.choose_payment_method_text).getParent()).performClick();
        settle();
    }

    /** Taps the row of the shown list whose texts hold the given text. */
    protected void tapRow(int listId, String text) {
        ListView list = view(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * The browser's part for the page the WebView was asked to load: it loads it, posts its form with the
     * fields given (name, value, ...) and hands the address the answer redirects to on to the app's client.
     */
    protected void submitWebForm(String... fields) throws IOException {
        WebView webView = view(R.id.add_card_iframe);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = shadowOf(webView).getLastLoadedUrl();
        client.onPageStarted(webView, url, null);
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        String page;
        try (InputStream in = get.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        client.onPageFinished(webView, url);
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find());
        StringBuilder body = new StringBuilder();
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) body.append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8")).append('&');
        for (int i = 0; i < fields.length; i += 2) {
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(url), action.group(1)).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(post.getResponseCode() == 302);
        client.onPageStarted(webView, post.getHeaderField("Location"), null);
        settle();
    }
}
