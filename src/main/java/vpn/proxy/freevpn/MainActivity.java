/*
 * Shows a spinner of countries read from the application's server list and drives HidemeService
 * through intents that each carry the selected country, an action code and a Messenger. The
 * service's replies come back to a handler on the main looper, which sets the status label.
 * Connect first asks for VPN consent, and onActivityResult then sends START or shows failure.
 * Every create sends STATUS, so a new activity shows the state of a VPN that is already running.
 */
package vpn.proxy.freevpn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity {
    private Spinner countries;
    private TextView status;

    // HidemeService answers START and STATUS here with a Constants.STATUS message.
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only STATUS replies change the label; any arg1 other than the two connect flags
            // shows idle.
            if (msg.what != Constants.STATUS) return;
            switch (msg.arg1) {
                case Constants.FLAG_VPN_CONNECT_OK:
                    status.setText(R.string.connected);
                    break;
                case Constants.FLAG_VPN_CONNECT_FAIL:
                    status.setText(R.string.failed);
                    break;
                default:
                    status.setText(R.string.idle);
                    break;
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        countries = findViewById(R.id.country);
        status = findViewById(R.id.status);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        try {
            JSONArray servers = ((MyApp)getApplication()).servers.getJSONArray("servers");
            for (int i = 0; i < servers.length(); i++) {
                String country = servers.getJSONObject(i).getString("country");
                // The getPosition check skips repeats, so a country with several servers appears
                // once, in the order first seen.
                if (adapter.getPosition(country) < 0) adapter.add(country);
            }
        }
        catch (JSONException e) {
        }
        // If the JSON lacks the servers array or an entry lacks country, the countries added
        // before that point are kept and the rest are dropped.
        countries.setAdapter(adapter);

        findViewById(R.id.connect).setOnClickListener(v -> {
            // Asks the user for VPN consent first, unless it was given before.
            Intent consent = VpnService.prepare(this);
            // When consent already exists, prepare returns null and the same START path runs at
            // once through onActivityResult.
            if (consent != null) startActivityForResult(consent, 0);
            else onActivityResult(0, RESULT_OK, null);
        });
        findViewById(R.id.disconnect).setOnClickListener(v -> {
            send(Constants.STOP);
            // The label is reset here directly rather than by a reply from the service.
            status.setText(R.string.idle);
        });

        send(Constants.STATUS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled consent dialog arrives as RESULT_CANCELED and shows failed without
        // contacting the service.
        if (resultCode == RESULT_OK) send(Constants.START);
        else status.setText(R.string.failed);
    }

    private void send(int action) {
        Intent i = new Intent(this, HidemeService.class);
        // With an empty spinner, getSelectedItem is null and the country extra is null.
        i.putExtra("country", (String)countries.getSelectedItem());
        i.putExtra(Constants.VPN_ACTION, action);
        i.putExtra(Constants.MESSENGER, messenger);
        startService(i);
    }
}
