/*
 * Both errorResult overloads always throw ResultException and return Nothing. The list overload
 * attaches each throwable through addSuppressed.
 */
package com.jetbrains.toolbox

fun errorResult(
    message: String,
    suppressed: Throwable
): Nothing = throw ResultException(message, suppressed)

fun errorResult(
    message: String,
    suppressed: List<Throwable> = emptyList()
): Nothing {
    val err = ResultException(message)
    suppressed.forEach(err::addSuppressed)
    throw err
}
