package org.amnezia.awg.crypto;

public final class KeyPair {
    public KeyPair() { }
    public KeyPair(Key privateKey) { }
    public Key getPrivateKey() { return null; }
    public Key getPublicKey() { return null; }
}
