// Stand-in for the AmneziaWG library: a plain stand-in for the native engine. It builds the VPN
// interface through GoBackend.VpnService and only exchanges a UDP "handshake" with the first peer.
package org.amnezia.awg.backend;

import android.content.Context;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.crypto.KeyPair;

public final class GoBackend {
    private static final int SERVICE_WAIT_SECONDS = 5;
    private static final int REPLY_TIMEOUT_MS = 1000;
    private static final int DEFAULT_MTU = 1280;

    public interface StatusCallback { void onStatusChanged(boolean connected); }

    private final Context context;
    private volatile StatusCallback statusCallback;
    private volatile Tunnel current;
    private volatile long lastHandshake;
    private ParcelFileDescriptor iface;
    private DatagramSocket socket;
    private Thread handshakes;

    public GoBackend(Context context) { this.context = context; }

    public void setStatusCallback(StatusCallback callback) { statusCallback = callback; }

    public Tunnel.State getState(Tunnel tunnel) {
        return tunnel != null && tunnel == current ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    /** Epoch seconds of the last handshake reply; 0 when none or when the tunnel is down. */
    public long getLastHandshake(Tunnel tunnel) {
        return getState(tunnel) == Tunnel.State.UP ? lastHandshake : 0;
    }

    /** UP needs a config; TOGGLE flips. Calls tunnel.onStateChange when the state changes. */
    public synchronized Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State original = getState(tunnel);
        if (state == Tunnel.State.TOGGLE) state = original == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.DOWN) {
            if (original == Tunnel.State.DOWN) return Tunnel.State.DOWN;
            stop();
            tunnel.onStateChange(Tunnel.State.DOWN);
            return Tunnel.State.DOWN;
        }
        // The library reports a missing config, and a VPN that is not authorised, as
        // BackendException. This stub throws IllegalArgumentException here and
        // IllegalStateException when establish gives null.
        if (config == null) throw new IllegalArgumentException("A config is needed to bring the tunnel up");
        // Unlike the library's GoBackend, which returns at once when the same tunnel is already up
        // with the same config, this stub always tears down and restarts.
        Tunnel previous = current;
        stop();
        if (previous != null && previous != tunnel) previous.onStateChange(Tunnel.State.DOWN);
        try {
            start(tunnel, config);
        } catch (Exception e) {
            // On a failed start, this stub leaves every tunnel down. The library's GoBackend
            // instead tries to bring the previously running tunnel back up with its old config
            // before rethrowing.
            stop();
            if (original == Tunnel.State.UP) tunnel.onStateChange(Tunnel.State.DOWN);
            throw e;
        }
        if (original != Tunnel.State.UP) tunnel.onStateChange(Tunnel.State.UP);
        return Tunnel.State.UP;
    }

    private void start(Tunnel tunnel, Config config) throws Exception {
        Config.Interface settings = config.getInterface();
        if (settings.getPrivateKey() == null) throw new IllegalArgumentException("The config has no PrivateKey");
        if (config.getPeers().isEmpty() || config.getPeers().get(0).getEndpoint() == null) {
            throw new IllegalArgumentException("The config has no peer Endpoint");
        }
        Config.Peer peer = config.getPeers().get(0);
        InetSocketAddress endpoint = new InetSocketAddress(peer.getEndpoint().getHostString(), peer.getEndpoint().getPort());
        if (endpoint.isUnresolved()) throw new IOException("Cannot resolve " + peer.getEndpoint().getHostString());
        byte[] hello = ("AWG-HANDSHAKE " + new KeyPair(settings.getPrivateKey()).getPublicKey().toBase64())
                .getBytes(StandardCharsets.UTF_8);

        android.net.VpnService.Builder builder = VpnService.await(context).getBuilder();
        builder.setSession(tunnel.getName());
        for (Config.Cidr address : settings.getAddresses()) builder.addAddress(address.getAddress(), address.getPrefix());
        for (InetAddress dns : settings.getDnsServers()) builder.addDnsServer(dns);
        builder.setMtu(settings.getMtu() != null ? settings.getMtu() : DEFAULT_MTU);
        for (Config.Peer each : config.getPeers()) {
            for (Config.Cidr route : each.getAllowedIps()) builder.addRoute(network(route), route.getPrefix());
        }
        iface = builder.establish();
        if (iface == null) throw new IllegalStateException("VPN permission not granted");

        socket = new DatagramSocket();
        socket.connect(endpoint);
        socket.setSoTimeout(REPLY_TIMEOUT_MS);
        Integer keepalive = peer.getPersistentKeepalive();
        long interval = keepalive != null && keepalive > 0 ? Math.max(1, Math.min(10, keepalive)) : 10;
        lastHandshake = 0;
        current = tunnel;
        DatagramSocket own = socket;
        handshakes = new Thread(() -> repeatHandshake(own, hello, interval), "awg-handshake");
        handshakes.setDaemon(true);
        handshakes.start();
    }

    /** Handshakes at once, then every interval seconds, until the socket is closed. */
    private void repeatHandshake(DatagramSocket own, byte[] hello, long interval) {
        Boolean reported = null;
        while (!own.isClosed()) {
            boolean ok = handshake(own, hello);
            if (own.isClosed()) return;
            if (ok) lastHandshake = System.currentTimeMillis() / 1000;
            StatusCallback callback = statusCallback;
            if (!Boolean.valueOf(ok).equals(reported) && callback != null) callback.onStatusChanged(ok);
            reported = ok;
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(interval));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static boolean handshake(DatagramSocket own, byte[] hello) {
        try {
            own.send(new DatagramPacket(hello, hello.length));
            byte[] reply = new byte[256];
            DatagramPacket packet = new DatagramPacket(reply, reply.length);
            own.receive(packet);
            return new String(reply, 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("AWG-OK");
        } catch (IOException e) {
            return false;
        }
    }

    private void stop() {
        current = null;
        lastHandshake = 0;
        if (handshakes != null) handshakes.interrupt();
        if (socket != null) socket.close();
        try {
            if (iface != null) iface.close();
        } catch (IOException | RuntimeException ignored) {
            // DOWN still completes; the interface is dropped either way
        }
        handshakes = null;
        socket = null;
        iface = null;
    }

    /** The route's address with the host bits cleared, as addRoute requires. */
    private static InetAddress network(Config.Cidr route) throws IOException {
        byte[] bytes = route.getAddress().getAddress();
        for (int bit = route.getPrefix(); bit < bytes.length * 8; bit++) bytes[bit / 8] &= (byte) ~(0x80 >> (bit % 8));
        return InetAddress.getByAddress(bytes);
    }

    /** The service the VPN interface belongs to; it registers itself while it is alive. */
    public static class VpnService extends android.net.VpnService {
        private static volatile CompletableFuture<VpnService> instance = new CompletableFuture<>();

        /** Starts the service if none is alive and waits a few seconds for its onCreate. */
        static VpnService await(Context context) throws Exception {
            if (!instance.isDone()) context.startService(new Intent(context, VpnService.class));
            try {
                return instance.get(SERVICE_WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                throw new IllegalStateException("The VPN service did not start", e);
            }
        }

        @Override public void onCreate() {
            super.onCreate();
            instance.complete(this);
        }

        @Override public void onDestroy() {
            instance = new CompletableFuture<>();
            super.onDestroy();
        }

        public Builder getBuilder() { return new Builder(); }
    }
}
