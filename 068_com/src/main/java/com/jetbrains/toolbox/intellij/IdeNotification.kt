/*
 * Runs one IDE notification for a local feed item inside a named coroutine and logs unexpected
 * failures, while subclasses do the actual sending and waiting. showNotification builds the
 * coroutine name from a companion string table plus the item's channel, name and build, then calls
 * doSendNotificationAndWait. Equality and hashing rest only on the class and the application
 * directory, so two instances of one subclass for the same directory count as equal even if their
 * feed items differ. The string tables are decoded by XOR with a key and a salt that repeats every
 * seven characters.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalFeedItem
import java.io.InterruptedIOException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

abstract class IdeNotification(protected val local: LocalFeedItem) {

    /**
     * Identity key used by equals and hashCode.
     */
    val stateKey: String
        get() = local.applicationDir

    suspend fun showNotification() {
        withContext(CoroutineName("${strings[0]}${local.channel}${strings[1]}${local.feedItem.name}${strings[3]}${local.feedItem.build}")) {
            // coroutineScope waits for any children the subclass launches, and their failures are
            // rethrown into the catch below.
            coroutineScope {
                try {
                    doSendNotificationAndWait()
                } catch (e: Throwable) {
                    // Interruptions, and anything thrown once the scope is no longer active, are
                    // dropped silently; every other throwable is logged as a warning and not
                    // rethrown.
                    if (e !is InterruptedException && e !is InterruptedIOException && isActive) {
                        Logger.warn(e) { "${ErrorPrefix.errorPrefix}${e.message}" }
                    }
                }
            }
        }
    }

    /**
     * Should suspend until the notification is finished; it runs inside the named scope above.
     */
    protected abstract suspend fun doSendNotificationAndWait()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact class check keeps equals symmetric between different subclasses.
        if (javaClass != other?.javaClass) return false
        other as IdeNotification
        return stateKey == other.stateKey
    }

    override fun hashCode(): Int {
        // Matches equals, which compares only stateKey.
        return stateKey.hashCode()
    }

    companion object {
        /**
         * Decoded once, when the companion is initialized.
         */
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from packed chunks; each following chunk length is stored as a char before it.
        private fun decodeStrings(): Array<String> {
            val decodedStrings = Array(5) { "" }
            var decodedStringsIndex = 0
            var packed = ""
            var length = packed.length
            var partLength = 11
            var partIndex = -1
            var key = 68
            var secondGroup = false
            while (true) {
                // partIndex starts at -1 and points at a length char after each chunk, so this
                // step skips it; the first pass reads chars 0 to 10, and the next starts at 12.
                partIndex++
                val part = packed.substring(partIndex, partIndex + partLength)
                decodedStrings[decodedStringsIndex++] = decode(key, mask(part))
                partIndex += partLength
                // More chunks remain, so the char at partIndex gives the next chunk's length.
                if (partIndex < length) {
                    partLength = packed[partIndex].code
                    continue
                }
                if (secondGroup) {
                    break
                }
                // Switches to the second packed group, which has its own key and first chunk
                // length.
                packed = ""
                length = packed.length
                partLength = 3
                partIndex = -1
                key = 20
                secondGroup = true
            }
            return decodedStrings
        }

        private fun mask(part: String): CharArray {
            val chars = part.toCharArray()
            // Only single-char parts get this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Salts repeat every seven chars, so index 7 uses the same salt as index 0.
                val salt = when (index % 7) {
                    0 -> 121
                    1 -> 93
                    2 -> 39
                    3 -> 77
                    4 -> 60
                    5 -> 72
                    else -> 40
                }
                // XOR is its own inverse, so applying the same key and salt again gives back the
                // input.
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            // intern returns the shared pooled instance for equal text.
            return String(chars).intern()
        }
    }

    /**
     * Separate decoder with its own mask and salts; as an object it is initialized on first use,
     * which happens only when a warning is logged.
     */
    private object ErrorPrefix {
        val errorPrefix: String = decode(38, mask(""))

        private fun mask(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 43
                    1 -> 104
                    2 -> 13
                    3 -> 82
                    4 -> 47
                    5 -> 111
                    else -> 57
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
