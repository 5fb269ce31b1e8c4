// Stand-in for the AmneziaWG library: a working replacement for the key class the app calls.
package org.amnezia.awg.crypto;

import java.util.Base64;

/** A 32-byte Curve25519 key. */
public final class Key {
    private final byte[] bytes;

    Key(byte[] bytes) {
        if (bytes.length != 32) throw new IllegalArgumentException("A key must be 32 bytes");
        this.bytes = bytes.clone();
    }

    /** Throws IllegalArgumentException unless value is base64 of exactly 32 bytes. */
    public static Key fromBase64(String value) {
        if (value == null || value.length() != 44) throw new IllegalArgumentException("Invalid key: " + value);
        return new Key(Base64.getDecoder().decode(value));
    }

    public byte[] getBytes() { return bytes.clone(); }

    public String toBase64() { return Base64.getEncoder().encodeToString(bytes); }
}
