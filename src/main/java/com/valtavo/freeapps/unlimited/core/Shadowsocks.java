/*
 * Implements shadowsocks AEAD framing for one server string. The constructor parses method,
 * password, host and port, and derives a master key from the password. encrypt and decrypt each
 * wrap a raw stream and build their own Aead from a salt as long as the key. The subkey and nonce
 * counter therefore belong to one direction. Every seal or open advances that counter, so the
 * chunks on each side must be processed in the order they were written.
 */
package com.valtavo.freeapps.unlimited.core;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * shadowsocks' AEAD stream protocol for one server ("ss://method:password@ip:port"): each
 * direction starts with a random salt; the stream is chunks of [sealed 2-byte length][sealed
 * payload], each sealed part followed by a 16-byte tag.
 */
public class Shadowsocks {
    /**
     * Both GCM and Poly1305 append a 16-byte tag; TAG_SIZE * 8 gives the 128-bit tag length that
     * GCMParameterSpec takes.
     */
    static final int TAG_SIZE = 16;
    /**
     * 0x3FFF is 16383, the most payload one chunk carries; decrypt masks the decoded length with
     * it.
     */
    static final int MAX_PAYLOAD = 0x3FFF;
    private static final byte[] INFO = "ss-subkey".getBytes(StandardCharsets.US_ASCII);

    public final String host;
    public final int port;
    private final boolean chacha;
    private final byte[] masterKey;

    /** Throws for a server string that is not well formed or a method that is not supported. */
    public Shadowsocks(String server) throws GeneralSecurityException {
        String rest = server.substring("ss://".length());
        int at = rest.lastIndexOf('@');
        int colon = rest.indexOf(':');
        String method = rest.substring(0, colon);
        String password = rest.substring(colon + 1, at);
        host = rest.substring(at + 1, rest.lastIndexOf(':'));
        port = Integer.parseInt(rest.substring(rest.lastIndexOf(':') + 1));
        int keySize;
        switch (method) {
            case "aes-128-gcm": keySize = 16; break;
            case "aes-192-gcm": keySize = 24; break;
            case "aes-256-gcm":
            case "chacha20-ietf-poly1305": keySize = 32; break;
            default: throw new NoSuchAlgorithmException("unsupported method " + method);
        }
        // Picks both the cipher and the parameter spec used in Aead.apply.
        chacha = method.startsWith("chacha20");
        masterKey = bytesToKey(password.getBytes(StandardCharsets.UTF_8), keySize);
    }

    /** OpenSSL's EVP_BytesToKey with MD5 and no salt: D_i = MD5(D_(i-1) + password). */
    static byte[] bytesToKey(byte[] password, int keySize) throws GeneralSecurityException {
        // md5.digest(password) updates with the password, finishes and resets, so each pass hashes
        // exactly the previous block followed by the password.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] key = new byte[keySize];
        byte[] last = new byte[0];
        // Each pass adds 16 bytes. A 32-byte key takes D1 for bytes 0 to 15 and D2 for 16 to 31. A
        // 24-byte key takes D1 plus the first 8 bytes of D2.
        for (int filled = 0; filled < keySize; filled += last.length) {
            md5.update(last);
            last = md5.digest(password);
            System.arraycopy(last, 0, key, filled, Math.min(last.length, keySize - filled));
        }
        return key;
    }

