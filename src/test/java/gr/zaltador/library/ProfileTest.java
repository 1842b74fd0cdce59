/*
 * These tests cover the profile and account screens: server changes shown after launch, saving
 * edits, validation messages, logout when nothing was edited, password change and its checks,
 * account deletion, and the terms and policy links. The action bar's right text acts as save on
 * the profile, and it logs out when no field was edited. Helpers type into fields and tap
 * clickable spans inside text. They also fetch paths from the test server over HTTP to check a
 * served page or whether a password gets a token.
 */
package gr.zaltador.library;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import backend.User;
import fragments.EditProfile;
import fragments.Home;
import fragments.Intro;
import fragments.LoginSignup;
import fragments.PasswordChange;
import fragments.ShowUrlFragment;
import global.Data;

/** Keep the profile fresh, edit it, change the password, delete the account, read the terms (J4, J8, J13–J16). */
public class ProfileTest extends AppTestBase {

    @Test
    public void aProfileChangedOnTheServerShowsAfterTheAppStarts() {
        // The user is changed on the server before launch, so the profile must show the server's
        // values read at start.
        User user = signedInUser();
        user.name = "Μαρία Νικολάου";
        user.tel = "6912345678";
        launch();
        openProfile();
        assertEquals("Μαρία Νικολάου", text(R.id.editprofile_name));
        assertEquals("6912345678", text(R.id.editprofile_phone));
    }

    @Test
    public void editingTheProfileSavesItOnTheServer() {
        User user = signedInUser();
        launch();
        openProfile();
        type(R.id.editprofile_name, "Μαρία Νικολάου");
        type(R.id.editprofile_email, "maria.n@example.com");
        type(R.id.editprofile_phone, "6912345678");
        ((CheckBox) view(R.id.editprofile_offerspref)).setChecked(true);
        click(R.id.custom_action_bar_right_text);

        assertEquals("Μαρία Νικολάου", user.name);
        assertEquals("maria.n@example.com", user.email);
        assertEquals("6912345678", user.tel);
        assertTrue(user.receiveOffersEmail && !user.receiveNewsEmail);
        // The save updates Data's user too, not only the server's record.
        assertEquals("maria.n@example.com", Data.getUser().getEmail());
        assertTrue(currentScreen() instanceof Home);
    }

