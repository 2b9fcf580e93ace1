/*
 * Builds ChainedException instances from a message or a list of throwables and throws them, so
 * every function here returns Nothing. Fixed message texts come from the messages table, decoded
 * when the file loads.
 */
package com.jetbrains.toolbox

@Deprecated("Please update the user code to avoid this function call", level = DeprecationLevel.WARNING)
fun throwCombined(responses: List<Throwable>): Nothing {
    // An empty list throws with a fixed message and no suppressed entries.
    if (responses.isEmpty()) {
        combineErrors(messages[0])
    }
    if (responses.size == 1) {
        // A single throwable becomes the cause; if its message is null, the text is a fixed prefix
        // plus its class name.
        with(responses.single()) {
            wrapError(message ?: messages[2] + javaClass.name, this)
        }
    }
    // Null messages are dropped from the text, but every throwable is still attached as
    // suppressed; for example, three errors with one null message give two joined messages and
    // three suppressed entries.
    val errors = responses.mapNotNull { it.message }
    combineErrors(errors.joinToString(messages[6]), responses)
}

 fun combineErrors(message: String, responses: List<Throwable> = emptyList()): Nothing {
    throw ChainedException(message).apply {
        responses.forEach { addSuppressed(it) }
    }
}

fun wrapError(message: String, t: Throwable): Nothing {
    throw ChainedException(message, t)
}

// The message table is kept XOR-encoded in two length-prefixed segments and decoded on load.
private val messages: Array<String> = unpackStrings()

private fun unpackStrings(): Array<String> {
    val table = arrayOfNulls<String>(7)
    var count = 0
    for ((packed, firstLength, key) in listOf(Triple("", 31, 75), Triple("", 10, 88))) {
        var length = firstLength
        var index = 0
        while (true) {
            table[count++] = decode(key, prepare(packed.substring(index, index + length)))
            index += length
            if (index >= packed.length) break
            length = packed[index++].code
        }
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

private fun prepare(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x21).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (position in chars.indices) {
        val mask = when (position % 7) {
            0 -> 65
            1 -> 46
            2 -> 88
            3 -> 64
            4 -> 8
            5 -> 29
            else -> 33
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