    /** HKDF-SHA1 (RFC 5869) of the master key with the salt and info "ss-subkey". */
    private byte[] subkey(byte[] salt) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(salt, "HmacSHA1"));
        // Extract step: the pseudorandom key is HMAC-SHA1 keyed by the salt over the master key.
        byte[] prk = mac.doFinal(masterKey);
        mac.init(new SecretKeySpec(prk, "HmacSHA1"));
        byte[] okm = new byte[masterKey.length];
        byte[] t = new byte[0];
        // Expand step: T(i) = HMAC(PRK, T(i-1) + info + i). Each block is 20 bytes, so a 32-byte
        // subkey takes 20 bytes plus 12 more, and a 16-byte one takes a single block.
        for (int filled = 0, i = 1; filled < okm.length; filled += t.length, i++) {
            mac.update(t);
            mac.update(INFO);
            t = mac.doFinal(new byte[] {(byte) i});
            System.arraycopy(t, 0, okm, filled, Math.min(t.length, okm.length - filled));
        }
        return okm;
    }

    /** One direction's AEAD: subkey from its salt, a 12-byte little-endian counter nonce. */
    private class Aead {
        private final SecretKeySpec key;
        /**
         * Starts at zero for each Aead and rises by one per apply, which keeps the two ends of a
         * direction in step.
         */
        private final byte[] nonce = new byte[12];
        private final Cipher cipher;

        Aead(byte[] salt) throws GeneralSecurityException {
            String algorithm = chacha ? "ChaCha20" : "AES";
            key = new SecretKeySpec(subkey(salt), algorithm);
            cipher = chacha ? chachaCipher() : Cipher.getInstance("AES/GCM/NoPadding");
        }

        byte[] apply(int mode, byte[] data, int offset, int length) throws GeneralSecurityException {
            AlgorithmParameterSpec spec = chacha
                    ? new IvParameterSpec(nonce) : new GCMParameterSpec(TAG_SIZE * 8, nonce);
            // The cipher is re-initialised on every call so that each chunk part uses the current
            // nonce.
            cipher.init(mode, key, spec);
            byte[] out = cipher.doFinal(data, offset, length);
            // Little-endian increment: byte 0 goes up by one, and a byte that wraps to 0 carries
            // into the next. For example, FF 00 becomes 00 01.
            for (int i = 0; i < nonce.length && ++nonce[i] == 0; i++) {
                // carries into the next byte
            }
            return out;
        }
    }

    private static Cipher chachaCipher() throws GeneralSecurityException {
        try {
            return Cipher.getInstance("ChaCha20/Poly1305/NoPadding");
        } catch (GeneralSecurityException e) {
            // Used only when the first transformation name is not available from any installed
            // provider.
            return Cipher.getInstance("ChaCha20-Poly1305");
        }
    }

    /** Seals what is written into chunks on raw, after a salt of its own. */
    public OutputStream encrypt(OutputStream raw) throws GeneralSecurityException {
        // The salt is as long as the key: 16, 24 or 32 bytes.
        byte[] salt = new byte[masterKey.length];
        new SecureRandom().nextBytes(salt);
        Aead aead = new Aead(salt);
        return new OutputStream() {
            // The salt goes out with the first write and never again, so nothing reaches raw until
            // there is data.
            private boolean saltSent;

            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                try {
                    if (!saltSent) {
                        raw.write(salt);
                        saltSent = true;
                    }
                    while (length > 0) {
                        // Example: 20000 bytes become chunks of 16383 and 3617. Each chunk is an
                        // 18-byte sealed length followed by its payload plus a 16-byte tag.
                        int n = Math.min(length, MAX_PAYLOAD);
                        raw.write(aead.apply(Cipher.ENCRYPT_MODE, new byte[] {(byte) (n >> 8), (byte) n}, 0, 2));
                        raw.write(aead.apply(Cipher.ENCRYPT_MODE, data, offset, n));
                        offset += n;
                        length -= n;
                    }
                    // Flushed after every write so that even small writes reach the server at
                    // once.
                    raw.flush();
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
        };
    }

    /** Opens the chunks read from raw; a bad tag throws, the end of raw ends the stream. */
    public InputStream decrypt(InputStream raw) {
        DataInputStream in = new DataInputStream(raw);
        return new InputStream() {
            private Aead aead;
            // An empty chunk with position 0 makes the first read fetch a chunk before copying.
            private byte[] chunk = new byte[0];
            private int position;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                try {
                    if (aead == null) {
                        byte[] salt = new byte[masterKey.length];
                        // If raw ends before any salt byte, the result is -1, a clean end. If it
                        // ends partway through the salt, readFully throws EOFException.
                        if (!readFully(salt)) {
                            return -1;
                        }
                        aead = new Aead(salt);
                    }
                    // Looping also skips chunks whose payload decrypts to zero bytes.
                    while (position == chunk.length) {
                        byte[] sealed = new byte[2 + TAG_SIZE];
                        if (!readFully(sealed)) {
                            return -1;
                        }
                        byte[] size = aead.apply(Cipher.DECRYPT_MODE, sealed, 0, sealed.length);
                        // Big-endian length with the top two bits dropped: a decoded 0x4005 reads
                        // 5 bytes plus the tag.
                        sealed = new byte[(((size[0] & 0xFF) << 8 | (size[1] & 0xFF)) & MAX_PAYLOAD) + TAG_SIZE];
                        in.readFully(sealed);
                        chunk = aead.apply(Cipher.DECRYPT_MODE, sealed, 0, sealed.length);
                        position = 0;
                    }
                    // Returns at most what is left of the current chunk, so short reads are
                    // normal.
                    int n = Math.min(length, chunk.length - position);
                    System.arraycopy(chunk, position, buffer, offset, n);
                    position += n;
                    return n;
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }

            /** False when raw ends before the first byte. */
            private boolean readFully(byte[] buffer) throws IOException {
                // The first plain read tells a clean end, shown as -1, from a stream cut short
                // inside a record.
                int first = in.read(buffer, 0, buffer.length);
                if (first < 0) {
                    return false;
                }
                in.readFully(buffer, first, buffer.length - first);
                return true;
            }
        };
    }
}
