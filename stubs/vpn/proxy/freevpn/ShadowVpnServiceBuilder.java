package vpn.proxy.freevpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for VpnService.Builder, whose address methods die under Robolectric: it keeps what
 * each interface was given, and establish() answers null while VpnService.prepare() still
 * asks for consent, as Android does, else a descriptor of a file standing for the tun interface.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    // the builder that established the last interface
    public static ShadowVpnServiceBuilder last;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public ParcelFileDescriptor tun;

    @RealObject
    private VpnService.Builder builder;

    /**
     * Any address is kept unchecked, unlike Android, which throws IllegalArgumentException on a
     * bad one.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        last = this;
        return tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
