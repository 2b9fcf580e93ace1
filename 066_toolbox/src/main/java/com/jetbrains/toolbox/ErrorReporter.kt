/*
 * Throws WrappedException in one of three shapes: with a single cause, with a list of suppressed
 * throwables, or, through throwCombined, in a shape chosen by the list's size. The messages table
 * is filled once, from two blocks, and supplies the fixed texts that throwCombined uses.
 */
@file:JvmName("ErrorReporter")

package com.jetbrains.toolbox

// Two encoded blocks, each split into length-prefixed pieces and decoded with the block's own key.
private val messages: Array<String> = run {
    val table = Array(7) { "" }
    var count = 0
    // Seven slots are shared by both blocks. The first block fills from index 0 and the second
    // continues from where count stopped.
    for ((block, firstLength, key) in listOf(Triple("", 7, 82), Triple("", 10, 37))) {
        var length = firstLength
        var position = 0
        while (true) {
            table[count++] = decodeChars(key, prepareChars(block.substring(position, position + length)))
            position += length
            if (position >= block.length) break
            length = block[position].code
            position++
        }
    }
    table
}

public fun throwWithCause(message: String, suppressed: Throwable): Nothing {
    throw WrappedException(message, suppressed)
}

/**
 * Throwables are attached in list order. With the default empty list, the exception carries
 * nothing suppressed.
 */
public fun throwWithSuppressed(message: String, suppressed: List<Throwable> = listOf()): Nothing {
    val exception = WrappedException(message)
    for (e in suppressed) {
        exception.addSuppressed(e)
    }

    throw exception
}

@Deprecated("Please update the user code to avoid this function call", level = DeprecationLevel.WARNING)
public fun throwCombined(suppressed: List<Throwable>): Nothing {
    when {
        // An empty list throws with a fixed message and no suppressed throwables.
        suppressed.isEmpty() -> throwWithSuppressed(messages[3])
        suppressed.size == 1 -> {
            with(suppressed.single()) {
                // A single throwable becomes the cause. A null message is replaced by a fixed
                // prefix joined to the runtime class name.
                throwWithCause(message ?: "${messages[1]}${this::class.java.name}", this)
            }
        }
        else -> {
            // Throwables with a null message add nothing to the joined text but are still
            // attached. With three throwables, one lacking a message, two messages are joined.
            throwWithSuppressed(suppressed.mapNotNull { it.message }.joinToString(messages[4]), suppressed)
        }
    }
}

// A one-character piece gets its character flipped before decoding.
private fun prepareChars(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x3e).toChar()
    }
    return chars
}

// XORs every character with the key and a mask cycling over seven positions.
private fun decodeChars(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 119
            1 -> 51
            2 -> 57
            3 -> 86
            4 -> 86
            5 -> 101
            else -> 62
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
