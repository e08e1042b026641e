/*
 * Drives ConnectActivity under Robolectric: the identity kept in preferences, regenerating it,
 * enabling connect from the typed address, and connecting through a StandIn process. Background
 * tasks run inline, but their results reach the screen only when idle() drains the main looper. So
 * the helpers that act on the screen end with idle() before anything is asserted, and
 * RemoteActivityTest reuses them.
 */
package im.ricochet.androidod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import nordaVex.NordaVex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest {

    @Before
    public void runTasksWhereTheyStart() {
        // Runs each AsyncTask's background work at once on the calling thread; what it posts back
        // to the main looper still waits for idle(), which lets a test look at the screen while
        // that result is pending.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static ConnectActivity start() {
        ConnectActivity activity = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static String text(Activity activity, int id) {
        return view(activity, id).getText().toString();
    }

    static void click(Activity activity, int id) {
        view(activity, id).performClick();
        idle();
    }

    /** Connects from the start screen to the stand-in, as a user would. */
    static ConnectActivity connect(String address) {
        ConnectActivity activity = start();
        view(activity, R.id.addressText).setText("ricochet:" + address);
        click(activity, R.id.connectButton);
        return activity;
    }

    /**
     * Robolectric gives each test a fresh application, so these preferences start empty in every
     * test and the first start() really is a first start.
     */
    private static String storedKey() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(ConnectActivity.PREFERNCE_FILE,
                Context.MODE_PRIVATE).getString("privateKey", "");
    }

    @Test
    public void firstStartMakesAnIdentityThatLaterStartsShow() {
        String identity = text(start(), R.id.identityTextView);
        String key = storedKey();
        assertEquals("ricochet:" + NordaVex.getOnionAddress(key), identity);

        // A second start() builds a new activity in the same test; the kept key must be reused,
        // not replaced by a new one.
        assertEquals(identity, text(start(), R.id.identityTextView));
        assertEquals(key, storedKey());
    }

    @Test
    public void regenerateShowsAndStoresANewIdentity() {
        ConnectActivity activity = start();
        String before = text(activity, R.id.identityTextView);
        // No idle() yet, so the regeneration is still pending when the address is set: connect
        // must stay disabled even for a full address until idle() delivers the new key.
        view(activity, R.id.regenIdentButton).performClick();
        view(activity, R.id.addressText).setText("ricochet:" + StandIn.ADDRESS);
        assertFalse(view(activity, R.id.connectButton).isEnabled());
        idle();

        String after = text(activity, R.id.identityTextView);
        assertNotEquals(before, after);
        assertEquals("ricochet:" + NordaVex.getOnionAddress(storedKey()), after);
        assertTrue(view(activity, R.id.regenIdentButton).isEnabled());
        assertTrue(view(activity, R.id.connectButton).isEnabled());
    }

    @Test
    public void connectIsEnabledOnlyForAFullAddressWhichIsKept() {
        ConnectActivity activity = start();
        assertEquals("ricochet:", text(activity, R.id.addressText));
        assertFalse(view(activity, R.id.connectButton).isEnabled());

        // ADDRESS has 16 characters, which enables connect; dropping one letter below leaves 15
        // and disables it again.
        view(activity, R.id.addressText).setText("ricochet:" + StandIn.ADDRESS);
        assertTrue(view(activity, R.id.connectButton).isEnabled());
        // A fresh activity shows what was typed into the first one without any click, so the text
        // is stored as it changes.
        assertEquals("ricochet:" + StandIn.ADDRESS, text(start(), R.id.addressText));

        view(activity, R.id.addressText).setText("ricochet:" + StandIn.ADDRESS.substring(1));
        assertFalse(view(activity, R.id.connectButton).isEnabled());
    }

    @Test
    public void connectOpensTheRemoteScreenOrShowsWhyNot() throws Exception {
        try (StandIn standIn = new StandIn()) {
            ConnectActivity activity = connect(StandIn.ADDRESS);
            assertEquals("Connected!", text(activity, R.id.connectStatusTextView));
            assertEquals(RemoteActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // OnionPeer prints "connected: " followed by the first line it reads, so the app must
            // introduce itself by the onion address of its stored key.
            standIn.await("connected: " + NordaVex.getOnionAddress(storedKey()));

            // Sixteen characters pass the length check, but OnionPeer's SOCKS port answers any
            // address except ADDRESS.onion with host unreachable, which the status must report
            // before both buttons are usable again.
            activity = connect("bbbbbbbbbbbbbbbb");
            String status = text(activity, R.id.connectStatusTextView);
            assertTrue(status, status.startsWith("ERROR connecting: ") && status.contains("Host unreachable"));
            assertTrue(view(activity, R.id.regenIdentButton).isEnabled());
            assertTrue(view(activity, R.id.connectButton).isEnabled());
        }
    }
}
