package net.jalrono.connection.openvpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.jalrono.connection.OpenVpnProtocol;
import net.jalrono.connection.utils.ConnectionLog;
import net.jalrono.free.App;

/**
 * Runs the openvpn executable that OpenVpnProtocol copied into the cache dir and drives it over
 * its unix management socket: releases the hold, passes its states on, and answers its NEED-OK
 * requests with the tun built through VpnService.Builder. Everything reaches Callback on the main
 * thread.
 */
public class OpenVpnService extends VpnService {
    private static final String TAG = OpenVpnService.class.getSimpleName();
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Implemented by ConnectionManager.openVpnServiceCallback.
     */
    public interface Callback {
        void serviceFinished();

        void onOpenVpnStateUpdated(String openvpnState);

        void enableAntiDPI();

        void certificateNotValid();

        void brokenPie();

        void onTunError(Throwable e);
    }

    private static final Object lock = new Object();
    /**
     * The run in progress, from onStartCommand until its end is reported on the main thread.
     */
    private static Run current;
    /**
     * Each startService call is numbered. stopService marks every start so far as stopped, so a
     * start that the system delivers only after stopService does not run the process any more.
     */
    private static int startRequests;
    private static int stoppedRequests;
    private static int deliveredRequests;

    /**
     * True while a process runs or waits for its start delay.
     */
    public static boolean isRunning(Context context) {
        synchronized (lock) {
            return current != null;
        }
    }

    /**
     * The process starts delayMillis after the service does. A process still running from an
     * earlier start is ended first.
     */
    public static void startService(Context context, String session, int delayMillis) {
        int request;
        synchronized (lock) {
            request = ++startRequests;
        }
        context.startService(new Intent(context, OpenVpnService.class)
                .putExtra("session", session)
                .putExtra("delay", delayMillis)
                .putExtra("request", request));
    }

