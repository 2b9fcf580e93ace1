/*
 * Throws RequestCauseException in three ways: with one cause, with a message plus a list of
 * throwables passed to oC.a, or combined from a list of errors. throwCombined chooses between the
 * first two by list size, taking messages from a string table that is decoded when the object is
 * initialized. Every public method returns Nothing, so each call always ends in a throw.
 */
package com.jetbrains.toolbox

import kotlin.aA
import kotlin.b.pM
import kotlin.oC
import kotlin.oy

object ErrorThrower {
    /**
     * Throws RequestCauseException with message and the throwable given as its second constructor
     * argument.
     */
    @JvmStatic
    fun throwWithCause(message: String, suppressed: Throwable): Nothing {
        throw RequestCauseException(
            message,
            suppressed
        )
    }

    /**
     * The list defaults to pM.a(), and an empty list produces a bare exception carrying only the
     * message.
     */
    @JvmStatic
    fun throwWithSuppressed(message: String, suppressed: List<Throwable> = pM.a()): Nothing {
        val guard = Guard.keys()
        val combined = RequestCauseException(message)
        for (throwable in suppressed) {
            // Hands the new exception and each throwable, in list order, to oC.a before throwing.
            oC.a(
                combined,
                throwable
            )
            if (guard != null) break
        }
        throw combined
    }

    /**
     * Throws one exception for several errors, joining their messages and attaching them as suppressed.
     * A single error is wrapped as the cause instead.
     */
    @JvmStatic
    @oy(
        a = "Please update the user code to avoid this function call",
        c = aA.WARNING
    )
    fun throwCombined(suppressed: List<Throwable>): Nothing {
        val guard = Guard.keys()
        // An empty list throws with the fixed message strings[4].
        if (suppressed.isEmpty()) throwWithSuppressed(strings[4])
        if (suppressed.size == 1) {
            val root = suppressed.first()
            // A null message is replaced by strings[5] followed by the error's class name.
            val msg = root.message ?: (strings[5] + root.javaClass.name)
            throwWithCause(msg, root)
        }
        val messages: MutableList<String> = ArrayList()
        // Errors with a null message are skipped. For example, with three errors where one has no
        // message, two messages are joined with strings[1], but all three still go to
        // throwWithSuppressed.
        for (t in suppressed) {
            val msg = t.message
            if (msg != null) {
                messages.add(msg)
            }
            if (guard != null) break
        }
        val msg = messages.joinToString(strings[1])
        throwWithSuppressed(msg, suppressed)
    }

    // Scrambled string table, unpacked once when the class loads
    private val strings: Array<String> = run {
        // Seven slots, where the second unpack call continues at the count returned by the first.
        val table = arrayOfNulls<String>(7)
        val count = unpack("", 7, 88, table, 0)
        unpack("", 15, 16, table, count)
        @Suppress("UNCHECKED_CAST")
        table as Array<String>
    }

    /**
     * Reads chunks whose lengths are given by firstChunk and then by each preceding length char,
     * decrypting each one into the next table slot, and returns the next free index.
     */
    private fun unpack(packed: String, firstChunk: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        val length = packed.length
        var chunk = firstChunk
        var offset = -1
        while (true) {
            offset++
            table[count++] = decrypt(key, toChars(packed.substring(offset, offset + chunk)))
            offset += chunk
            if (offset >= length) return count
            chunk = packed[offset].code
        }
    }

    /**
     * A single-char chunk is XORed with 0x35 first.
     */
    private fun toChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x35).toChar()
        }
        return chars
    }

    /**
     * The salt cycles every 7 chars, so the char at index 7 uses the same salt as index 0, which
     * with key 88 means XOR with 88 xor 13.
     */
    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 13
                1 -> 71
                2 -> 68
                3 -> 28
                4 -> 30
                5 -> 126
                else -> 53
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