    @Test
    public void theProfileRefusesEmptyFieldsShortNamesBadEmailsAndPhones() {
        User user = signedInUser();
        launch();
        openProfile();
        // Each case is fixed before the next is tried: an empty phone, a two-letter name, then an
        // email with no top-level domain.
        type(R.id.editprofile_phone, "");
        assertSaveRefused(R.string.input_required_error);
        type(R.id.editprofile_phone, "6912345678");
        type(R.id.editprofile_name, "Μα");
        assertSaveRefused(R.string.signup_smallName);
        type(R.id.editprofile_name, "Μαρία");
        type(R.id.editprofile_email, "maria@example");
        assertSaveRefused(R.string.signup_mailError);
        type(R.id.editprofile_email, "maria@example.com");
        // This phone passes the earlier checks but is refused in a dialog rather than a toast. The
        // server user keeps the original name and a null tel, so nothing was saved.
        type(R.id.editprofile_phone, "2101234567");
        click(R.id.custom_action_bar_right_text);
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.signup_phoneError), alert.getText().toString());
        assertEquals("Μαρία Παπαδάκη", user.name);
        assertNull(user.tel);
    }

    @Test
    public void theProfilesRightButtonLogsOutWhenNothingWasEdited() {
        signedInUser();
        launch();
        openProfile();
        // With no field edited, the right button logs out, clearing Data's user and access token
        // and showing the intro.
        click(R.id.custom_action_bar_right_text);
        assertNull(Data.getUser());
        assertNull(Data.getAccessToken());
        assertTrue(currentScreen() instanceof Intro);
    }

    @Test
    public void changingThePasswordLetsTheNewOneLogIn() throws IOException {
        signedInUser();
        launch();
        openProfile();
        click(R.id.editprofile_changePassword);
        changePassword("secret1", "secret2", "secret2");
        assertTrue(currentScreen() instanceof EditProfile);
        // logsIn asks the token endpoint directly, so this proves the server holds the new
        // password and refuses the old one.
        assertTrue(logsIn("secret2"));
        assertFalse(logsIn("secret1"));
    }

    @Test
    public void aPasswordChangeNeedsMatchingNewPasswordsAndTheRightCurrentOne() throws IOException {
        signedInUser();
        launch();
        openProfile();
        click(R.id.editprofile_changePassword);
        changePassword("secret1", "secret2", "secret3");
        // Mismatched new passwords get the app's own message. A wrong current password shows the
        // server's text, stays on the screen, and leaves the old password working.
        assertEquals(activity.getString(R.string.passwordChange_notmatching), ShadowToast.getTextOfLatestToast());
        changePassword("secret9", "secret2", "secret2");
        assertEquals("The current password is wrong.", ShadowToast.getTextOfLatestToast());
        assertTrue(currentScreen() instanceof PasswordChange);
        assertTrue(logsIn("secret1"));
    }

    @Test
    public void deletingTheAccountAnonymizesTheUserAfterTheConfirmation() {
        User user = signedInUser();
        launch();
        openProfile();
        click(R.id.editprofile_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The deletion runs only after the dialog's positive button; settle lets the request and
        // the return to the intro finish.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(user.anonymized);
        assertNull(user.email);
        // the app keeps its session; the server's 401 on the next call ends it
        assertNull(Data.getUser());
        assertTrue(currentScreen() instanceof Intro);
    }

    @Test
    public void theTermsAndThePolicyOpenFromIntroLoginSignupSignupAndTheProfile() throws IOException {
        signedInUser();
        launch();
        openProfile();
        // The policy link inside the profile text opens in the app's web view screen. Back returns
        // to the profile, and the right button then logs out to the intro.
        tapLink(R.id.editprofile_terms_text, "Πολιτική Προστασίας Προσωπικών Δεδομένων");
        assertPageShown(R.string.policy_url, "Privacy policy");
        activity.onBackPressed();
        settle();
        click(R.id.custom_action_bar_right_text);

        // The terms links on the intro and on the login/sign-up screen open an external browser,
        // while the sign-up form's link opens inside the app.
        click(R.id.intro_termsOfUseLink);
        assertBrowserOpened();
        activity.checkoutViaLoginSignup();
        settle();
        assertTrue(currentScreen() instanceof LoginSignup);
        click(R.id.loginsignup_termsOfUseLink);
        assertBrowserOpened();
        click(R.id.loginsignup_gotoemail);
        tapLink(R.id.signup_terms_text, "Όρους Χρήσης");
        assertPageShown(R.string.termsofuse_url, "Terms of use");
    }

    private void openProfile() {
        click(R.id.menu_profile);
        assertTrue(currentScreen() instanceof EditProfile);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void assertSaveRefused(int message) {
        click(R.id.custom_action_bar_right_text);
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
        assertTrue(currentScreen() instanceof EditProfile);
    }

    private void changePassword(String current, String first, String second) {
        type(R.id.passwordChange_current, current);
        type(R.id.passwordChange_new, first);
        type(R.id.passwordChange_repeat, second);
        click(R.id.passwordChange_button);
    }

    /** Whether the server grants a token for maria@example.com with this password. */
    private boolean logsIn(String password) throws IOException {
        // A 200 status means a token was granted; any other status counts as refused.
        return fetch("/api/oauth/v2/token", "grant_type=password&username=maria%40example.com&password=" + password)
                .startsWith("200 ");
    }

    private void tapLink(int textView, String phrase) {
        TextView view = view(textView);
        Spanned text = (Spanned) view.getText();
        // The first ClickableSpan covering the phrase's first character is clicked, as a tap on
        // that word would be.
        int at = text.toString().indexOf(phrase);
        text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(view);
        settle();
    }

    private void assertPageShown(int url, String title) throws IOException {
        assertTrue(currentScreen() instanceof ShowUrlFragment);
        WebView web = view(R.id.showurl_webview);
        String shown = shadowOf(web).getLastLoadedUrl();
        // The loaded URL must equal the string resource exactly. Only its path is then fetched,
        // against the test server.
        assertEquals(activity.getString(url), shown);
        String page = fetch(new URL(shown).getPath(), null);
        assertTrue(page, page.startsWith("200 ") && page.contains(title));
    }

    private void assertBrowserOpened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.termsofuse_url), intent.getDataString());
    }

    /** The status and body of a request to the backend stand-in; a form makes it a POST. */
    private String fetch(String path, String form) throws IOException {
        // One helper serves both methods: with setDoOutput and a written body, HttpURLConnection
        // sends a POST, and without them a GET.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(UTF_8));
        }
        // For statuses of 400 and above getInputStream throws, so the error stream is read
        // instead. The result is the status, a space, then the body, e.g. "200 <html>…".
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), UTF_8);
        }
    }
}
