/*
 * Reads the raw servers JSON once at application start into a public field that MainActivity
 * reads; JSON that can't be parsed aborts startup.
 */
package vpn.proxy.freevpn;

import android.app.Application;

import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class MyApp extends Application {
    // {"servers": [{"country": ..., "host": ...}, ...]}, from res/raw/servers.json
    public JSONObject servers;

    @Override
    public void onCreate() {
        super.onCreate();
        Scanner in = new Scanner(getResources().openRawResource(R.raw.servers), "UTF-8");
        try {
            // The \A delimiter makes next() return the whole stream as one token.
            servers = new JSONObject(in.useDelimiter("\\A").next());
        }
        catch (JSONException e) {
            throw new RuntimeException(e);
        }
        finally {
            in.close();
        }
    }
}
