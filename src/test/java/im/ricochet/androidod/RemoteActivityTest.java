/*
 * Drives RemoteActivity, opened with the intent ConnectActivity starts after connecting to a fresh
 * StandIn process per test, which plays a device named "Bedside lamp" at battery "87". Its tests
 * check the shown name, battery and level label, the level buttons and disconnecting, using
 * StandIn.await to confirm what reached the peer.
 */
package im.ricochet.androidod;

import static im.ricochet.androidod.ConnectActivityTest.click;
import static im.ricochet.androidod.ConnectActivityTest.connect;
import static im.ricochet.androidod.ConnectActivityTest.idle;
import static im.ricochet.androidod.ConnectActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import nordaVex.NordaVex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RemoteActivityTest {

    private StandIn standIn;

    @Before
    public void connectToTheStandIn() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        standIn = new StandIn();
    }

    @After
    public void stopTheStandIn() throws Exception {
        // NordaVex is called statically with no connection passed in, so it is disconnected before
        // the peer stops, keeping the connection from carrying into the next test.
        NordaVex.odClientDisconnect();
        standIn.close();
    }

    private static ActivityController<RemoteActivity> open() {
        ActivityController<RemoteActivity> remote = Robolectric.buildActivity(RemoteActivity.class,
                shadowOf(connect(StandIn.ADDRESS)).getNextStartedActivity()).setup();
        idle();
        return remote;
    }

    private static void assertShows(RemoteActivity activity, String level) {
        assertEquals("Bedside lamp", text(activity, R.id.deviceName));
        assertEquals("87%", text(activity, R.id.batteryLevel));
        assertEquals(level, text(activity, R.id.status));
    }

    @Test
    public void showsTheDeviceAndKeepsItWhenRecreated() {
        ActivityController<RemoteActivity> remote = open();
        assertShows(remote.get(), "Off");

        NordaVex.setVibeLevel(6); // the peer's level changes, unseen by the screen
        // recreate() rebuilds the activity; the peer would now answer level 6, so still showing
        // "Off" shows the rebuilt screen did not ask it again.
        remote.recreate();
        idle();
        assertShows(remote.get(), "Off");
    }

    @Test
    public void buttonsSetTheDevicesLevel() throws Exception {
        RemoteActivity activity = open().get();
        int[] buttons = {R.id.highButton, R.id.medButton, R.id.lowButton, R.id.offButton};
        String[] labels = {"High", "Medium", "Low", "Off"};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            // Levels fall by two per button: i = 0 gives High and 6, i = 2 gives Low and 2, and
            // Off gives 0; awaiting the peer's print first ensures the level arrived before the
            // label is checked.
            standIn.await("level " + (6 - 2 * i));
            assertEquals(labels[i], text(activity, R.id.status));
        }
    }

    @Test
    public void disconnectLeavesThePeerAndReturnsToTheStartScreen() throws Exception {
        RemoteActivity activity = open().get();
        click(activity, R.id.disconnetButton);
        // The peer prints "left: " only when its read loop reaches end of stream, so this shows
        // the app closed the connection.
        standIn.await("left: ");
        assertEquals(ConnectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
