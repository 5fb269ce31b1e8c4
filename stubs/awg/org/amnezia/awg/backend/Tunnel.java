// Stand-in for the AmneziaWG library: the tunnel interface the app implements.
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, TOGGLE, UP }

    String getName();

    void onStateChange(State newState);
}
