// Stand-in for the AmneziaWG library: a working replacement for the key pair class the app calls.
package org.amnezia.awg.crypto;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import javax.crypto.KeyAgreement;

/** A Curve25519 private key and its X25519 public key. */
public final class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    /** A fresh random private key, clamped as RFC 7748 describes. */
    public KeyPair() {
        this(new Key(clamp(randomBytes())));
    }

    public KeyPair(Key privateKey) {
        this.privateKey = privateKey;
        this.publicKey = new Key(publicFor(privateKey.getBytes()));
    }

    public Key getPrivateKey() { return privateKey; }

    public Key getPublicKey() { return publicKey; }

    private static byte[] randomBytes() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static byte[] clamp(byte[] bytes) {
        bytes[0] &= (byte) 248;
        bytes[31] &= 127;
        bytes[31] |= 64;
        return bytes;
    }

    /** X25519(scalar, 9): the agreement with the base point is the public key. */
    private static byte[] publicFor(byte[] scalar) {
        try {
            KeyFactory factory = KeyFactory.getInstance("XDH");
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, scalar)));
            agreement.doPhase(factory.generatePublic(
                    new XECPublicKeySpec(NamedParameterSpec.X25519, BigInteger.valueOf(9))), true);
            return agreement.generateSecret();
        } catch (Exception e) {
            throw new IllegalStateException("X25519 is not available", e);
        }
    }
}
