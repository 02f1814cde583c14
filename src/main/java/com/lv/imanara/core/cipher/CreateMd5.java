/*
 * Builds a lowercase MD5 hex digest of an id followed by a list of key values, each turned into a
 * character.
 */
package com.lv.imanara.core.cipher;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5による暗号化。
 */
public final class CreateMd5 {

    /**
     * iMANARA IDの後ろに鍵の各値を文字として連結し、そのMD5を16進数(小文字)で返す。
     */
    public static String createImanaraIdCipher(String imanaraId, int[] key) {
        StringBuilder source = new StringBuilder().append(imanaraId);
        for (int k : key) {
            // Each int is cast to one UTF-16 char, so values above 0xFFFF are truncated to their
            // low 16 bits.
            source.append((char) k);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros and formats negative bytes as unsigned. Byte 0x0a gives
                // "0a" and -1 gives "ff", so the result is always 32 hex digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one, so callers don't have to handle
            // it.
            throw new IllegalStateException(e);
        }
    }
}
