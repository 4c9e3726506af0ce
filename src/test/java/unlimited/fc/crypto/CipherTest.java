/*
 * Checks the crypto ciphers: AES on raw bytes and DES on strings each decrypt what they encrypted,
 * DES decryption of text it cannot read gives null rather than throwing, and both constructors
 * refuse a key of the wrong length.
 */
package unlimited.fc.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * AES and DES round trips, DES text it did not encrypt, and keys of the wrong length.
 */
class CipherTest {

    @Test
    void aesRoundTrip() throws Exception {
        byte[] key = AesCipher.generateKey();
        byte[] data = "a block and a bit more of plain text".getBytes(StandardCharsets.UTF_8);
        byte[] enc = new AesCipher(key, AesCipher.ENCRYPT_MODE).transform(data);
        // The 36-byte input must come out as a whole number of 16-byte AES blocks, which shows the
        // output is padded to full blocks.
        assertEquals(0, enc.length % 16);
        // ISO-8859-1 maps each byte to one char, so any byte sequence becomes a string, and a word
        // of the plain text must not survive in it.
        assertFalse(new String(enc, StandardCharsets.ISO_8859_1).contains("plain"));
        assertArrayEquals(data, new AesCipher(key, AesCipher.DECRYPT_MODE).transform(enc));
    }

    @Test
    void desRoundTrip() {
        DesCipher des = new DesCipher(DesCipher.generateHexKey());
        // The accented letters check that characters outside ASCII survive the string round trip.
        String enc = des.encrypt("héllo wörld");
        assertNotEquals("héllo wörld", enc);
        assertEquals("héllo wörld", des.decrypt(enc));
    }

    @Test
    void desDecryptOfForeignTextIsNull() {
        DesCipher mine = new DesCipher("0123456789ABCDEF");
        String foreign = new DesCipher("FEDCBA9876543210").encrypt("another key's secret");
        // Text from another key, text that is not of the cipher's form and a short encoded string
        // all give null, not an exception.
        assertNull(mine.decrypt(foreign));
        assertNull(mine.decrypt("hello"));
        assertNull(mine.decrypt("AAAAAAA="));
    }

    @Test
    void keysOfTheWrongLengthAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new AesCipher(new byte[10], AesCipher.DECRYPT_MODE));
        // A 16-character hex key is accepted elsewhere in this class, while 8 characters are
        // refused.
        assertThrows(IllegalArgumentException.class, () -> new DesCipher("0123ABCD"));
    }
}
