/*
 * Turns failures into ResultException: wrapError runs an action and rethrows any Throwable with a
 * prefixed message, while the errorResult overloads build that exception and attach causes as
 * suppressed exceptions. Message fragments come from a table filled once when the file class
 * loads.
 */
package com.jetbrains.toolbox

import kotlin.DeprecationLevel

// String table, decoded when the file class is loaded
private val strings: Array<String> = Array(10) { "" }.also { table ->
    var index = 0
    for ((blob, firstLength, key) in listOf(Triple("", 15, 113), Triple("", 7, 88))) {
        var pos = 0
        var length = firstLength
        // The first entry uses the given length; each later entry's length is read from the
        // character before it.
        while (true) {
            table[index++] = decode(key, blob.substring(pos, pos + length))
            pos += length
            if (pos >= blob.length) break
            // each following entry is prefixed by its length
            length = blob[pos].code
            pos++
        }
    }
}

private fun decode(key: Int, text: String): String {
    val chars = text.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor 0x43).toChar()
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 59
            1 -> 27
            2 -> 117
            3 -> 39
            4 -> 118
            5 -> 50
            else -> 67
        }
        // The mask repeats every seven positions and is combined with the per-blob key.
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

internal fun <T> wrapError(errorMessagePrefix: String, action: () -> T): T = try {
    action()
} catch (t: Throwable) {
    // The caught Throwable is kept as the suppressed cause.
    errorResult("$errorMessagePrefix${strings[1]}${t.message}", t)
}

internal fun errorResult(message: String, suppressed: Throwable): Nothing {
    throw ResultException(message, suppressed)
}

/**
 * Throws a [ResultException] with all provided errors added as suppressed exceptions.
 */
internal fun errorResult(message: String, suppressed: List<Throwable> = emptyList()): Nothing {
    throw ResultException(message).also {
        suppressed.forEach { e ->
            it.addSuppressed(e)
        }
    }
}

@Deprecated("Please update the user code to avoid this function call", level = DeprecationLevel.WARNING)
internal fun errorResult(suppressed: List<Throwable>): Nothing {
    // Every errorResult call throws, so each later line runs only when the earlier checks fail.
    if (suppressed.isEmpty()) errorResult(strings[9])
    if (suppressed.size == 1) suppressed.first().let { errorResult(it.message ?: (strings[0] + it.javaClass.name), it) }
    // Errors without a message are left out of the text but still attached.
    errorResult(suppressed.mapNotNull { it.message }.joinToString(strings[5]), suppressed)
}
