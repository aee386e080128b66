package vpn.proxy.freevpn;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Android's LocalSocket, which Robolectric can't create: a connection to a
 * ShadowLocalServerSocket of this process, found by name, as two pipes. The accepting side's
 * peer credentials carry the uid of the process that made the connecting socket, and copies of
 * the descriptors one side sets for sending are the other side's ancillary descriptors.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private final int uid = Process.myUid();
    private ShadowLocalSocket peer;
    private InputStream in;
    private OutputStream out;
    private FileDescriptor[] fdsForSend;
    // The copies stay open until closed, as on Android; this keeps their finalizer from closing them.
    private static final List<ParcelFileDescriptor> copies = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        ShadowLocalServerSocket server = ShadowLocalServerSocket.bound.get(endpoint.getName());
        if (server == null) throw new IOException("connection refused: " + endpoint.getName());
        LocalSocket accepted = new LocalSocket();
        peer = Shadow.extract(accepted);
        peer.peer = this;
        Pipe up = Pipe.open();
        Pipe down = Pipe.open();
        out = Channels.newOutputStream(up.sink());
        peer.in = Channels.newInputStream(up.source());
        peer.out = Channels.newOutputStream(down.sink());
        in = Channels.newInputStream(down.source());
        server.pending.add(accepted);
    }

    @Implementation
    protected InputStream getInputStream() {
        return in;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return out;
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        out.close();
    }

    @Implementation
    protected void close() throws IOException {
        if (out != null) out.close();
        if (in != null) in.close();
    }

    /**
     * pid is fixed at 0 and gid repeats the uid, unlike Android, which gives the peer's own.
     */
    @Implementation
    protected Credentials getPeerCredentials() {
        return new Credentials(0, peer.uid, peer.uid);
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) throws IOException {
        fdsForSend = new FileDescriptor[fds.length];
        for (int i = 0; i < fds.length; i++) {
            ParcelFileDescriptor copy = ParcelFileDescriptor.dup(fds[i]);
            synchronized (copies) {
                copies.add(copy);
            }
            fdsForSend[i] = copy.getFileDescriptor();
        }
    }

    /**
     * Given without any read, unlike Android, where they arrive with a read.
     */
    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        return peer.fdsForSend;
    }
}
