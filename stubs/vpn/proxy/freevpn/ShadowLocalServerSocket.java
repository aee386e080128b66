package vpn.proxy.freevpn;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's LocalServerSocket, which Robolectric can't create: a listening local
 * socket within this one process, found by name; ShadowLocalSocket connects to it.
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    /**
     * Names are never removed, so closing never frees one, unlike Android, where closing the
     * server socket releases its name.
     */
    static final Map<String, ShadowLocalServerSocket> bound = new ConcurrentHashMap<>();
    final BlockingQueue<LocalSocket> pending = new LinkedBlockingQueue<>();

    @Implementation
    protected void __constructor__(String name) throws IOException {
        if (bound.putIfAbsent(name, this) != null) throw new IOException("address in use: " + name);
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        try {
            return pending.take();
        }
        catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }
}
