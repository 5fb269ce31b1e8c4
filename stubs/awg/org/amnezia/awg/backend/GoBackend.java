package org.amnezia.awg.backend;

import android.content.Context;
import org.amnezia.awg.config.Config;

public final class GoBackend {
    public interface StatusCallback { void onStatusChanged(boolean connected); }
    public GoBackend(Context context) { }
    public void setStatusCallback(StatusCallback callback) { }
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception { return state; }
    public Tunnel.State getState(Tunnel tunnel) { return Tunnel.State.DOWN; }
    public long getLastHandshake(Tunnel tunnel) { return 0; }
    public static class VpnService extends android.net.VpnService { }
}
