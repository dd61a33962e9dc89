/*
 * Checks a PIN against a stored PBKDF2-HMAC-SHA256 record, using the iteration count and salt held
 * in that record.
 */
package com.garmelio.truck

import android.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object Pin {
    private const val SEP = "$"

    // Stored format: pbkdf2$<iterations>$<base64 salt>$<base64 hash>
    fun verify(pin: String, stored: String): Boolean {
        val parts = stored.split(SEP)
        if (parts.size != 4 || parts[0] != "pbkdf2") return false
        val iter = parts[1].toIntOrNull() ?: return false
        val salt = Base64.decode(parts[2], Base64.DEFAULT)
        val hash = Base64.decode(parts[3], Base64.DEFAULT)
        // The key length is given in bits, so a 32-byte stored hash asks for 256 bits and gets
        // back 32 bytes.
        val spec = PBEKeySpec(pin.toCharArray(), salt, iter, hash.size * 8)
        val got = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        var diff = 0
        // Differences from every byte are ORed together, so the loop does not stop at the first
        // mismatch.
        for (i in hash.indices) diff = diff or (hash[i].toInt() xor got[i].toInt())
        return diff == 0 && got.size == hash.size
    }
}
