package vpn.proxy.freevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The VPN as a user drives MainActivity, with the VPN server stand-in running.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private VpnServerStandIn server;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        server = new VpnServerStandIn();
        activity = Phone.launch();
    }

    @After
    public void disconnect() throws Exception {
        Phone.disconnect(activity);
        server.close();
    }

    @Test
    public void connectBuildsTheInterfaceFromTheServersAnswer() throws Exception {
        assertEquals("connected", Phone.connect(activity, "Germany"));
        assertEquals("127.0.0.1", activity.getSharedPreferences("freevpn", 0).getString("ip", null));
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.last;
        assertEquals(List.of(server.sessions.values().iterator().next() + "/32"), tun.addresses);
        assertEquals(List.of(VpnServerStandIn.DNS1, VpnServerStandIn.DNS2), tun.dnsServers);
        // the service closes its descriptor once the controller holds its own
        assertFalse(tun.tun.getFileDescriptor().valid());
    }

    @Test
    public void connectFailsWithoutConsentOrWhenNoServerAnswers() throws Exception {
        activity.findViewById(R.id.connect).performClick();
        // Cancelling the consent activity feeds RESULT_CANCELED to onActivityResult, so the label
        // reads failed.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("failed", Phone.status(activity));

        server.close();
        assertEquals("failed", Phone.connect(activity, "Japan"));
    }

    @Test
    public void statusAnswersIdleOnLaunchAndConnectedAfterAConnect() throws Exception {
        assertEquals("idle", Phone.status(activity));
        Phone.connect(activity, "Japan");
        // A freshly launched activity's STATUS query reads connected, so the connection outlives
        // the activity that made it.
        assertEquals("connected", Phone.status(Phone.launch()));
    }

    @Test
    public void statusAnswersIdleAfterADisconnectOrARevoke() throws Exception {
        Phone.connect(activity, "Germany");
        Phone.disconnect(activity);
        assertEquals("idle", Phone.status(Phone.launch()));

        assertEquals("connected", Phone.connect(activity, "Germany"));
        // onRevoke is what Android calls when VPN permission is withdrawn; joinWorkers then waits
        // for the service's threads before the new activity queries.
        Phone.service.get().onRevoke();
        Phone.joinWorkers();
        assertEquals("idle", Phone.status(Phone.launch()));
    }

    @Test
    public void tunnelCarriesPacketsUntilDisconnect() throws Exception {
        Phone.connect(activity, "Japan");
        // On Android, the TUNFD case starts this loop through FileDescriptor.getInt$, which the JVM
        // lacks; here the controller's own client runs it, on a socket standing for the tun.
        UnixDomainSocketAddress path = UnixDomainSocketAddress.of(Files.createTempDirectory("tun").resolve("tun"));
        // A connected Unix socket pair stands for the tun device: the test uses the device end,
        // and the relay gets the other end's descriptor.
        ServerSocketChannel listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(path);
        SocketChannel device = SocketChannel.open(path);
        SocketChannel tun = listener.accept();
        // getFDVal is a method of the JDK's socket channel class that returns the raw int
        // descriptor that startTun takes.
        Method fdVal = tun.getClass().getMethod("getFDVal");
        fdVal.setAccessible(true);
        int tunfd = (Integer)fdVal.invoke(tun);
        Method startTun = HidemeClient.class.getDeclaredMethod("startTun", int.class);
        startTun.setAccessible(true);
        Thread controller = null;
        // Finds the controller thread by the suffix of its class name.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().endsWith("HidemeClient$Controller")) controller = t;
        }
        // this$0 is the inner Controller class's reference to its enclosing HidemeClient, the
        // instance on which startTun is invoked.
        Field outer = controller.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        Object client = outer.get(controller);
        Thread relay = new Thread(() -> {
            try {
                startTun.invoke(client, tunfd);
                // lets the device see the end of a relay that stopped by itself
                tun.close();
            }
            catch (Exception e) {
            }
        });
        relay.start();

        device.write(ByteBuffer.wrap("packet".getBytes()));
        ByteBuffer echo = ByteBuffer.allocate(64);
        device.read(echo);
        assertEquals("packet", new String(echo.array(), 0, echo.position()));
        Phone.disconnect(activity);
        relay.join(5000);
        // Disconnect must end the relay; if the thread is still alive after the 5 second join,
        // startTun did not return.
        assertFalse(relay.isAlive());
    }
}
