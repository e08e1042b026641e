/*
 * Drives the connected peer from a set of buttons. Each button starts an AsyncTask that calls
 * NordaVex off the UI thread and applies the result on it: the four level buttons send 0, 2, 4 or
 * 6, and the status label comes from setVibeLevel. On a fresh start three tasks fetch the name,
 * battery and level from the peer; after recreation the saved bundle is used instead, with no
 * requests sent. Every call uses the connection ConnectActivity opened; DisconnectTask closes it
 * and returns to the connect screen.
 */
package im.ricochet.androidod;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nordaVex.NordaVex;

/**
 * Remote-control screen. It reads the device name, battery level and current level through
 * NordaVex, and the buttons send a new level.
 */
public class RemoteActivity extends AppCompatActivity {

    private static final String DEVICE_NAME_KEY = "deviceName";
    private static final String BATTERY_LEVEL_KEY = "batteryLevel";
    /**
     * The same constant is used when saving and restoring, so its spelling must not drift between
     * the two.
     */
    private static final String VIBE_LEVEL_KEY = "vibeLEvel";

    TextView deviceText;
    TextView batteryText;
    TextView statusText;

    Button offButton;
    Button lowButton;
    Button medButton;
    Button highButton;
    Button disconnectButton;

    /**
     * The level last shown; saved in onSaveInstanceState so a recreated activity shows it without
     * asking the peer.
     */
    int vibeLevel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);

        deviceText = findViewById(R.id.deviceName);
        batteryText = findViewById(R.id.batteryLevel);
        statusText = findViewById(R.id.status);

        offButton = findViewById(R.id.offButton);
        lowButton = findViewById(R.id.lowButton);
        medButton = findViewById(R.id.medButton);
        highButton = findViewById(R.id.highButton);
        disconnectButton = findViewById(R.id.disconnetButton);


        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetLevelTask setLevelTask = new SetLevelTask();
                setLevelTask.execute(0);
            }
        });

        lowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetLevelTask setLevelTask = new SetLevelTask();
                // Buttons send even levels only: 2, 4 and 6 map to Low, Medium and High in
                // setVibeLevel.
                setLevelTask.execute(2);
            }
        });

        medButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetLevelTask setLevelTask = new SetLevelTask();
                setLevelTask.execute(4);
            }
        });

        highButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetLevelTask setLevelTask = new SetLevelTask();
                setLevelTask.execute(6);
            }
        });

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DisconnectTask disconnectTask = new DisconnectTask();
                disconnectTask.execute();
            }
        });

        if (savedInstanceState != null) {
            deviceText.setText(savedInstanceState.getString(DEVICE_NAME_KEY));
            batteryText.setText(savedInstanceState.getString(BATTERY_LEVEL_KEY));
            // getInt gives 0 if the key is absent, which shows "Off".
            vibeLevel = savedInstanceState.getInt(VIBE_LEVEL_KEY);
            setVibeLevel(vibeLevel);
        } else {
            // The three requests share one connection; NordaVex.request is synchronized, so each
            // request line is paired with its own answer.
            GetDeviceNameTask getDeviceNameTask = new GetDeviceNameTask();
            getDeviceNameTask.execute();

            GetBatteryTask getBatteryTask = new GetBatteryTask();
            getBatteryTask.execute();

            GetLevelTask getLevelTask = new GetLevelTask();
            getLevelTask.execute();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(DEVICE_NAME_KEY, deviceText.getText().toString());
        // The text saved already ends in "%", and it is restored as is, so the suffix is not added
        // twice.
        outState.putString(BATTERY_LEVEL_KEY, batteryText.getText().toString());
        outState.putInt(VIBE_LEVEL_KEY, vibeLevel);
    }

    private void setVibeLevel(int newVibeLevel) {
        vibeLevel = newVibeLevel;

        // Odd levels from the peer fold into a neighbour, e.g. 3 shows "Medium"; a value outside 0
        // to 6 updates vibeLevel but leaves the label unchanged.
        if (vibeLevel == 0 || vibeLevel == 1) {
            statusText.setText("Off");
        } else if (vibeLevel == 2) {
            statusText.setText("Low");
        } else if (vibeLevel == 3 || vibeLevel == 4) {
            statusText.setText("Medium");
        } else if (vibeLevel == 5 || vibeLevel == 6) {
            statusText.setText("High");
        }
    }

    private class DisconnectTask extends AsyncTask<Void, Void, Void> {
        @Override protected Void doInBackground(Void... params) {
            // Does nothing if no connection is open.
            NordaVex.odClientDisconnect();
            return null;
        }

        @Override protected void onPostExecute(Void nothing) {
            Intent i = new Intent(getApplicationContext(), ConnectActivity.class);
            startActivity(i);
        }
    }

    private class SetLevelTask extends AsyncTask<Integer, Void, Integer> {

        @Override protected Integer doInBackground(Integer... params) {
            Integer newVibeLevel = params[0];
            NordaVex.setVibeLevel(newVibeLevel);
            // Returns the requested level rather than the peer's answer, so the label shows what
            // was sent; a dropped connection throws instead.
            return newVibeLevel;
        }

        @Override protected void onPostExecute(Integer newVibeLevel) {
            setVibeLevel(newVibeLevel);
        }
    }

    private class GetLevelTask extends AsyncTask<Void, Void, Integer> {

        @Override protected Integer doInBackground(Void... params) {
            // The peer's reply is parsed with Long.parseLong and narrowed to int.
            Integer vibeLevel = (int) NordaVex.getVibeLevel();
            return vibeLevel;
        }

        @Override protected void onPostExecute(Integer newVibeLevel) {
            setVibeLevel(newVibeLevel);
        }
    }

    private class GetBatteryTask extends AsyncTask<Void, Void, String> {
        @Override protected String doInBackground(Void... params) {
            String batteryLevel = NordaVex.getBatteryLevel();
            return batteryLevel;
        }

        @Override protected void onPostExecute(String batteryLevel) {
            // Shows the peer's answer as is with "%" appended, e.g. "80" becomes "80%".
            batteryText.setText(batteryLevel + "%");
        }
    }

    private class GetDeviceNameTask extends AsyncTask<Void, Void, String> {
        @Override protected String doInBackground(Void... params) {
            String name = NordaVex.getDeviceName();
            return name;
        }

        @Override protected void onPostExecute(String deviceName) {
            deviceText.setText(deviceName);
        }
    }
}