    /**
     * Returns at once; Callback.serviceFinished follows once the process has ended.
     */
    public static void stopService(Context context) {
        Run run;
        boolean nothingToStop;
        synchronized (lock) {
            // No process, and no start on its way that would report the end instead.
            nothingToStop = current == null && deliveredRequests >= startRequests;
            stoppedRequests = startRequests;
            run = current;
        }
        if (run != null) {
            run.stop();
        } else if (nothingToStop) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback().serviceFinished();
                }
            });
        }
    }

    private static Callback callback() {
        return App.getConnectionManager().openVpnServiceCallback;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        Run previous = null;
        Run run = null;
        synchronized (lock) {
            deliveredRequests = Math.max(deliveredRequests, intent.getIntExtra("request", 0));
            if (intent.getIntExtra("request", 0) > stoppedRequests) {
                previous = current;
                run = new Run(intent.getStringExtra("session"), intent.getIntExtra("delay", 0), startId);
                current = run;
            }
        }

        if (run == null) {
            // Stopped before it got here: nothing runs, but the caller still waits for the end.
            stopSelf(startId);
            callback().serviceFinished();
            return START_NOT_STICKY;
        }

        // The replaced run reports nothing more, not even its end, since its caller asked for the
        // new one.
        if (previous != null) {
            previous.superseded = true;
        }
        run.start(previous);

        // After being killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Destroyed by the system (the VPN revoked, for one): the process must not outlive it.
        Run run;
        synchronized (lock) {
            run = current;
        }
        if (run != null && run.getService() == this) {
            run.stop();
        }
        super.onDestroy();
    }

    /**
     * One openvpn process and its management connection. Three threads serve it: the run thread
     * (start delay, process start, then the management socket), the output reader, which also
     * sees the process end and calls finish, and a short-lived one for stop.
     */
    private class Run implements Runnable {
        private final String session;
        private final int delayMillis;
        private final int startId;
        private final Builder builder = new Builder();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final CountDownLatch ended = new CountDownLatch(1);

        /**
         * Read and written on the main thread only.
         */
        private boolean superseded;

        // Guarded by this.
        private boolean stopping;
        private boolean finished;
        private Process process;
        private LocalSocket socket;
        private OutputStream commands;
        private ParcelFileDescriptor tun;

        private Run previous;

        // Used by the output thread only: each of these is reported once per run.
        private boolean certificateReported;
        private boolean antiDpiReported;
        private boolean brokenPieReported;

        Run(String session, int delayMillis, int startId) {
            this.session = session;
            this.delayMillis = delayMillis;
            this.startId = startId;
        }

        OpenVpnService getService() {
            return OpenVpnService.this;
        }

        void start(Run previous) {
            this.previous = previous;
            new Thread(this, "openvpn-run").start();
        }

        @Override
        public void run() {
            // Both processes would use the same management socket path.
            if (previous != null) {
                previous.stop();
                previous.awaitEnd(0);
                previous = null;
            }

            Process p = null;
            synchronized (this) {
                // The anti-DPI profile starts later. System time here, since the delay runs off
                // the main thread.
                long until = System.nanoTime() + delayMillis * 1000000L;
                long left;
                while (!stopping && (left = until - System.nanoTime()) > 0) {
                    try {
                        wait(Math.max(1, left / 1000000L));
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                if (!stopping) {
                    File cacheDir = getCacheDir();
                    try {
                        process = new ProcessBuilder(
                                OpenVpnProtocol.getOpenVPNExecutablePath(OpenVpnService.this),
                                "--config", OpenVpnProtocol.getOpenVPNConfigPath(OpenVpnService.this))
                                .directory(cacheDir)
                                .redirectErrorStream(true)
                                .start();
                    } catch (IOException e) {
                        error("Failed to start openvpn", e);
                    }
                    p = process;
                }
            }

            if (p == null) {
                // Stopped during the delay, or the executable did not start.
                finish();
                return;
            }

            final Process started = p;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readOutput(started);
                }
            }, "openvpn-output").start();

            LocalSocket management = connectManagement(started);
            if (management == null) {
                // The process has ended (finish follows from the output thread) or never listened.
                if (!hasExited(started) && !isStopping()) {
                    error("Failed to connect to the openvpn management socket", null);
                    started.destroy();
                }
                return;
            }
            readManagement(management);
        }

        /**
         * Sends SIGTERM over the management socket and destroys the process if it has not ended
         * within a second. Before the process has started, the run thread sees the flag instead.
         */
        void stop() {
            final Process p;
            synchronized (this) {
                if (stopping) {
                    return;
                }
                stopping = true;
                notifyAll();
                p = process;
            }
            if (p == null) {
                return;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    command("signal SIGTERM");
                    if (!awaitEnd(1000)) {
                        p.destroy();
                    }
                }
            }, "openvpn-stop").start();
        }

        private synchronized boolean isStopping() {
            return stopping;
        }

        /**
         * Waits for finish; 0 waits without a limit. Returns true once the run has ended.
         */
        boolean awaitEnd(long timeoutMillis) {
            try {
                if (timeoutMillis <= 0) {
                    ended.await();
                    return true;
                }
                return ended.await(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return ended.getCount() == 0;
            }
        }

        private void readOutput(Process p) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    onOutputLine(line);
                }
                reader.close();
            } catch (IOException e) {
                // The stream ends with the process; waitFor below tells when.
            }

            int exitCode;
            while (true) {
                try {
                    exitCode = p.waitFor();
                    break;
                } catch (InterruptedException e) {
                    // Keep waiting: finish must not run before the process has ended.
                }
            }
            info("openvpn exited with code " + exitCode);
            finish();
        }

        private void onOutputLine(final String line) {
            info(line);

            // Reported on the main thread before serviceFinished, which the same thread posts
            // once the output has ended.
            String lower = line.toLowerCase(Locale.US);
            if (!certificateReported && lower.contains("pkcs12")
                    && (lower.contains("fail") || lower.contains("cannot") || lower.contains("error"))) {
                certificateReported = true;
                report(new Runnable() {
                    @Override
                    public void run() {
                        callback().certificateNotValid();
                    }
                });
            }
            if (!antiDpiReported && line.contains("TLS key negotiation failed")) {
                antiDpiReported = true;
                report(new Runnable() {
                    @Override
                    public void run() {
                        callback().enableAntiDPI();
                    }
                });
            }
            if (!brokenPieReported && line.contains("CANNOT LINK EXECUTABLE")) {
                brokenPieReported = true;
                report(new Runnable() {
                    @Override
                    public void run() {
                        callback().brokenPie();
                    }
                });
            }
        }

        /**
         * openvpn listens only after it has read its config, so this retries for up to 10 s while
         * the process lives.
         */
        private LocalSocket connectManagement(Process p) {
            String path = OpenVpnProtocol.getManagementSocketPath(OpenVpnService.this);
            for (int attempt = 0; attempt < 100; attempt++) {
                if (isStopping() || hasExited(p)) {
                    return null;
                }
                LocalSocket s = new LocalSocket();
                try {
                    s.connect(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
                    OutputStream out = s.getOutputStream();
                    synchronized (this) {
                        if (!finished) {
                            socket = s;
                            commands = out;
                            return s;
                        }
                    }
                    closeQuietly(s);
                    return null;
                } catch (IOException e) {
                    closeQuietly(s);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return null;
        }

        private void readManagement(LocalSocket s) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    onManagementLine(s, line);
                }
            } catch (IOException e) {
                // finish closes the socket at the end of the run.
            }
        }

        private void onManagementLine(LocalSocket s, String line) {
            if (line.startsWith(">HOLD:")) {
                // Without "state on" openvpn sends no real-time >STATE: lines.
                command("state on");
                command("hold release");
            } else if (line.startsWith(">STATE:")) {
                // >STATE:<unix time>,<name>,<detail>,<local ip>,<remote ip>
                String[] fields = line.substring(">STATE:".length()).split(",", -1);
                if (fields.length > 1) {
                    final String state = fields[1];
                    report(new Runnable() {
                        @Override
                        public void run() {
                            callback().onOpenVpnStateUpdated(state);
                        }
                    });
                }
            } else if (line.startsWith(">NEED-OK:")) {
                // >NEED-OK:Need '<name>' confirmation MSG:<message>
                int open = line.indexOf('\'');
                int close = line.indexOf('\'', open + 1);
                if (open < 0 || close < 0) {
                    return;
                }
                String name = line.substring(open + 1, close);
                int msgAt = line.indexOf("MSG:");
                String msg = msgAt < 0 ? "" : line.substring(msgAt + "MSG:".length()).trim();
                needOk(s, name, msg);
            }
        }

        private void needOk(LocalSocket s, String name, String msg) {
            String[] words = msg.split("\\s+");
            try {
                switch (name) {
                    case "IFCONFIG":
                        // <local ip> <netmask> <mtu>
                        builder.addAddress(InetAddress.getByName(words[0]), prefixLength(words[1]));
                        if (words.length > 2) {
                            builder.setMtu(Integer.parseInt(words[2]));
                        }
                        break;
                    case "ROUTE": {
                        // <network> <netmask>; host bits are cleared, as addRoute rejects them.
                        int prefix = prefixLength(words[1]);
                        builder.addRoute(network(InetAddress.getByName(words[0]), prefix), prefix);
                        break;
                    }
                    case "DNSSERVER":
                        builder.addDnsServer(InetAddress.getByName(words[0]));
                        break;
                    case "PROTECTFD":
                        // The descriptor comes along with the request; without one there is
                        // nothing to protect.
                        FileDescriptor[] fds = s.getAncillaryFileDescriptors();
                        if (fds != null) {
                            for (FileDescriptor fd : fds) {
                                protectDescriptor(fd);
                            }
                        }
                        break;
                    case "OPENTUN":
                        openTun(s);
                        return;
                }
            } catch (Exception e) {
                // A request that can't be applied is refused, and openvpn then gives up.
                error("Failed to apply " + name + " " + msg, e);
                command("needok '" + name + "' cancel");
                return;
            }
            command("needok '" + name + "' ok");
        }

        @SuppressLint("NewApi")
        private void protectDescriptor(FileDescriptor fd) {
            try {
                ParcelFileDescriptor dup = ParcelFileDescriptor.dup(fd);
                if (!protect(dup.getFd())) {
                    error("Failed to protect the openvpn socket", null);
                }
                dup.close();
                // The received descriptor is this process's own copy.
                Os.close(fd);
            } catch (IOException | ErrnoException e) {
                error("Failed to protect the openvpn socket", e);
            }
        }

        private void openTun(LocalSocket s) throws IOException {
            ParcelFileDescriptor pfd = null;
            Throwable failure = null;
            try {
                pfd = builder.setSession(session).establish();
            } catch (Exception e) {
                failure = e;
            }

            if (pfd == null) {
                // establish answers null when the app is not prepared, or the VPN was revoked.
                final Throwable e = failure != null ? failure
                        : new IllegalStateException("The tun device could not be opened");
                error("Failed to open the tun device", e);
                // Queued before the cancel, so the error is reported before the end it causes.
                report(new Runnable() {
                    @Override
                    public void run() {
                        callback().onTunError(e);
                    }
                });
                command("needok 'OPENTUN' cancel");
                return;
            }

            synchronized (this) {
                if (finished) {
                    pfd.close();
                    return;
                }
                tun = pfd;
            }
            // openvpn takes the tun from the answer's ancillary data, and keeps it until it exits.
            s.setFileDescriptorsForSend(new FileDescriptor[]{pfd.getFileDescriptor()});
            command("needok 'OPENTUN' ok");
            s.setFileDescriptorsForSend(null);
        }

        private void command(String line) {
            OutputStream out;
            synchronized (this) {
                out = commands;
            }
            if (out == null) {
                return;
            }
            synchronized (out) {
                try {
                    out.write((line + "\n").getBytes(UTF_8));
                    out.flush();
                } catch (IOException e) {
                    // Once stopping, the process may already have closed the socket.
                    if (!isStopping()) {
                        error("Failed to send \"" + line + "\" to openvpn", e);
                    }
                }
            }
        }

        /**
         * Runs once, after the process has ended (or when it never started).
         */
        private void finish() {
            LocalSocket s;
            ParcelFileDescriptor t;
            synchronized (this) {
                if (finished) {
                    return;
                }
                finished = true;
                s = socket;
                t = tun;
                socket = null;
                commands = null;
                tun = null;
            }
            try {
                closeQuietly(s);
                if (t != null) {
                    t.close();
                }
            } catch (IOException e) {
                // Nothing else to do with it.
            } finally {
                // The end is reported even if closing failed.
                ended.countDown();

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared with the end report, so a stopService on the main thread before
                        // it still finds this run and posts no second end.
                        synchronized (lock) {
                            if (current == Run.this) {
                                current = null;
                            }
                        }
                        // stopSelf(startId) leaves the service running when a newer start came
                        // in.
                        stopSelf(startId);
                        if (!superseded) {
                            callback().serviceFinished();
                        }
                    }
                });
            }
        }

        private void report(final Runnable call) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!superseded) {
                        call.run();
                    }
                }
            });
        }

        // ConnectionLog may be called from any thread, so lines go in as soon as they are read.
        private void info(String message) {
            ConnectionLog.info(message);
        }

        private void error(String message, Throwable e) {
            if (e == null) {
                ConnectionLog.error(TAG, message);
            } else {
                ConnectionLog.error(TAG, message, e);
            }
        }
    }

    /**
     * Process.isAlive is API 26, exitValue throws while the process runs.
     */
    private static boolean hasExited(Process p) {
        try {
            p.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    private static int prefixLength(String netmask) throws IOException {
        int prefix = 0;
        for (byte b : InetAddress.getByName(netmask).getAddress()) {
            prefix += Integer.bitCount(b & 0xff);
        }
        return prefix;
    }

    private static InetAddress network(InetAddress address, int prefix) throws IOException {
        byte[] bytes = address.getAddress();
        for (int i = 0; i < bytes.length; i++) {
            int keep = Math.max(0, Math.min(8, prefix - i * 8));
            bytes[i] &= 0xff << (8 - keep);
        }
        return InetAddress.getByAddress(bytes);
    }

    private static void closeQuietly(LocalSocket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // Closing is all that is left to do.
            }
        }
    }
}
