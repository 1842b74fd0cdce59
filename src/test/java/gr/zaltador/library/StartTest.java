/*
 * Start-up tests on the AppTestBase harness: a new user lands on Intro with the update overlay
 * hidden, a stored user lands on Home with a server dish and a logged dinner delivery area, and a
 * forced-update property makes a dialog that back cannot dismiss.
 */
package gr.zaltador.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import fragments.Home;
import fragments.Intro;

public class StartTest extends AppTestBase {

    @Test
    public void aNewUserStartsOnTheIntro() {
        launch();
        assertTrue(currentScreen() instanceof Intro);
        assertEquals(View.GONE, view(R.id.forceUpdateLayout).getVisibility());
    }

    @Test
    public void aStoredUserStartsOnHomeWithTheMenuFromTheServer() {
        signedInUser();
        launch();
        assertTrue(currentScreen() instanceof Home);
        String screen = String.join("\n", texts(currentScreen().getView()));
        // The screen text is the failure message, so a failed check shows what was on screen.
        assertTrue(screen, screen.contains("Μουσακάς"));
        assertTrue(firebaseEvents().stream().anyMatch(e -> e.contains("deliveryPolygonIdDinner=athens-centre-1")));
    }

    @Test
    public void aForcedUpdateBlocksTheAppWithADialogThatCannotBeCancelled() {
        System.setProperty("firebase.remoteconfig.show_force_update", "true");
        try {
            launch();
        } finally {
            System.clearProperty("firebase.remoteconfig.show_force_update");
        }
        assertEquals(View.VISIBLE, view(R.id.forceUpdateLayout).getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Dialog.onBackPressed cancels only a cancelable dialog, so it still showing proves it was
        // made not cancelable.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }
}
