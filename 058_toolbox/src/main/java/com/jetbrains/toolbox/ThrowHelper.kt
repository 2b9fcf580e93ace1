/*
 * Throws ChainedException in three shapes: wrapping one cause, carrying a list as suppressed
 * exceptions, or picking between these based on how many exceptions a list holds. Each returns
 * Nothing, so callers can use them as expressions and later code is known not to run. The fixed
 * texts come from the messages table, which is unpacked when the object initialises.
 */
package com.jetbrains.toolbox

object ThrowHelper {

    private val messages: Array<String> = unpack()

    fun fail(message: String, cause: Throwable): Nothing {
        throw ChainedException(message, cause)
    }

    /**
     * Each throwable is added as suppressed, in list order; the default empty list gives an
     * exception with none.
     */
    fun failWithSuppressed(message: String, suppressed: List<Throwable> = listOf()): Nothing {
        val exception = ChainedException(message)
        suppressed.forEach { exception.addSuppressed(it) }

        throw exception
    }

    @Deprecated("Please update the user code to avoid this function call")
    fun failWithMessages(exceptions: List<Throwable>): Nothing {
        // An empty list throws with a fixed table message; because that call returns Nothing, the
        // checks below are never reached.
        if (exceptions.isEmpty()) {
            failWithSuppressed(messages[6])
        }

        if (exceptions.size == 1) {
            val exception = exceptions.first()
            // A single exception without a message falls back to table text plus its JVM class
            // name, and that exception becomes the cause.
            val message = exception.message ?: "${messages[0]}${exception::class.java.name}"

            fail(message, exception)
        }

        val messageList = mutableListOf<String>()

        // Exceptions with a null message are left out of the joined text but are still attached as
        // suppressed. For example, three exceptions, one without a message, give two joined
        // messages and three suppressed.
        exceptions.forEach { exception ->
            exception.message?.let { messageList.add(it) }
        }

        failWithSuppressed(messageList.joinToString(separator = messages[5]), exceptions)
    }

    // The string table is packed into length-prefixed segments; only the first segment's length is given apart.
    private fun unpack(): Array<String> {
        val table = ArrayList<String>(7)
        // The reads above by index (0, 5, 6) depend on the segment order fixed by these two calls.
        readSegments("", 15, 48, table)
        readSegments("", 2, 53, table)
        return table.toTypedArray()
    }

    private fun readSegments(packed: String, firstLength: Int, key: Int, table: MutableList<String>) {
        var length = firstLength
        var position = 0
        while (true) {
            table.add(decode(key, prepare(packed.substring(position, position + length))))
            position += length
            if (position >= packed.length) return
            length = packed[position].code
            position++
        }
    }

    private fun prepare(segment: String): CharArray {
        val chars = segment.toCharArray()
        // Only a one-char segment is flipped with 0x30 before decoding.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x30).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 4
                1 -> 123
                2 -> 123
                3 -> 89
                4 -> 127
                5 -> 124
                else -> 48
            }
            // The mask cycles every 7 chars, so index 7 reuses mask 4.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
