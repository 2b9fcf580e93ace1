/*
 * Keeps secrets per service and account in one file whose whole content is encrypted with a key
 * derived from a passphrase. Each lookup or store reads the file, decrypts and parses it, then
 * encrypts the result again and writes it back, so reads rewrite the file too. The passphrase
 * comes from a system property when set, else from a table entry. Errors are logged and swallowed:
 * lookups return null, stores do nothing, and an undecryptable file is emptied and treated as an
 * empty store.
 */
package com.jetbrains.toolbox.keychain

import b.b.GW
import b.b.c.II
import b.b.c.Iq
import b.b.c.Is
import b.b.c.Iz
import com.jetbrains.toolbox.JsonHelper
import java.io.File
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.tinylog.a.W7

/**
 * Always reports itself available; every call works directly on the file, with no cached state
 * between calls.
 */
internal class EncryptedSettings constructor(secureSettingsFile: File) : KeychainBackend {
    private val enabled: Boolean = true
    private val salt = byteArrayOf(0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f)
    private val settingsFile: File = secureSettingsFile

    override val isAvailable: Boolean
        get() = enabled

    override fun lookupPassword(serviceName: String, accountName: String): String? {
        try {
            val aesKey: ByteArray = getPassphrase()
            val service: Is = decryptStore(aesKey, settingsFile.readBytes())
            // A service with no entry gives null here, and the lookup then returns null.
            val map: Iq? = service.get(serviceName) as Iq?
            val accountSecrets: Is? = map?.b()
            val secret: String? = if (map == null || accountSecrets == null) null else {
                accountSecrets.get(accountName)?.let {
                    Iz.b(it)
                }
            }

            // re-encrypt the store and write it back
            settingsFile.writeBytes(encryptStore(aesKey, service))
            // Clears the key bytes, but only when no exception occurred before this point.
            aesKey.fill(0)
            return secret
        } catch (e: Throwable) {
            W7.i.d(e, strings[14])
            return null
        }
    }

    override fun storePassword(serviceName: String, accountName: String, password: String) {
        try {
            var aesKey: ByteArray = getPassphrase()
            var decryptedService: Is = decryptStore(aesKey, settingsFile.readBytes())

            // Copied into a mutable map so entries can be added or replaced before building a new
            // store.
            val secrets: MutableMap<String, Iq> = decryptedService.d().toMutableMap()
            // A new service gets an empty store from EmptyStoreFactory, so the account copy below
            // never starts from null.
            val accountSecrets = secrets.computeIfAbsent(serviceName, EmptyStoreFactory)
            val stringIq: MutableMap<String, Iq> = accountSecrets.b().d().toMutableMap()

            // An existing entry for the same account is overwritten, so a repeated store replaces
            // the earlier password.
            stringIq.put(accountName, Iz.a(password))
            secrets.put(serviceName, Is(stringIq))

            // Writes the whole rebuilt store, so any other services and accounts read above are
            // kept.
            settingsFile.writeBytes(encryptStore(aesKey, Is(secrets)))
            aesKey.fill(0)
        } catch (e: Throwable) {
            W7.i.d(e, strings[13])
        }
    }

    private fun getPassphrase(): ByteArray {
        val override: String? = System.getProperty(strings[11])
        // The property value wins whenever it is set, including when it is blank.
        return (override ?: strings[5]).toByteArray()
    }

    /**
     * Encryption and decryption build the same key and IV from the same passphrase, which is what
     * lets a file written by one call be read by the next.
     */
    private fun createCipher(passphrase: ByteArray, opmode: Int): Cipher {
        val iterationCount = 65536
        val iv = ByteArray(16)
        val ivParameterSpec = IvParameterSpec(iv)
        val pbKeySpec =
            PBEKeySpec(passphrase.map(Byte::toChar).toCharArray(), salt, iterationCount, 256)
        val keyFac = SecretKeyFactory.getInstance(strings[6])
        val key = keyFac.generateSecret(pbKeySpec)
        val secret = SecretKeySpec(key.encoded, strings[23])
        val cipher = Cipher.getInstance(strings[18])
        cipher.init(opmode, secret, ivParameterSpec)
        return cipher
    }

    private fun encryptStore(passphrase: ByteArray, store: Is): ByteArray {
        return try {
            val aes = createCipher(passphrase, Cipher.ENCRYPT_MODE)
            val serialized = JsonHelper.getConfig().a(II.b as GW<Is>, store)
            return aes.doFinal(serialized.toByteArray())
        } catch (e: Throwable) {
            W7.i.d(strings[4] + e)
            // An empty result is still written by the callers, which leaves the file empty.
            ByteArray(0)
        }
    }

    private fun decryptStore(passphrase: ByteArray, data: ByteArray): Is {
        return try {
            val aes = createCipher(passphrase, Cipher.DECRYPT_MODE)

            JsonHelper.getConfig().a(String(aes.doFinal(data))).b()
        } catch (e: Throwable) {
            W7.i.d(strings[9] + e + strings[8])
            // Erases the file, so its earlier contents are lost and the caller starts from an
            // empty store.
            settingsFile.writeText("")
            Is(mapOf())
        }
    }

    companion object {
        /**
         * Built once, when the class is first loaded, and shared by every instance.
         */
        private val strings: Array<String> = decodeStrings()

        // Builds the string table by unmasking its encoded chunks
        private fun decodeStrings(): Array<String> {
            // Holds 24 slots, matching the highest index used in this class, which is 23.
            val decoded = Array(24) { "" }
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = '\u0007'.toInt()
            var pos = -1
            // Reads two blocks in turn, the first unmasked with key 101 and the second with key
            // 72; within a block, each chunk's length is the char just before it.
            outer@ while (true) {
                var key = 101
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var lastBlock = false
                while (true) {
                    val value = unmask(key, toMaskedChars(chunk))
                    decoded[count++] = value
                    pos += chunkLength
                    if (lastBlock) {
                        if (pos < length) {
                            chunkLength = data[pos].toInt()
                        } else {
                            return decoded
                        }
                    } else {
                        if (pos < length) {
                            chunkLength = data[pos].toInt()
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunkLength = '\u0012'.toInt()
                        pos = -1
                    }
                    key = 72
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    lastBlock = true
                }
            }
        }

        private fun toMaskedChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-char chunk gets an extra XOR with 0x18 before the shared unmasking.
                chars[0] = (chars[0].toInt() xor 0x18).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven positions and is XORed with the block key, so
                // position 7 uses the same mask as position 0.
                val mask = when (i % 7) {
                    0 -> 49
                    1 -> 22
                    2 -> 93
                    3 -> 9
                    4 -> 34
                    5 -> 25
                    else -> 24
                }
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            // Interned so equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
