/*
 * Turns a message, or a list of throwables, into a thrown ToolboxCauseException, so every public
 * function returns Nothing. failWithMessages picks a message based on how many throwables it gets,
 * then hands off to failWith or failWithAll. Its fixed texts come from the messages array, which
 * is built once by unmask and decode.
 */
package com.jetbrains.toolbox

object Failures {

    // Decoded from two encrypted, length-prefixed chunk sequences.
    private val messages: Array<String> = run {
        val result = Array(7) { "" }
        var count = 0
        var data = ""
        var length = data.length
        var chunk = 31
        var position = -1
        var key = 60
        var secondPart = false
        while (true) {
            position++
            result[count++] = decode(key, unmask(data.substring(position, position + chunk)))
            position += chunk
            if (position < length) {
                // Each chunk's length is read from the char that follows the previous chunk.
                chunk = data[position].code
                continue
            }
            if (secondPart) break
            data = ""
            length = data.length
            chunk = 7
            position = -1
            // The second part is decoded with a different key from the first.
            key = 54
            secondPart = true
        }
        result
    }

    fun failWith(message: String, suppressed: Throwable): Nothing {
        throw ToolboxCauseException(message, suppressed)
    }

    fun failWithAll(message: String, suppressed: List<Throwable> = emptyList()): Nothing {
        // Each throwable in suppressed is attached with addSuppressed, in list order, before the
        // throw. With the default empty list, nothing is attached.
        throw ToolboxCauseException(message).apply { suppressed.forEach { addSuppressed(it) } }
    }

    @Deprecated("Please update the user code to avoid this function call", level = DeprecationLevel.WARNING)
    fun failWithMessages(suppressed: List<Throwable>): Nothing {
        if (suppressed.isEmpty()) {
            // With no causes, this throws a fixed text and attaches nothing as suppressed.
            failWithAll(messages[0])
        } else if (suppressed.size == 1) {
            suppressed.first().let {
                // A cause with no message gets a fixed prefix followed by its class name.
                val message = it.message ?: messages[2] + it.javaClass.name
                failWith(message, it)
            }
        } else {
            // mapNotNull drops null messages, so three causes where one lacks a message yield two
            // joined texts. All three causes are still attached as suppressed.
            val causeMessages = suppressed.mapNotNull { it.message }
            failWithAll(causeMessages.joinToString(messages[3]), suppressed)
        }
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0xe).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 72
                1 -> 7
                2 -> 27
                3 -> 17
                4 -> 9
                5 -> 102
                else -> 14
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
