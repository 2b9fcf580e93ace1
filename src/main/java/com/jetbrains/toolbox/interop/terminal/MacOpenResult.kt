/*
 * The outcome of an open call: accepted, or rejected with an optional cause.
 */
package com.jetbrains.toolbox.interop.terminal

internal sealed interface MacOpenResult {
    data object Accepted : MacOpenResult
    data class Rejected(val cause: Throwable? = null) : MacOpenResult
}
