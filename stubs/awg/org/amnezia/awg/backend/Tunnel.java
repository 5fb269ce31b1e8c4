package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, TOGGLE, UP }
    String getName();
    void onStateChange(State newState);
}
