/*
 * Raises ToolboxException from one or many causes. throwWithSuppressed attaches each extra
 * throwable as suppressed, and throwWrapped sets a single cause. throwAll chooses between them by
 * how many errors it gets. Message text comes from a file-level string table that buildStrings
 * fills once, when the file loads.
 */
package com.jetbrains.toolbox

private val strings = buildStrings()

fun throwWithSuppressed(message: String, suppressed: List<Throwable> = listOf()): Nothing {
    throw ToolboxException(message).also {
        suppressed.forEach { e -> it.addSuppressed(e) }
    }
}

fun throwWrapped(message: String, source: Throwable): Nothing = throw ToolboxException(message, source)

@Deprecated("Please update the user code to avoid this function call", level = DeprecationLevel.WARNING)
fun throwAll(errors: List<Throwable>): Nothing {
    // An empty list throws a fixed message. A single error becomes the cause, and its message is
    // replaced by a stored prefix plus the class name when it has none.
    when {
        errors.isEmpty() ->
            throwWithSuppressed(strings[2])

        errors.size == 1 ->
            errors.single().let {
                throwWrapped(it.message ?: strings[0] + it.javaClass.name, it)
            }
    }

    // Errors with a null message add no text but are still attached as suppressed.
    val messages = mutableListOf<String>().also { list ->
        errors.forEach { error -> error.message?.let { list.add(it) } }
    }

    throwWithSuppressed(messages.joinToString(strings[3]), errors)
}

private fun buildStrings(): Array<String> {
    val result = ArrayList<String>()
    unpack("", 15, 70, result)
    unpack("", 7, 63, result)
    return result.toTypedArray()
}

// Every chunk after the first is preceded by a character holding its length.
private fun unpack(blob: String, firstLength: Int, key: Int, into: MutableList<String>) {
    var length = firstLength
    // Starting at -1 makes the first increment land on 0, and later increments step past the
    // length character.
    var pos = -1
    while (true) {
        pos++
        into.add(decode(key, keyChars(blob.substring(pos, pos + length))))
        pos += length
        if (pos >= blob.length) return
        length = blob[pos].toInt()
    }
}

private fun keyChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x19).toChar()
    }
    return chars
}

// Reverses the per-character XOR applied to the stored string constants.
private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 107
            1 -> 69
            2 -> 21
            3 -> 71
            4 -> 63
            5 -> 12
            else -> 25
        }
        // The mask cycles every 7 positions, so index 8 reuses the mask of index 1, which is 69.
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
