/*
 * Runs a command server on a local socket inside the app process and drives the native tunnel
 * through it. The constructor binds the socket name and starts a Controller thread. That thread
 * accepts one connection at a time, drops peers whose uid differs from this process, reads one
 * command and dispatches on its opcode. START authenticates through prepareVpn and writes the
 * reply, and TUNFD takes the tun descriptor sent as ancillary data and starts a VpnThread running
 * startTun. STOP calls stopTun and closes that descriptor, and STATUS reports whether one is held.
 * The fd field carries the descriptor from TUNFD to later STATUS and STOP commands.
 */
package vpn.proxy.freevpn;

import android.content.Context;
import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Random;

public class HidemeClient {
    /**
     * Set by TUNFD and cleared by STOP; STATUS reads only this field.
     */
    private FileDescriptor fd;
    private Context ctx;
    private Controller controller;

    private LocalServerSocket socket;
    /**
     * Every request shares this buffer, so each command must arrive in one read of at most 4096
     * bytes.
     */
    private byte[] cmd;

    public HidemeClient(Context ctx) 
        throws IOException {
        this.ctx = ctx;

        // Binding throws IOException when the name is already bound. HidemeService catches that,
        // so a second worker reuses the controller that is already running.
        socket = new LocalServerSocket("hideme.sock");
        cmd = new byte[4096];

        controller = new Controller();
        controller.start();
    }

    private class Controller extends Thread {
        @Override
        public void run() {
            int opcode = 0;
            int nread;
            String[] cols;
            Method getInt;
            int fdint;

            OutputStream out ;
            InputStream in;
            VpnThread runloop;
            String resp = "";

            Log.v("vpn", "controller thread started...");

            // IOException and ErrnoException from one connection are swallowed below, and the loop
            // goes back to accept.
            while (true) {
                try (LocalSocket endpoint = socket.accept()) {
                    Credentials peer = endpoint.getPeerCredentials();
                    // Only peers with this app's uid may issue commands; any other peer is closed
                    // unanswered.
                    if (peer == null || peer.getUid() != android.os.Process.myUid()) {
                        endpoint.close();
                        continue;
                    }
                    in = endpoint.getInputStream();
                    out = endpoint.getOutputStream();

                    nread = in.read(cmd);
                    if (nread > 0) {

                        // Example: "1,a,c," splits to ["1","a","c"], because split drops trailing
                        // empty strings.
                        cols = new String(cmd, 0, nread).split(",");
                        opcode = Integer.parseInt(cols[0]);

                        switch (opcode) {
                            case Constants.START: // start vpn
                                out.write(prepareVpn(cols).getBytes("ASCII"));
                                break;

                            case Constants.STOP:
                                // The reply is written before teardown; HidemeService ignores the
                                // reply to STOP.
                                out.write("stop".getBytes());
                                stopTun();
                                // Closing the tun descriptor ends the VPN interface.
                                if (fd != null) Os.close(fd);
                                fd = null;
                                break;

                            case Constants.STATUS: // process status query
                                // The reply is VPN_CONNECTED whenever a tun descriptor was
                                // received since the last stop and is still valid.
                                if (fd == null || !fd.valid())    resp = "VPN_IDLE";
                                else resp =  "VPN_CONNECTED";

                                out.write(resp.getBytes("ASCII"));
                                break;

                            case Constants.TUNFD: // recv tun fd
                                // The descriptor arrives as ancillary data with the bytes of the
                                // "4," command, so it is available once that read has returned.
                                FileDescriptor[] fds = endpoint.getAncillaryFileDescriptors();
                                if(fds != null) {
                                    fd = fds[0];

                                    //which is the raw fd
                                    try {
                                        // getInt$ is a hidden FileDescriptor method that returns
                                        // the raw integer descriptor startTun takes. If any step
                                        // here throws, fd stays set but no VpnThread starts.
                                        getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
                                        fdint = (Integer)getInt.invoke(fd);
                                        // startTun runs on its own thread, so the controller can
                                        // still answer STOP and STATUS.
                                        runloop = new VpnThread(fdint);
                                        runloop.start();
                                    } catch (Exception e) {
                                    }
                                }
                                break;

                            default:
                                break;
                        }
                        // The try closes the endpoint on the other paths too.
                        endpoint.close();
                    }
                }
                catch (IOException | ErrnoException e) {
                }
            }
        }
    }

    private class VpnThread extends Thread {
        private int tunfd;

        public VpnThread(int tunfd) {
            this.tunfd = tunfd;
        } 

        @Override
        public void run() {
            startTun(tunfd);
        }
    }

    static {
        System.loadLibrary("hideme");
    }

    private native int prepareVpnNative(String[] args);

    private native void setSessid(String sessid);

    private native void setFramedIpAddress(String ip);

    private native void startTun(int tunfd);

    private native void stopTun();

    private native String getPeerIP();

    private native String getAuthResp();

    /**
     * Returns the auth text from getAuthResp with the peer IP and sockfd appended, or "AUTH ERR "
     * on any failure. HidemeService.startVpn reads the appended values as fields 6 and 7, which
     * works only when the auth text has six space-separated fields ending in a space.
     */
    private String prepareVpn(String[] cmd) {
        int sockfd;
        String s;
        try {
            String username = "" + System.currentTimeMillis();
            String password = new String(username);

            // The native arguments go in this order: username, password, then the hosts.
            ArrayList<String> args = new ArrayList<String>();
            args.add(username);
            args.add(password);

            // Makes cmd.length-1 random swaps among indices 1 to length-1, so the opcode stays at
            // index 0. With no hosts cmd.length is 1, nextInt(0) throws, and the catch turns that
            // into "AUTH ERR ".
            Random random = new Random(System.currentTimeMillis());
            for (int n = 1; n < cmd.length; n++) {
                int p = random.nextInt(cmd.length - 1) + 1;
                int q = random.nextInt(cmd.length - 1) + 1;
                String temp = cmd[p];
                cmd[p] = cmd[q];
                cmd[q] = temp;
            }

            for (int n = 1; n < cmd.length; n++) {
                args.add(cmd[n]);
            }

            // duplicate cmd[1], to avoid problem when there is only one server...
            if (cmd.length == 2) args.add(cmd[1]);

            sockfd = prepareVpnNative(args.toArray(new String[args.size()]));
            // -1 means the native step failed. Any other value is the socket descriptor that
            // startVpn later protects.
            if (sockfd == -1) {
                s = "AUTH ERR ";
            }
            else {
                s = getAuthResp();

                // Reply fields by index: [1] status, [2] private IP, [5] session id; fewer fields
                // throws and the result is "AUTH ERR ".
                String[] cols = s.split(" ");
                String status = cols[1];
                if (!status.equals(Constants.ERR)) {
                    String privateIP = cols[2];
                    String sessid = cols[5];

                    // The private IP and session id go to native code before the peer IP is read
                    // back.
                    setFramedIpAddress(privateIP);
                    setSessid(sessid);

                    String peerIp = getPeerIP();
                    s += peerIp + " " + sockfd + " ";
                }
            }
        }
        catch (Exception e) {
            // reported to the service as a refused sign-in
            s = "AUTH ERR ";
        }

        return s;
    }
}
