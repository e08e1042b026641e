/*
 * Lets the user keep an onion identity and connect to a peer by its address. onCreate loads the
 * private key from the shared preferences file; if there is none, RegenIdentTask generates one
 * through NordaVex on a background thread, saves it and shows the derived address. Every edit of
 * the address field runs validateOnionAddress, which saves a well-formed address and enables
 * Connect only while no key generation is running. ConnectTask passes the stored key and the
 * address, with its prefix stripped, to NordaVex.odClientConnect, and opens RemoteActivity on
 * success. The tasks share the buttons' enabled states and the progress bars' visibility.
 */
package im.ricochet.androidod;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import nordaVex.NordaVex;

public class ConnectActivity extends AppCompatActivity {

    private final static String TAG = "InitActivity";
    /**
     * validateOnionAddress needs the field to be exactly the prefix plus this many characters: 9 +
     * 16 = 25.
     */
    private static final int ONION_ADDRESS_LENGTH = 16;
    private static final String RICOCHET_ADDRESS_PREFIX = "ricochet:";
    public static final String PREFERNCE_FILE = "im.ricochet.PREFERENCE_FILE";
    private static final String CONNECT_TO_ADDRESS_KEY = "connectToAddress";
    /**
     * Holds the base64 key from NordaVex.generatePrivateKey; a missing entry reads as the empty
     * string, meaning no identity yet.
     */
    private static final String PRIVATE_KEY_KEY = "privateKey";

    TextView connectStatusText;
    TextView regenIdentStatusText;
    TextView idetityText;
    EditText addressText;
    Button regenButton;
    Button connectButton;
    ProgressBar connectSpinner;
    ProgressBar regenIdentSpinner;

    SharedPreferences prefs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        connectStatusText = findViewById(R.id.connectStatusTextView);
        regenIdentStatusText = findViewById(R.id.regenIdentStatusText);
        idetityText = findViewById(R.id.identityTextView);
        regenButton = findViewById(R.id.regenIdentButton);
        connectButton = findViewById(R.id.connectButton);
        connectSpinner = findViewById(R.id.connectProgressBar);
        regenIdentSpinner = findViewById(R.id.regenIdentProgressBar);
        addressText = findViewById(R.id.addressText);

