/*
 * Keeps passwords in one file as a map from service to account to encoded password, encrypted with
 * a key derived from key material taken from a system property or a built-in string. Each read or
 * write decrypts the whole file, changes the map if needed, then re-encrypts and writes it all
 * back. createCipher builds the cipher for both directions. decryptStore and encryptStore turn any
 * failure into an empty store or empty bytes. Algorithm names, the property name and log text come
 * from a string table the companion object builds once at class load.
 */
package com.jetbrains.toolbox.keychain

import b.b.GW
import b.b.c.II
import b.b.c.Is
import b.b.c.Iz
import com.jetbrains.toolbox.ProductInfo2
import com.jetbrains.toolbox.getJsonConfig
import java.io.File
import java.security.spec.KeySpec
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.tinylog.a.W7

class EncryptedSettingsStore(private val settingsFile: File) : CredentialStore {

    override val isEnabled = true

    /**
     * The salt is the same for every instance, so one process can decrypt a file written by
     * another that uses the same key material.
     */
    private val salt: ByteArray = byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f)

    /**
     * Sets the shared backend mode to one more than getModeCode() when ProductInfo2.current() is
     * non-null; createCipher reads it back through getMode().
     */
    init {
        val mode = SecretServiceBackend.getModeCode()
        if (ProductInfo2.current() != null) {
            SecretServiceBackend.setMode(mode + 1)
        }
    }

    /**
     * A missing service or account gives null. The store is re-encrypted and written back even on
     * a plain read, so a file that decryptStore emptied is replaced by an encrypted empty store.
     */
    override fun readPassword(service: String, account: String): String? = try {
        val secretKey = keyMaterial
        val encryptedStore = settingsFile.readBytes()
        val decodeStore = secretKey.decryptStore(encryptedStore)
        val serviceStore = decodeStore[service]
        val password = serviceStore?.b()?.get(account)?.let { Iz.b(it) }
        settingsFile.writeBytes(secretKey.encryptStore(decodeStore))
        // keyMaterial builds a new array on each access, so this clears only this copy.
        secretKey.fill(0)

        password
    } catch (t: Throwable) {
        W7.i.d(t, strings[18])
        null
    }

    override fun writePassword(service: String, account: String, password: String) {
        try {
            // The map is made mutable so the service entry can be replaced; computeIfAbsent
            // inserts an empty store for an unknown service.
            val decodeStore = keyMaterial.decryptStore(settingsFile.readBytes()).d().toMutableMap()
            val serviceStore = decodeStore
                .computeIfAbsent(service, EmptyStoreFunction)
                .b()
                .d()
                .toMutableMap()
            // Overwrites any earlier password for the same account.
            serviceStore[account] = Iz.a(password)
            decodeStore[service] = Is(serviceStore)

            settingsFile.writeBytes(keyMaterial.encryptStore(Is(decodeStore)))
            keyMaterial.fill(0)
        } catch (t: Throwable) {
            // Errors are only logged, and nothing is rethrown to the caller.
            W7.i.d(t, strings[3])
        }
    }

    private val keyMaterial: ByteArray
        private get() {
            val keyMaterial: String =
                System.getProperty(strings[23]) ?: strings[19]

            return keyMaterial.toByteArray(Charsets.UTF_8)
        }

    /**
     * Each key byte is widened to a char, so UTF-8 byte 0xC3 (-61) becomes U+FFC3. PBEKeySpec
     * stretches the password with the fixed salt over 65536 iterations into a 256-bit key. A store
     * written under mode 0 uses a one-char password, so it cannot be read under another mode.
     */
    private fun createCipher(secretKey: ByteArray, mode: Int): Cipher {
        val sslAcceptMode: Int = SecretServiceBackend.getMode()
        val passwordChars = ArrayList<Char>(secretKey.size)
        for (keyByte in secretKey) {
            passwordChars.add(keyByte.toChar())
            // a zero mode keeps only the first byte of the key material
            if (sslAcceptMode == 0) break
        }
        val sslAcceptPush = passwordChars.toCharArray()
        val iv = ByteArray(16)
        val ivspec = IvParameterSpec(iv)
        val factory = SecretKeyFactory.getInstance(strings[2])
        val spec: KeySpec = PBEKeySpec(sslAcceptPush, salt, 65536, 256)
        val tmp = factory.generateSecret(spec)

        val secret = SecretKeySpec(tmp.encoded, strings[17])
        val cipher = Cipher.getInstance(strings[15])
        cipher.init(mode, secret, ivspec)
        return cipher
    }

    /**
     * Uses this array as key material. On a wrong key or unparsable content it logs, empties the
     * settings file and returns an empty store, so no exception leaves this method.
     */
    private fun ByteArray.decryptStore(encryptedStore: ByteArray): Is {
        return try {
            val cipher = createCipher(this, Cipher.DECRYPT_MODE)
            getJsonConfig()
                .a(cipher.doFinal(encryptedStore).toString(Charsets.UTF_8))
                .b()
        } catch (t: Throwable) {
            W7.i.d("${strings[11]}$t${strings[5]}")
            settingsFile.writeText("")

            Is(emptyMap())
        }
    }


    /**
     * On failure this returns an empty array, which callers write to the file as-is.
     */
    private fun ByteArray.encryptStore(store: Is): ByteArray {
        return try {
            val cipher = createCipher(this, Cipher.ENCRYPT_MODE)
            val jsonConfig = getJsonConfig()

            cipher.doFinal(jsonConfig.a(II.b as GW<Is>, store).toByteArray(Charsets.UTF_8))
        } catch (t: Throwable) {
            W7.i.d("${strings[14]}$t")
            ByteArray(0)
        }
    }

    companion object {
        /**
         * Slots 2, 15 and 17 name the key factory, cipher and key algorithm. Slots 23 and 19 give
         * the property name and its fallback, and the rest are log text.
         */
        private val strings: Array<String>

        /**
         * Only a one-char chunk is changed, by an XOR with 69; longer chunks pass through
         * unchanged.
         */
        private fun decodeChars(str: String): CharArray {
            val decoded = str.toCharArray()
            if (decoded.size < 2) {
                decoded[0] = (decoded[0].code xor 69.toByte().toInt()).toChar()
            }
            return decoded
        }

        /**
         * The mask cycles with index modulo 7. For key 47 at index 8 the mask is 56, so the char
         * is XORed with 47 xor 56 = 23.
         */
        private fun decodeString(key: Int, bytes: CharArray): String {
            for (i in bytes.indices) {
                val keyMask = when (i % 7) {
                    0 -> 67
                    1 -> 56
                    2 -> 84
                    3 -> 108
                    4 -> 82
                    5 -> 119
                    else -> 69
                }
                bytes[i] = (bytes[i].code xor (key xor keyMask)).toChar()
            }
            return String(bytes).intern()
        }

        // Unpacks the length-prefixed, XOR-encoded string table from two packed parts
        init {
            val decoded = arrayOfNulls<String>(24)
            var count = 0
            var packed = ""
            var packedLength = "".length
            // The first chunk is '5'.code = 53 chars long. After each chunk, the next char gives
            // the length of the chunk that follows and is skipped.
            var chunkLength = '5'.code
            var offset = 0
            var key = 47
            var secondPart = false

            while (true) {
                val chunk = packed.substring(offset, offset + chunkLength)
                decoded[count++] = decodeString(key, decodeChars(chunk))
                offset += chunkLength
                if (offset < packedLength) {
                    chunkLength = packed[offset].code
                    offset++
                } else if (!secondPart) {
                    packed = ""
                    packedLength = "".length
                    chunkLength = 7
                    offset = 0
                    key = 65
                    secondPart = true
                } else {
                    break
                }
            }

            // The cast holds only if the loop filled all 24 slots.
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }
    }
}
