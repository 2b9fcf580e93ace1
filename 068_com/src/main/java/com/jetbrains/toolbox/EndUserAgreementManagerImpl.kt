/*
 * Tracks whether the user has accepted the current end-user agreement by comparing the version on
 * the first line of a bundled text resource with a version stored through XmlUtilExa under
 * keyName. Reading accepted builds the current version once, but reads the stored one again on
 * every access. Setting true saves the current version, and on Windows also writes it to a
 * registry value. Setting false logs, deletes a registry value on Windows and ends the process.
 * Every literal comes from companion tables that are XOR-decoded from length-prefixed chunks when
 * the class is initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import java.io.StringReader
import kotlin.text.Charsets
import org.tinylog.kotlin.Logger

class EndUserAgreementManagerImpl(private val keyName: String = STRINGS[6])
    : EndUserAgreementManager {

    /**
     * Built once: the first line of euaText has both VERSION_STRINGS entries removed and is
     * trimmed, and an empty text gives Version.ZERO.
     */
    private val actualPrivacyPolicyVersion : Version by lazy {
        val privacyPolicyText = euaText
        if (privacyPolicyText.isEmpty())
            Version.ZERO
        else
            Version(StringReader(privacyPolicyText).use {
                it.buffered().readLine().replace(VERSION_STRINGS[0], "")
                    .replace(VERSION_STRINGS[1], "").trim()
            })
    }

    override var accepted: Boolean
        get() {
            // Only major versions are compared, so a stored 2.1 still accepts an actual 2.4, while
            // an actual 3.0 needs a new acceptance.
            return actualPrivacyPolicyVersion.majorVersion() <= lastAcceptedPrivacyPolicyVersion.majorVersion()
        }
        set(value) {
            if (value) {
                Logger.info(STRINGS[7])
                // The same string goes to the XML store that lastAcceptedPrivacyPolicyVersion
                // reads and, on Windows, to the registry.
                val actualVersion = actualPrivacyPolicyVersion.toString()
                XmlUtilExa.writeValue(STRINGS[4], keyName , actualVersion)
                if (OS.isWindows()) {
                    Win32Integration.writeRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU, PRIVACY_POLICY_REGISTRY_PATH_RESHARPER, PRIVACY_POLICY_REGISTRY_KEY_RESHARPER, actualVersion)
                }
            } else {
                Logger.error(STRINGS[0])
                if (OS.isWindows()) {
                    Win32Integration.deleteRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU, STRINGS[3], STRINGS[1])
                }
                // The throw below runs only if System.exit returns normally.
                System.exit(1)
                throw RuntimeException(STRINGS[2])
            }
        }

    /**
     * Not cached, so a new value written by the setter is seen at once; a missing value becomes an
     * empty version string.
     */
    private val lastAcceptedPrivacyPolicyVersion : Version get() = Version(XmlUtilExa.readValue(STRINGS[5], keyName) ?: "")

    /**
     * Loaded once through the thread's context class loader; a missing resource gives an empty
     * text and so version ZERO.
     */
    override val euaText: String by lazy {
        Thread.currentThread().contextClassLoader.getResourceAsStream(EUA_TEXT_STRINGS[0])
            ?.use { String(it.readAllBytes(), Charsets.UTF_8) } ?: ""
    }

    companion object {
        private val STRING_MASKS = intArrayOf(57, 117, 120, 2, 119, 80, 19)
        private val VERSION_STRING_MASKS = intArrayOf(6, 92, 68, 33, 115, 67, 99)
        private val EUA_TEXT_STRING_MASKS = intArrayOf(4, 18, 122, 31, 44, 89, 65)

        // The encoded table is made of two segments, each decoded with its own key.
        private val STRINGS: Array<String> = run {
            val strings = Array(11) { "" }
            var stringIndex = 0
            var encoded = ""
            var length = "".length
            var chunkLength = '0'.code
            var key = 41
            var secondSegment = false
            var position = -1
            // One loop decodes two segments: when the first runs out, the state is reset to the
            // second segment, with its own first length and key, and running out again ends the
            // loop.
            while (true) {
                position++
                strings[stringIndex++] = decode(key, encoded.substring(position, position + chunkLength), STRING_MASKS)
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                } else if (!secondSegment) {
                    encoded = ""
                    length = "".length
                    chunkLength = '\u001b'.code
                    key = 40
                    position = -1
                    secondSegment = true
                } else {
                    break
                }
            }
            strings
        }

        private val VERSION_STRINGS: Array<String> = decodeTable(3, "", 5, 9, VERSION_STRING_MASKS)

        private val EUA_TEXT_STRINGS: Array<String> = decodeTable(2, "", '\b'.code, 47, EUA_TEXT_STRING_MASKS)

        private val PRIVACY_POLICY_REGISTRY_KEY_RESHARPER = STRINGS[8]
        private val PRIVACY_POLICY_REGISTRY_PATH_RESHARPER = STRINGS[9]

        // Each chunk is preceded by a character holding the length of the next chunk.
        private fun decodeTable(size: Int, encoded: String, firstChunkLength: Int, key: Int, masks: IntArray): Array<String> {
            val strings = Array(size) { "" }
            var stringIndex = 0
            val length = encoded.length
            var chunkLength = firstChunkLength
            var position = -1
            // Position starts at -1, so the increment skips each length character; after a chunk,
            // the character at position gives the next length.
            while (true) {
                position++
                strings[stringIndex++] = decode(key, encoded.substring(position, position + chunkLength), masks)
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = encoded[position].code
            }
            return strings
        }

        /**
         * Each character is XORed with key xor masks[index % 7]; a one-character chunk is first
         * XORed with masks[6] as well.
         */
        private fun decode(key: Int, chunk: String, masks: IntArray): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor masks[6]).toChar()
            }
            for (index in chars.indices) {
                chars[index] = (chars[index].code xor (key xor masks[index % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
