package com.jetbrains.toolbox

import kotlin.DeprecationLevel

/**
 * Execute the action as the lambda, automatically converting any error to a thrown [ResultException].
 */
inline fun <T> wrapError(errorMessagePrefix: String, action: () -> T): T {
    try {
        return action()
    } catch (error: Throwable) {
        errorResult("$errorMessagePrefix${strings[7]}${error.message}", error)
    }
}

/**
 * Converts a set of exceptions into a thrown [ResultException].
 *
 * A single error gives its own message and becomes the cause. Otherwise the
 * messages of all errors are joined into the main message and all errors are
 * added as suppressed to it.
 */
@Deprecated("Please update the user code to avoid this function call",
    level = DeprecationLevel.WARNING)
fun errorResult(suppressed: List<Throwable>): Nothing {
    if (suppressed.isEmpty()) {
        errorResult(strings[5])
    }
    if (suppressed.size == 1) {
        val singleton = suppressed.first()

        errorResult(singleton.message ?: (strings[6] + singleton.javaClass.name),
            singleton)
    }
    val errors : List<String> = suppressed.mapNotNull {
        it.message
    }

    errorResult(errors.joinToString(strings[4]),
        suppressed)
}

/**
 * Throws a [ResultException] with the given message, with all the given errors
 * added as suppressed to it.
 */
fun errorResult(message: String, suppressed: List<Throwable> = listOf()): Nothing {
    val main = ResultException(message)
    for (subError: Throwable in suppressed) {
        main.addSuppressed(subError)
    }

    throw main
}

/**
 * Throws a [ResultException] with the given message and the given error as its cause.
 */
fun errorResult(message: String, suppressed: Throwable): Nothing {
    throw ResultException(message, suppressed)
}

@PublishedApi
internal val strings: Array<String> = StringCipher.xor(arrayOf(
    "\u0011\u007FX\u007FN", "\"\u000E\u000E\u0017\u000FZXOF\u000BV\u0001\u0014", "\u0014kxj\u001E\u007F5p\u0014\u0002\u001E", "\u0007\u0002&\u0014\u0011,^{\u0012\u0002\u0017", "",
    "ÐP¯",
    "$}×\u000E¦Kï\u0013j",
    "ÖÜ·v\r<Ñz\u0002\u000B\u001E}÷¢\u0014¢\u0018µ×\u0096@H«Î¶à\rpô½ÈC",
    "öÜoÉj`É~ïÒÓÊ\u0016L_ÓP",
    "a|\u000E\u0001yáø{£ºs",
),
    intArrayOf(Integer.valueOf(0xFC8597CA.toInt()), -1133764289, -1876261880, -315525108, Integer.valueOf(0xE0B041E2.toInt()), Integer.valueOf(0x8CB16C6E.toInt()), -1655023324, Integer.valueOf(0x9E00D45F.toInt()), -398673684, Integer.valueOf(0x8436053E.toInt())))
