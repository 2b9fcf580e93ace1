/*
 * Builds ContentKey views over local items, streams and remote entries, and verifies a file
 * against such a key. Verification is split into a size check and a digest check, which
 * ArchiveVerifier runs in that order. The digest check goes through every entry and hashes the
 * whole file once per recognised algorithm. Unknown algorithms are only logged, and the check
 * fails if none is recognised. Message texts and field keys come from a table of 21 strings
 * decoded once, when the companion is initialised.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.security.MessageDigest
import org.tinylog.a.W7

class PackageChecksums private constructor() {
    companion object {
        // Strings are kept encoded and decoded once when the class loads
        private val strings: Array<String> = decodeTable()

        @JvmStatic
        fun fromLocalArchive(archive: Item): ContentKey {
            return LocalArchiveInfo(archive)
        }

        @JvmStatic
        fun fromStream(channel: AppInfoLite): ContentKey {
            return StreamArchiveInfo(channel)
        }

        @JvmStatic
        internal fun wrapEntry(entry: fR): RemoteArchiveInfo {
            return RemoteArchiveInfo(entry)
        }

        @JvmStatic
        internal fun readEntries(entry: fR): List<CipherSpec> {
            // A missing list becomes an empty list, which verifyEntries then treats as a failure
            // rather than a pass.
            return entry.a(strings[2])?.map {
                    CipherSpec(ItemUtils.getString(it.a(strings[18])), ItemUtils.getString(it.a(strings[11])))
                } ?: listOf()
        }

        @JvmStatic
        private fun computeDigest(archive: File, digest: MessageDigest): String {
            // A directory or a missing path is reported through ErrorReporter2 instead of being
            // read.
            if (archive.isFile) {
                archive.inputStream().use {
                    // The buffer is 1 MiB. The loop ends at the first read that returns 0 or -1,
                    // and each read feeds only its filled part to the digest.
                    val buffer = ByteArray(1024 * 1024)
                    do {
                        val bytesRead = it.read(buffer)
                        if (bytesRead > 0) {
                            digest.update(buffer, 0, bytesRead)
                        }
                    } while (bytesRead > 0)
                }
            } else {
                ErrorReporter2.throwWrapped("${strings[3]}$archive")
            }
            // digest() also resets the MessageDigest, so the instance holds no data from this file
            // afterwards.
            return digest.digest().toHexadecimal()
        }

        @JvmStatic
        private fun verifyDigest(archive: File, digest: MessageDigest, value: String) {
            val actualValue = computeDigest(archive, digest)
            // The comparison ignores case, so hex values that differ only in letter case count as
            // equal.
            if (!value.equals(actualValue, true)) {
                ErrorReporter2.throwWrapped("${strings[1]}$archive${strings[12]}$value${strings[20]}$actualValue")
            }
            W7.b("${strings[14]}$archive${strings[9]}$value${strings[17]}$actualValue")
        }

        @JvmStatic
        private fun verifyEntries(contentKey: ContentKey, archive: File) {
            contentKey.entries.let {
                // Becomes true once any entry has a supported algorithm, so an empty list or a
                // list of only unknown algorithms reaches the failure below.
                var valid = false
                it.forEach { entry ->
                    val digest = when (entry.algorithm) {
                        // Each recognised entry gets a fresh MessageDigest, so entries share no
                        // state. Two supported entries mean the file is read twice.
                        strings[15] -> MessageDigest.getInstance(strings[4])
                        strings[16] -> MessageDigest.getInstance(strings[7])
                        else -> {
                            W7.c("${strings[0]}${entry.algorithm}${strings[8]}")
                            null
                        }
                    }
                    if (digest != null) {
                        verifyDigest(archive, digest, entry.value)
                        valid = true
                    }
                }
                if (!valid) {
                    ErrorReporter2.throwWrapped(strings[5])
                }
            }
        }

        @JvmStatic
        private fun verifySize(contentKey: ContentKey, archive: File) {
            contentKey.size.let {
                // File.length() returns 0 for a missing file, so a missing archive passes here
                // only when the expected size is also 0.
                val actualSize = archive.length()
                if (actualSize != it) {
                    ErrorReporter2.throwWrapped("${strings[10]}$it${strings[19]}$actualSize")
                }
            }
        }

        /**
         * The public entry points only delegate to the private checks and add no behaviour of
         * their own.
         */
        @JvmStatic
        fun checkSize(contentKey: ContentKey, archive: File) = verifySize(contentKey, archive)
        @JvmStatic
        fun checkEntries(contentKey: ContentKey, archive: File) = verifyEntries(contentKey, archive)

        // Splits the two encoded blobs into length-prefixed chunks and decodes each one
        private fun decodeTable(): Array<String> {
            // The first chunk of each blob has a fixed length: 5 for the first blob and 9 for the
            // second. After each chunk, the next character holds the length of the following
            // chunk.
            val table = arrayOfNulls<String>(21)
            var index = 0
            var blob = ""
            var key = 46
            var chunkLength = '\u0005'.code
            var position = -1
            var lastBlob = false
            while (true) {
                // Starting at -1, this increment lands on 0 for the first chunk and later skips
                // each length character.
                position++
                table[index++] = decodeString(key, unmaskShort(blob.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < blob.length) {
                    chunkLength = blob[position].code
                    continue
                }
                // After the first blob ends, the loop restarts on the second blob with key 32. It
                // stops when the second blob is used up.
                if (lastBlob) {
                    break
                }
                lastBlob = true
                blob = ""
                key = 32
                chunkLength = '\t'.code
                position = -1
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun unmaskShort(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character string gets the fixed XOR mask; longer strings are left as they
            // are.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            return chars
        }

        /**
         * Same scheme as in the other key classes, with its own salts: key XOR salt per character,
         * with the salt repeating every seven positions.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 125
                    1 -> 63
                    2 -> 119
                    3 -> 17
                    4 -> 22
                    5 -> 20
                    else -> 88
                }
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
