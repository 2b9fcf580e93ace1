/*
 * Throws WrappedException in three forms: with a single cause, with a list of suppressed causes,
 * or built from a list of throwables. throwCombined chooses between the first two by list size.
 * Every function returns Nothing, so each call ends in a throw. Default messages for the empty and
 * single cases come from a table built once in the object initializer.
 */
package com.jetbrains.toolbox

object ThrowHelper {

    private val strings: Array<String>

    // Decodes the obfuscated string table in two passes with different keys.
    init {
        // Seven slots, filled in two passes with keys 97 and then 63.
        val decoded = arrayOfNulls<String>(7)
        var count = 0
        var data = ""
        var length = data.length
        var chunk = 10
        var pos = -1
        var key = 97
        var lastPass = false
        while (true) {
            pos++
            decoded[count++] = decode(key, prepare(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
                continue
            }
            if (lastPass) break
            data = ""
            length = data.length
            chunk = 7
            pos = -1
            key = 63
            lastPass = true
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
    }

    fun throwWrapped(msg: String, cause: Throwable): Nothing = throw WrappedException(msg, cause)

    /**
     * Each cause is added as a suppressed exception in list order; with the default empty list
     * only the message is thrown.
     */
    fun throwAllWithMessage(msg: String, causes: List<Throwable>  = emptyList()): Nothing {
        val exception = WrappedException(msg)
        causes.forEach { exception.addSuppressed(it) }
        throw exception
    }

    @Deprecated(message = "Please update the user code to avoid this function call", level = DeprecationLevel.WARNING)
    fun throwCombined(throwables: List<Throwable>): Nothing {
        // The empty and single cases both throw, so execution goes past them only for two or more
        // throwables.
        if (throwables.isEmpty()) {
            throwAllWithMessage(strings[3])
        }
        if (throwables.size == 1) {
            val throwable = throwables.first()
            // Uses the throwable's own message, or a table prefix plus its class name when the
            // message is null, and keeps the throwable as the cause.
            throwWrapped(
                throwable.message ?: (strings[2] + throwable::class.java.name),
                throwable
            )
        }
        val messages = mutableListOf<String>()
        // Null messages are skipped. For example, messages "a", null and "b" give "a" and "b"
        // joined by the table separator, while all three throwables are still attached as
        // suppressed.
        throwables.forEach { t: Throwable ->  t.message.run { if (this != null) messages.add(this) }  }
        val message = messages.joinToString(strings[4])
        throwAllWithMessage(message, throwables)
    }

    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x52).toChar()
        }
        return chars
    }

    /**
     * XORs each character with the key combined with a mask that repeats every 7 positions, then
     * interns the result.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 17
                1 -> 50
                2 -> 89
                3 -> 12
                4 -> 76
                5 -> 56
                else -> 82
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
