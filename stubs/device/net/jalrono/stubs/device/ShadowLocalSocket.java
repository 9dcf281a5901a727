// Stand-in for the VPN device, used by the tests and the program's start: android.net.LocalSocket
// can't open a socket on the JVM, so this shadow connects to the openvpn management socket (a unix
// domain socket in the file system) with the JDK's own SocketChannel. Descriptors are not passed
// along (there is no tun to pass on the JVM).
package net.jalrono.stubs.device;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** sun_path holds 108 bytes with the terminating zero. */
    private static final int MAX_PATH_BYTES = 107;

    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (channel != null) {
            throw new IOException("already connected");
        }
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only FILESYSTEM addresses are stood in for");
        }
        Path path = Paths.get(endpoint.getName());
        SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            if (path.toString().getBytes(StandardCharsets.UTF_8).length <= MAX_PATH_BYTES) {
                ch.connect(UnixDomainSocketAddress.of(path));
            } else {
                // Too long for sun_path: connect through a symbolic link in a short directory.
                Path dir = Files.createTempDirectory("ls");
                Path link = Files.createSymbolicLink(dir.resolve("s"), path.toAbsolutePath());
                try {
                    ch.connect(UnixDomainSocketAddress.of(link));
                } finally {
                    Files.deleteIfExists(link);
                    Files.deleteIfExists(dir);
                }
            }
        } catch (IOException e) {
            ch.close();
            throw e;
        }
        channel = ch;
    }

    // Channels.newInputStream/newOutputStream would hold the channel's blocking lock during a
    // read, so a write from another thread would wait for the next incoming line. These call the
    // channel directly.
    @Implementation
    protected InputStream getInputStream() throws IOException {
        final SocketChannel ch = connected();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    return 0;
                }
                return ch.read(ByteBuffer.wrap(b, off, len));
            }

            @Override
            public void close() throws IOException {
                ch.close();
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        final SocketChannel ch = connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    ch.write(buffer);
                }
            }

            @Override
            public void close() throws IOException {
                ch.close();
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() throws IOException {
        return null;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
    }

    private SocketChannel connected() throws IOException {
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return channel;
    }
}
