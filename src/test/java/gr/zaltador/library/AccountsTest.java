/*
 * These tests cover the account flows: e-mail signup, e-mail and Facebook login, password reset
 * and logout. Each test drives MainActivity's screens through view clicks, and each click also
 * runs the main looper until the app's HTTP calls have answered. It then checks the backend
 * server's records (users, access and refresh tokens, outbox) and the session held in Data.
 * Facebook accounts are given as facebook.stub.* system properties. The Facebook screen's answer
 * is played back by returning RESULT_OK to the activity the login button started.
 */
package gr.zaltador.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.User;
import fragments.Home;
import fragments.Intro;
import fragments.Login;
import fragments.MapInput;
import fragments.Signup;
import global.Data;

/** Sign up, log in (e-mail or Facebook), reset the password and log out (J5, J9–J13). */
public class AccountsTest extends AppTestBase {

    /**
     * System properties last for the whole JVM, so an account set by one Facebook test would
     * otherwise still be there for every later test in the run.
     */
    @After
    public void clearFacebookAccount() {
        System.clearProperty("facebook.stub.id");
        System.clearProperty("facebook.stub.name");
        System.clearProperty("facebook.stub.email");
    }

    @Test
    public void signingUpWithEmailMakesTheUserAndAsksForTheFirstAddress() {
        launch();
        click(R.id.intro_gotoemail);
        fillSignup("Νίκος Ιωάννου", "nikos@example.com", "secret1");
        ((CheckBox) view(R.id.signup_menupref)).setChecked(true);
        click(R.id.signup_email_freq_combo);
        // The frequency picker opens as a dialog outside the activity's view tree, so its list is
        // looked up through the latest dialog rather than view().
        ListView frequencies = ShadowDialog.getLatestDialog().findViewById(R.id.signup_freqpicker_list);
        // Picks position 1 (id 1) without a row view; the assertion below expects that row to be
        // "daily".
        frequencies.performItemClick(null, 1, 1);
        ((CheckBox) view(R.id.signup_newspref)).setChecked(true);
        ((CheckBox) view(R.id.signup_terms_check)).setChecked(true);
        // The action bar's right-hand text is the form's submit control, here and in every signup
        // below.
        click(R.id.custom_action_bar_right_text);

        User user = server.userByEmail("nikos@example.com");
        assertEquals("Νίκος Ιωάννου", user.name);
        // Only the menu and news boxes were ticked, so offers must stay false.
        assertTrue(user.receiveMenuEmail && user.receiveNewsEmail && !user.receiveOffersEmail);
        assertEquals("daily", user.receiveMenuEmailFrequency);
        // server.tokens maps an access token to a user id, so this proves the token the app stored
        // was issued for the new user.
        assertEquals(user.id, server.tokens.get(Data.getAccessToken()));
        assertTrue(server.refreshTokens.containsKey(Data.getRefreshToken()));
        assertEquals("nikos@example.com", Data.getUser().getEmail());
        // A fresh account has no address yet, so the app goes on to the address screen instead of
        // Home.
        assertTrue(currentScreen() instanceof MapInput);
    }

