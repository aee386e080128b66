package vpn.proxy.freevpn;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the VPN server that libhideme signs in to, which can't be had here. It listens on
 * the loopback at PORT and speaks the protocol written at the top of src/main/jni/hideme.c:
 * each sign-in gets a fresh private address from a pool, two DNS servers and a new session id;
 * a tunnel opens only with a session id it issued, and every packet it receives is sent back,
 * standing in for the internet side.
 */
public class VpnServerStandIn extends Thread {
    public static final int PORT = 7443;
    public static final String DNS1 = "10.8.0.1";
    public static final String DNS2 = "10.8.0.2";

    // session id -> private address, for each sign-in
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final ServerSocket server;
    private int issued;

    public VpnServerStandIn() throws IOException {
        server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket peer = server.accept();
                new Thread(() -> serve(peer)).start();
            }
        }
        catch (IOException e) {
        }
    }

    @SuppressWarnings("deprecation")
    private void serve(Socket peer) {
        try (Socket s = peer) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());

            String[] auth = String.valueOf(in.readLine()).split(" ");
            if (auth.length != 3 || !auth[0].equals("AUTH")) {
                out.writeBytes("AUTH ERR\n");
                return;
            }
            String ip = nextAddress();
            String sessid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sessid, ip);
            out.writeBytes("AUTH OK " + ip + " " + DNS1 + " " + DNS2 + " " + sessid + "\n");

            String[] tun = String.valueOf(in.readLine()).split(" ");
            if (tun.length != 3 || !tun[0].equals("TUN") || !tun[2].equals(sessions.get(tun[1]))) return;
            while (true) {
                byte[] packet = new byte[in.readUnsignedShort()];
                in.readFully(packet);
                out.writeShort(packet.length);
                out.write(packet);
            }
        }
        catch (IOException e) {
        }
    }

    private synchronized String nextAddress() {
        return "10.8.0." + (issued++ % 250 + 3);
    }
}
