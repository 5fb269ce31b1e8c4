package org.amnezia.awg.crypto;

public final class Key {
    public static Key fromBase64(String value) { return new Key(); }
    public String toBase64() { return ""; }
}
