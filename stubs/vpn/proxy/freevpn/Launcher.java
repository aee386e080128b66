package vpn.proxy.freevpn;

import android.widget.Adapter;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (see README), standing for the phone and its user: starts the VPN server stand-in,
 * brings up MainActivity, connects to the country given as -Dcountry and prints the status line,
 * then disconnects and prints it again.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        String country = System.getProperty("country", "");
        VpnServerStandIn server = new VpnServerStandIn();
        try {
            MainActivity activity = Phone.launch();
            Adapter countries = ((Spinner)activity.findViewById(R.id.country)).getAdapter();
            String known = "";
            for (int i = 0; i < countries.getCount(); i++) {
                if (country.equals(countries.getItem(i))) {
                    System.out.println(country + ": " + Phone.connect(activity, country));
                    System.out.println(country + ": " + Phone.disconnect(activity));
                    return;
                }
                known += " " + countries.getItem(i);
            }
            System.out.println("unknown country: '" + country + "'; the countries are:" + known);
        }
        finally {
            server.close();
        }
    }
}
