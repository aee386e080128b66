/*
 * A VpnService that turns each start intent, and each revoke, into a Worker thread talking to the
 * in-process controller over the local socket. The worker connects, creating a HidemeClient when
 * nothing is listening, and sends one command built from the intent's action and the chosen
 * country's servers. It then reads one reply and posts a STATUS message with a flag to the
 * intent's Messenger. After a successful START reply, startVpn protects the tunnel socket,
 * establishes the interface, saves the public IP and hands the tun descriptor back to the
 * controller with a TUNFD command. onStartCommand, the workers and startVpn share selectedCountry.
 */
package vpn.proxy.freevpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class HidemeService extends VpnService {
    /**
     * Each onStartCommand overwrites this, so workers started close together see the latest value;
     * an intent without "country" sets it to null.
     */
    private String selectedCountry;
    private LocalSocketAddress addr;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onRevoke() {
        Intent i = new Intent(this, HidemeService.class);
        // A STOP intent needs no country or Messenger, because after connecting the worker sends
        // nothing back for STOP.
        i.putExtra(Constants.VPN_ACTION, Constants.STOP);
        Worker worker = new Worker(i);
        worker.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // A null intent makes getStringExtra throw NullPointerException, which is caught
            // below, so no worker starts.
            selectedCountry = intent.getStringExtra("country");
            Worker worker = new Worker(intent);
            worker.start();
        }
        catch (NullPointerException e) {
        }

        // After killing this service, the system does not recreate it unless a new start arrives.
        return START_NOT_STICKY;
    }

    private class Worker extends Thread {
        private Intent intent;

        public Worker(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            String[] cols;
            String resp = "";
            int nread;

            //
            // connect to hideme controller
            //
            addr = new LocalSocketAddress("hideme.sock");
            LocalSocket socket = 
                new LocalSocket();

            boolean connect_ok = false;

            try {
               socket.connect(addr);
               connect_ok = true;
            }
            catch (IOException e) {
                // Nothing is listening yet, so a controller is created here. After a 500 ms pause
                // the worker tries to connect exactly once more, and the constructor's IOException
                // is ignored.
                try {
                    // When another worker's controller took the name first, this one connects to it.
                    try {
                        new HidemeClient(HidemeService.this);
                    }
                    catch (IOException e2) {
                    }
                    Thread.sleep(500);
                    socket.connect(addr);
                    connect_ok = true;
                }
                catch (Exception e1) {
                    Log.e("vpn", "failed to connect hideme controller via unix socket");

                    try {
                        // When the controller cannot be reached, the failure is reported as
                        // FLAG_VPN_IDLE.
                        Messenger m = intent.getParcelableExtra(Constants.MESSENGER);
                        Message msg = Message.obtain();
                        msg.what = Constants.STATUS;
                        msg.arg1 = Constants.FLAG_VPN_IDLE;

                        m.send(msg);
                    }
                    catch (RemoteException e3) {
                    }
                }
            }

            if (connect_ok) {
                Log.v("vpn", "hideme controller connected");

                //
                // start or stop vpn, or query current status
                //
                try {
                    // An intent without an action counts as START.
                    int action = intent.getIntExtra(Constants.VPN_ACTION, Constants.START);
                    String cmd = action + ",";

                    // Example: the rows {DE, a}, {US, b}, {DE, c} with DE selected give "1,a,c,".
                    // STOP and STATUS send just "2," and "3,".
                    if (action == Constants.START) {
                        MyApp app = (MyApp)getApplication();
                        // Each row needs "country" and "host". A missing key throws JSONException,
                        // and the catch below closes the socket without sending a message.
                        JSONArray servers = app.servers.getJSONArray("servers");
                        for (int i = 0; i < servers.length(); i++) {
                            JSONObject row = servers.getJSONObject(i);
                            if (selectedCountry.equals(row.get("country"))) {
                                cmd += row.get("host") + ",";
                            }
                        }

                        Log.v("freevpn", selectedCountry + ": " + cmd);
                    }

                    OutputStream out = socket.getOutputStream();
                    out.write(cmd.getBytes("ASCII"));

                    InputStream in = socket.getInputStream();
                    byte[] buff = new byte[8192];
                    // The whole reply comes from one read; an empty read closes the socket and
                    // sends no message.
                    nread = in.read(buff);
                    if (nread <= 0) {
                        socket.close();
                        return;
                    }

                    // ASCII decodes one char per byte, so cutting at nread characters keeps
                    // exactly the bytes read.
                    resp = new String(buff, Charset.forName("ASCII"));
                    resp = resp.substring(0, nread);
                    Log.v("freevpn", resp);

                    cols = resp.split(" ");
                    switch (action) {
                        case Constants.START:
                            // send auth result to main activity
                            Messenger m = intent.getParcelableExtra(Constants.MESSENGER);
                            Message msg = Message.obtain();
                            msg.what = Constants.STATUS;

                            // A refused sign-in reads "AUTH ERR ", and field 1 of that reply is
                            // ERR.
                            if (cols[1].equals(Constants.ERR)) {
                                msg.arg1 = Constants.FLAG_VPN_CONNECT_FAIL;
                            }
                            else {
                                if (!startVpn(cols)) {
                                    msg.arg1 = Constants.FLAG_VPN_CONNECT_FAIL;
                                }
                                else {
                                    msg.arg1 = Constants.FLAG_VPN_CONNECT_OK;
                                }
                            }

                            m.send(msg);
                            break;

                        case Constants.STOP:
                            break;

                        case Constants.STATUS:
                            m = intent.getParcelableExtra(Constants.MESSENGER);
                            msg = Message.obtain();
                            msg.what = Constants.STATUS;

                            // A reply that matches neither string leaves arg1 at the 0 that
                            // Message.obtain gives.
                            if (cols[0].equals(Constants.VPN_IDLE)) {
                                msg.arg1 = Constants.FLAG_VPN_IDLE;
                            }
                            else if (cols[0].equals(Constants.VPN_CONNECTED)) {
                                msg.arg1 = Constants.FLAG_VPN_CONNECT_OK;
                            }

                            m.send(msg);
                            break;

                        default:
                            break;
                    }

                    socket.close();
                }
                catch (Exception e) {
                    // Any exception above, such as a missing Messenger or a short reply, ends
                    // here: the socket is closed and the caller is not notified.
                    try {
                        socket.close();
                    }
                    catch (IOException e1) {
                    }
                }
            }
        }
    }

    /**
     * Reads the reply fields by index. Example: "AUTH OK P D1 D2 S Q 12 " gives privateIp P, DNS
     * servers D1 and D2, publicIp Q and sockfd 12. Returns false when the interface cannot be
     * established or the descriptor cannot be handed over.
     */
    private boolean startVpn(String[] args) {
        String privateIp = args[2];
        String dns1 = args[3];
        String dns2 = args[4];
        String publicIp = args[6];
        // protect, called below, lets traffic on this socket bypass the VPN, so the tunnel's own
        // packets are not routed back into it.
        int sockfd = Integer.parseInt(args[7]);
        boolean ok = true;

        //
        // start android vpn
        //
        protect(sockfd);
        Builder b = new Builder();
		b.addAddress(privateIp, 32);
		b.addDnsServer(dns1);
		b.addDnsServer(dns2);

        // Routes cover the peer's public IP, the lower half of IPv4 space and the default route.
        b.addRoute(publicIp, 32);
		b.addRoute("0.0.0.0", 1);
		b.addRoute("0.0.0.0", 0);
		// The system shows the selected country as the session label.
		b.setSession(selectedCountry);

        // save public ip to preference
        SharedPreferences sharedPref = getSharedPreferences("freevpn", MODE_PRIVATE);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.putString("ip", publicIp);
		// commit writes synchronously on this worker thread.
		edit.commit();

		Intent configureIntent = new Intent(getBaseContext(), MainActivity.class);
		// Tapping the VPN entry in the system UI opens MainActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        b.setConfigureIntent(pendingIntent);

        // establish returns null when the app is not prepared for VPN or permission was revoked.
        ParcelFileDescriptor tunInterface = b.establish();
        if (tunInterface == null) {
            ok = false;
        }

        if (!ok) {
            return ok;
        }
        
        //
        // pass tun fd to hideme controller
        //
        FileDescriptor[] fds = new FileDescriptor[1];
        fds[0] = tunInterface.getFileDescriptor();
        LocalSocketAddress addr = new LocalSocketAddress("hideme.sock");
        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(addr);
            // Attached descriptors go out with the next write, together with the "4," text. The
            // controller uses that attached copy, not the number written in the text.
            socket.setFileDescriptorsForSend(fds);

            // send the tun fd command
            String cmd = "4," + tunInterface.getFd();
            OutputStream out = socket.getOutputStream();
            out.write(cmd.getBytes("ASCII"));
            socket.shutdownOutput();
            socket.close();
        }
        catch (Exception e) {
            ok = false;
        }

        // The controller received its own copy of the descriptor; this one is closed, so the
        // interface ends when the controller closes that copy on stop.
        try {
            tunInterface.close();
        }
        catch (IOException e) {
        }

        return ok;
    }
}
