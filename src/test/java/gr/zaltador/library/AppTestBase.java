package gr.zaltador.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.okhttp.Dispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.ZaltadorApiResponseHandler;
import api.models.ZaltadorModelInterface;
import api.models.ZaltadorUser;
import backend.BackendServer;
import backend.User;
import global.Data;
import global.ZaltadorLog;

/** Starts the backend stand-in on a free loopback port and points the app at it, as a run of the app here does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() {
        // Robolectric's framework clock starts in 1970; the app compares server dates with "today" through it
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // a device starts each process with the session's statics empty; Robolectric keeps them from the last test
        Data.setUser(null);
        Data.setAccessToken(null);
        Data.setRefreshToken(null);
        server = BackendServer.start(0);
        Data.getApi().setDomain(server.url());
        ZaltadorLog.setDomain(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts MainActivity as the launcher does and lets its first screen load. */
    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** A user on the server with a default address in range, stored in the app as a login leaves it. */
    protected User signedInUser() {
        return signedInUser("Ερμού", "12");
    }

    protected User signedInUser(String street, String number) {
        User user = server.addUser("maria@example.com", "Μαρία Παπαδάκη", "secret1");
        server.addAddress(user, street, number);
        return storedLogin(user);
    }

    /** Stores the server's user in the app as a login leaves it. */
    protected User storedLogin(User user) {
        Data.setAccessToken(server.issueToken(user));
        Data.getApi().getUser(new ZaltadorApiResponseHandler(false) {
            @Override
            public void onSuccess(ZaltadorModelInterface model) {
                Data.setUser((ZaltadorUser) model);
            }
        });
        settle();
        return user;
    }

    /** Runs the main looper until the app's HTTP calls have answered and nothing is left to run. */
    protected void settle() {
        Dispatcher dispatcher = Data.getOkHttpClient().getDispatcher();
        long end = System.nanoTime() + 15_000_000_000L;
        int quiet = 0;
        while (quiet < 5 && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = dispatcher.getRunningCallCount() + dispatcher.getQueuedCallCount() == 0
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            pause(20);
        }
    }

    protected void waitUntil(BooleanSupplier condition) {
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            pause(20);
        }
    }

    protected Fragment currentScreen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        settle();
    }

    /** The texts of the shown views under root, in order. */
    protected static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The events the analytics stand-in has written to the log, as "event name Bundle[...]". */
    protected static List<String> firebaseEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) events.add(item.msg);
        return events;
    }
}