        // Must be set before the key lookup below and before any click handler reads it.
        prefs = getSharedPreferences(PREFERNCE_FILE, Context.MODE_PRIVATE);
        regenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegenIdentTask regenIdentTask = new RegenIdentTask();
                regenIdentTask.execute();
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectTask connectTask = new ConnectTask();
                // replaceFirst takes a regex, but "ricochet:" has no metacharacters, so
                // "ricochet:abcdefghijklmnop" becomes "abcdefghijklmnop".
                String connectToAddr = addressText.getText().toString().replaceFirst(RICOCHET_ADDRESS_PREFIX, "");
                // Read at click time, so a key regenerated since onCreate is the one used.
                String privateKey = prefs.getString(PRIVATE_KEY_KEY, "");
                connectTask.execute(privateKey, connectToAddr);
            }
        });

        addressText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateOnionAddress();
            }
            public void afterTextChanged(Editable s) { }
        });

        /* Try to get the private key out of shared preferences.
         * If unavailable, generate a new one
         */
        String privateKey = prefs.getString(PRIVATE_KEY_KEY, "");
        Log.i(TAG, "Private key loaded");

        // The empty default from getString marks a first run with no saved key.
        if (privateKey.equals("")) {
            Log.i(TAG, "Generating pricate key");
            RegenIdentTask regenIdentTask = new RegenIdentTask();
            regenIdentTask.execute();
        } else {
            Log.i(TAG, "Setting identity, Enabling regen");
            setIdentity(privateKey);
            // Regeneration is offered once a stored identity is on screen; RegenIdentTask
            // re-enables the button itself in its onPostExecute.
            findViewById(R.id.regenIdentButton).setEnabled(true);
        }

        // Defaults to the bare prefix, so the user only types the 16 characters; at 9 characters
        // it fails validation and Connect stays disabled.
        String connectToAddress = prefs.getString(CONNECT_TO_ADDRESS_KEY, RICOCHET_ADDRESS_PREFIX);
        addressText.setText(connectToAddress);
        validateOnionAddress();
    }

    private void setIdentity(String privateKey) {
        Log.i(TAG, "setIdentity()");
        // Throws IllegalArgumentException if the stored string does not decode to an RSA private
        // key; this runs on the UI thread.
        String addr = NordaVex.getOnionAddress(privateKey);
        Log.i(TAG, "setIdentity(): addr: '" + addr + "'");
        idetityText.setText(RICOCHET_ADDRESS_PREFIX + addr);
    }

    /*
    Validates Onion Address
     */
    private void validateOnionAddress () {
        String address = addressText.getText().toString();

        // If the string doesn't start with 'ricochet:' and a 16 character onion address, don't enable connect
        if (!(address.startsWith(RICOCHET_ADDRESS_PREFIX) && address.length() == (RICOCHET_ADDRESS_PREFIX.length() + ONION_ADDRESS_LENGTH))) {
            connectButton.setEnabled(false);
            return;
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(CONNECT_TO_ADDRESS_KEY, address);
        // Saving here lets onCreate restore the last valid address; commit writes synchronously on
        // the UI thread.
        prefsEditor.commit();

        /* If we get here we know the onion address is valid; Connect still waits for a key being generated */
        connectButton.setEnabled(regenIdentSpinner.getVisibility() != View.VISIBLE);
    }


    private void echoBot(String privateKey) {
        Log.i(TAG, "Setting thread policy perms");
        // permitAll lifts every StrictMode thread check for the calling thread before the bot
        // starts.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        Log.i(TAG, "Starting Echo Bot");
        new EchoBot(privateKey).execute();
    }

    /*
    Runs the EchoBot (for testing)
     */
    private class EchoBot extends AsyncTask<Void, Void, Void> {
        String privateKey;

        public EchoBot(String privateKey) {
            this.privateKey = privateKey;
        }

        @Override
        public Void doInBackground(Void... params) {
            // NordaVex.echoBot loops accepting peers and returns only by throwing if its server
            // socket fails.
            NordaVex.echoBot(privateKey);
            return null;
        }
    }

    /*
    Regenerates Chat identity in Go
     */
    private class RegenIdentTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "RegenIdentTask.onPreExecute()");
            regenButton.setEnabled(false);
            // Both buttons stay off while a key is generated, so Connect cannot send a key that is
            // being replaced.
            connectButton.setEnabled(false);

            regenIdentStatusText.setText("Generating new identity...");
            regenIdentSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(Void... params) {
            Log.i(TAG, "RegenIdentTask.doInBackground()");
            String privateKey = null;
            try {
                privateKey = NordaVex.generatePrivateKey();

                /* Save private key to preferences */
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString(PRIVATE_KEY_KEY, privateKey);
                // The key is saved before onPostExecute runs, so a later Connect click reads the
                // new key.
                prefsEditor.commit();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                // Null is how onPostExecute learns that generation failed.
                privateKey = null;
            }

            return privateKey;
        }

        protected void onPostExecute(String privateKey) {
            Log.i(TAG, "RegenIdentTask.onPostExecute()");
            // Hidden before validateOnionAddress runs, because that method enables Connect only
            // when this spinner is not visible.
            regenIdentSpinner.setVisibility(View.INVISIBLE);
            regenButton.setEnabled(true);

            // Runs on failure too, so Connect can come back on using whatever key is already
            // stored.
            validateOnionAddress();

            if (privateKey == null) {
                regenIdentStatusText.setText("ERROR: unable to generate new identity");
                return;
            }

            regenIdentStatusText.setText("");
            setIdentity(privateKey);
        }
    }

    /*
    ASync Task to connect to Go server
     */
    private class ConnectTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "ConnectTask.onPreExecute()");
            regenButton.setEnabled(false);
            connectButton.setEnabled(false);

            connectStatusText.setText("Connecting to Onion server...");
            connectSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... params) {
            Log.i(TAG, "ConntectTask.doInBackground()");
            String privateKey = params[0];
            // The click handler already stripped the prefix, so this usually finds nothing to
            // remove.
            String connectToAddr = params[1].replaceFirst(RICOCHET_ADDRESS_PREFIX, "");
            try {
                NordaVex.odClientConnect(privateKey, connectToAddr);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
                // The error text becomes the result; the empty literal below means success.
                return e.toString();
            }
            return "";
        }

        protected void onPostExecute(String exception) {
            Log.i(TAG, "ConnectTask.onPostExecute(): ");
            connectSpinner.setVisibility(View.INVISIBLE);

            // The success value is the same interned "" literal returned by doInBackground, so
            // this reference test separates it from any error text, which from e.toString() always
            // includes the exception class.
            if (exception != "") {
                connectStatusText.setText("ERROR connecting: " + exception);
                connectButton.setEnabled(true);
                regenButton.setEnabled(true);
                return;
            }

            connectStatusText.setText("Connected!");
            Intent i1 = new Intent(getApplicationContext(), RemoteActivity.class);
            // On success both buttons stay disabled and the remote screen takes over the
            // connection NordaVex now holds.
            startActivity(i1);

        }
    }
}
