/*
 * Builds, once per process, the product identifier and user-agent string the app reports about
 * itself. A private table of strings is filled first by decodeTable. The init block then picks
 * entries from that table according to which operating system PlatformInfo reports. The started
 * flag is shared state that other code can read, but only this object can replace it.
 */
package com.jetbrains.toolbox

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object AppIdentity{
    val userAgent: String
    val productIdentifier: String

    var started: AtomicBoolean = AtomicBoolean(false)
        private set
    /**
     * This must stay declared above the init block. Kotlin runs property initializers and init
     * blocks in source order, so moving it lower would leave the table unset when init reads it.
     */
    private val strings: Array<String> = decodeTable()

    // Decodes the obfuscated string table
    private fun decodeTable(): Array<String> {
        // Each segment of the source text is preceded by a character whose code gives the
        // segment's length. Every character in the segment is XORed with a base mask and with a
        // value that cycles on the position modulo 7, and the result is interned and stored in the
        // next slot.
        val strings = Array(8) { "" }
        var index = 0
        var encoded = ""
        var length = encoded.length
        var key = '\u0007'
        var i = -1
        while (true) {
            i += 1
            var substr = encoded.substring(i, i + key.code)
            var hash = 92
            var isLastBlock = -1
            while (true) {
                val chars = substr.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code.xor(83)).toChar()
                }
                val xor = hash
                val size = chars.size
                var j = 0
                while (j < size) {
                    chars[j] = (chars[j].code.xor(xor xor when ((j * 1).rem(7)) {
                        0 -> 24
                        1 -> 37
                        2 -> 72
                        3 -> 74
                        4 -> 28
                        5 -> 76
                        else -> 83
                    })).toChar()
                    j += 1
                }

                val decoded = String(chars).intern()
                if (isLastBlock == 0) {
                    strings[index++] = decoded
                    i += key.code
                    if (i < length) {
                        key = encoded[i]
                    } else {
                        return strings
                    }
                } else {
                    strings[index++] = decoded
                    i += key.code
                    if (i < length) {
                        key = encoded[i]
                        break
                    }

                    // The first source is used up, so reading moves to a second source whose first
                    // segment has a fixed length of 5. Segments from this source use the base mask
                    // set just below instead of the first one.
                    encoded = ""
                    length = encoded.length
                    key = '\u0005'
                    i = -1
                }
                hash = 97
                i += 1
                substr = encoded.substring(i, i + key.code)
                isLastBlock = 0
            }
        }
    }

    init {
        // Linux is tested before macOS and Windows, and any other OS gets the fallback entry.
        productIdentifier = when {
            PlatformInfo.isLinuxOs -> strings[6]
            PlatformInfo.isMacOs -> strings[2]
            PlatformInfo.isWindowsOs -> strings[4]
            else -> strings[0]
        }

        userAgent = when {
            PlatformInfo.isLinuxOs -> {
                // On Linux, the feature set's name, lowercased with the default locale, and its
                // value follow a slash. trim drops surrounding whitespace, such as the space left
                // when the value prints as empty.
                val featureSet = FileUtils.getFeatureSet()
                "$productIdentifier/${featureSet.name.lowercase(Locale.getDefault())} ${featureSet.value}".trim()
            }
            // On macOS and Windows, a system property whose name comes from the table is appended
            // after a space.
            PlatformInfo.isMacOs || PlatformInfo.isWindowsOs -> {
                "$productIdentifier ${System.getProperty(strings[3])}"
            }
            else -> productIdentifier
        }
    }
}
