/*
 * Checks that the local socket served by the controller answers only peers with the app's own uid,
 * and drops others without replying.
 */
package vpn.proxy.freevpn;

import static org.junit.Assert.assertEquals;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class HidemeClientTest {
    @Test
    public void peerOfAnotherUidIsDroppedBeforeReading() throws Exception {
        // The launch's STATUS query has HidemeService start the controller.
        Phone.launch();
        int uid = Process.myUid();
        // ShadowLocalSocket records the uid when the socket is constructed, so this socket looks
        // as if another app made it.
        ShadowProcess.setUid(uid + 1);
        LocalSocket other = new LocalSocket();
        ShadowProcess.setUid(uid);

        // An empty answer means the read got nothing or failed, while a socket made under the
        // app's own uid gets the idle reply.
        assertEquals("", query(other));
        assertEquals(Constants.VPN_IDLE, query(new LocalSocket()));
    }

    private static String query(LocalSocket socket) throws IOException {
        socket.connect(new LocalSocketAddress("hideme.sock"));
        byte[] buff = new byte[64];
        int nread = -1;
        try {
            // Sends the request "3," and then takes a single read of up to 64 bytes as the whole
            // reply.
            socket.getOutputStream().write("3,".getBytes("ASCII"));
            nread = socket.getInputStream().read(buff);
        }
        catch (IOException e) {
        }
        socket.close();
        // A read of -1 at end of stream, and an IOException that leaves nread at -1, both give an
        // empty string.
        return nread > 0 ? new String(buff, 0, nread, "ASCII") : "";
    }
}