    @Test
    public void signupRefusesWhatTheFormAndTheServerCheck() {
        // The seeded user makes the final attempt collide on e-mail and is the one user allowed to
        // exist throughout.
        server.addUser("maria@example.com", "Μαρία Παπαδάκη", "secret1");
        launch();
        click(R.id.intro_gotoemail);
        // Each attempt below breaks one rule with the other fields valid, so the toast shows which
        // check fired: empty e-mail, a two-letter name, an e-mail with no dot after @, a
        // four-character password, then a valid form with the terms unticked.
        fillSignup("Νίκος", "", "secret1");
        assertSignupRefused(R.string.input_required_error);
        fillSignup("Νι", "nikos@example.com", "secret1");
        assertSignupRefused(R.string.signup_smallName);
        fillSignup("Νίκος", "nikos@example", "secret1");
        assertSignupRefused(R.string.signup_mailError);
        fillSignup("Νίκος", "nikos@example.com", "1234");
        assertSignupRefused(R.string.signup_smallPassword);
        fillSignup("Νίκος", "nikos@example.com", "secret1");
        assertSignupRefused(R.string.signup_accept_terms);

        fillSignup("Νίκος", "maria@example.com", "secret1");
        ((CheckBox) view(R.id.signup_terms_check)).setChecked(true);
        click(R.id.custom_action_bar_right_text);
        // This message is compared as a literal, not a resource string, unlike the form's own
        // checks.
        assertEquals("The e-mail is already used.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.users.size());
        // A refused signup must leave no session behind.
        assertNull(Data.getAccessToken());
        assertTrue(currentScreen() instanceof Signup);
    }

    @Test
    public void loggingInWithEmailOpensHome() {
        User user = server.addUser("maria@example.com", "Μαρία Παπαδάκη", "secret1");
        // With an address already on the server, login lands on Home, not on the address screen.
        server.addAddress(user, "Ερμού", "12");
        launch();
        click(R.id.intro_login);
        assertTrue(currentScreen() instanceof Login);
        logIn("maria@example.com", "secret1");

        assertTrue(currentScreen() instanceof Home);
        assertEquals(user.id, server.tokens.get(Data.getAccessToken()));
        assertEquals("Μαρία Παπαδάκη", Data.getUser().getName());
        assertEquals(View.VISIBLE, view(R.id.menu_logout).getVisibility());
    }

    @Test
    public void loginRefusesEmptyFieldsBadEmailsAndWrongPasswords() {
        server.addUser("maria@example.com", "Μαρία Παπαδάκη", "secret1");
        launch();
        click(R.id.intro_login);
        // Empty password, then an e-mail missing @, then a known e-mail with the wrong password;
        // each must give its own toast and no token.
        logIn("maria@example.com", "");
        assertEquals(activity.getString(R.string.input_required_error), ShadowToast.getTextOfLatestToast());
        logIn("maria.example.com", "secret1");
        assertEquals(activity.getString(R.string.signup_mailError), ShadowToast.getTextOfLatestToast());
        logIn("maria@example.com", "secret2");
        assertEquals(activity.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        assertNull(Data.getAccessToken());
        assertTrue(currentScreen() instanceof Login);
    }

    @Test
    public void aForgottenPasswordIsMailedOnceInAWhileToKnownEmailsOnly() {
        server.addUser("maria@example.com", "Μαρία Παπαδάκη", "secret1");
        launch();
        click(R.id.intro_login);
        ((EditText) view(R.id.login_email)).setText("maria@example.com");
        click(R.id.login_forgotPassword);
        // The resource text holds a $1 placeholder that the app fills with the e-mail.
        assertEquals(activity.getString(R.string.login_forgotPassword_success).replace("$1", "maria@example.com"),
                ShadowToast.getTextOfLatestToast());
        // Outbox entries read "recipient: text", and the first one must be the temporary password
        // mail.
        assertTrue(server.outbox.get(0).startsWith("maria@example.com: Your temporary password: "));

        // A second request straight after the first is refused as too soon, and no second mail is
        // queued.
        click(R.id.login_forgotPassword);
        assertEquals(activity.getString(R.string.login_forgotPassword_tooSoon), ShadowToast.getTextOfLatestToast());
        assertTrue(currentScreen() instanceof Login);
        assertEquals(1, server.outbox.size());

        ((EditText) view(R.id.login_email)).setText("nobody@example.com");
        // An e-mail with no account gets its own message.
        click(R.id.login_forgotPassword);
        assertEquals(activity.getString(R.string.login_forgotPassword_noEmail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFacebookAccountSignsUpWithItsIdAndThenLogsIn() {
        facebookAccount("100000000000042", "Ελένη Φωτίου", "eleni@example.com");
        launch();
        // No server user has this Facebook id yet, so login falls through to Signup with the name
        // and e-mail filled in.
        logInWithFacebook();
        assertTrue(currentScreen() instanceof Signup);
        assertEquals("Ελένη Φωτίου", ((EditText) view(R.id.signup_name)).getText().toString());
        assertEquals("eleni@example.com", ((EditText) view(R.id.signup_email)).getText().toString());
        ((EditText) view(R.id.signup_password)).setText("secret1");
        ((CheckBox) view(R.id.signup_terms_check)).setChecked(true);
        click(R.id.custom_action_bar_right_text);
        User user = server.userByEmail("eleni@example.com");
        // The new account keeps the Facebook id, which is what lets the second Facebook login
        // below find it.
        assertEquals("100000000000042", user.fbId);
        assertTrue(currentScreen() instanceof MapInput);

        // Adding an address makes the next login land on Home.
        server.addAddress(user, "Ερμού", "12");
        click(R.id.menu_logout);
        logInWithFacebook();
        assertTrue(currentScreen() instanceof Home);
        assertEquals(user.id, server.tokens.get(Data.getAccessToken()));
        assertEquals("eleni@example.com", Data.getUser().getEmail());
    }

    @Test
    public void loggingOutFromTheDrawerForgetsTheUserAndShowsTheIntro() {
        signedInUser();
        launch();
        click(R.id.menu_logout);
        assertLoggedOut();
    }

    @Test
    public void aSessionTheServerNoLongerKnowsIsLoggedOutAtStart() {
        signedInUser();
        // The app still holds its tokens, but the server no longer knows them, so start-up must
        // drop the session.
        server.tokens.clear();
        launch();
        assertLoggedOut();
    }

    /**
     * All three session fields must be cleared and the intro shown.
     */
    private void assertLoggedOut() {
        assertNull(Data.getUser());
        assertNull(Data.getAccessToken());
        assertNull(Data.getRefreshToken());
        assertTrue(currentScreen() instanceof Intro);
    }

    private void fillSignup(String name, String email, String password) {
        ((EditText) view(R.id.signup_name)).setText(name);
        ((EditText) view(R.id.signup_email)).setText(email);
        ((EditText) view(R.id.signup_password)).setText(password);
    }

    /**
     * Submits whatever the form holds and expects the given resource message; the one seeded user
     * may exist, no new one.
     */
    private void assertSignupRefused(int message) {
        click(R.id.custom_action_bar_right_text);
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        assertTrue(server.users.size() <= 1);
    }

    private void logIn(String email, String password) {
        ((EditText) view(R.id.login_email)).setText(email);
        ((EditText) view(R.id.login_password)).setText(password);
        click(R.id.login_continue);
    }

    /**
     * Set before launch so the Facebook login sees this account.
     */
    private static void facebookAccount(String id, String name, String email) {
        System.setProperty("facebook.stub.id", id);
        System.setProperty("facebook.stub.name", name);
        System.setProperty("facebook.stub.email", email);
    }

    /** Taps the Facebook button and plays the system's part: the Facebook screen answers OK. */
    private void logInWithFacebook() {
        click(R.id.intro_fbLogin);
        // The button starts an activity for result; its intent is taken and answered OK with no
        // data.
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
        // receiveResult doesn't go through click(), so the looper and HTTP calls are settled here.
        settle();
    }
}
