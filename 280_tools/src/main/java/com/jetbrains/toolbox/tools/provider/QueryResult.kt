package com.jetbrains.toolbox.tools.provider

/**
 * Represents the outcome of a query.
 *
 * Distinguishes between:
 * - [Found]: the data was retrieved, together with its version.
 * - [NotFound]: the query succeeded but no data was present; only the version is known.
 * - [Error]: a failure prevented the query from completing.
 */
sealed interface QueryResult<out T> {
    data class Found<out T>(val data: T, val dataVersion: Long) : QueryResult<T>
    /**
     * Nothing plus the covariant T lets NotFound and Error serve as any QueryResult<T>.
     */
    data class NotFound(val dataVersion: Long) : QueryResult<Nothing>
    data class Error(val cause: Throwable) : QueryResult<Nothing>

    /**
     * Returns a pair of the data and version for [Found] and [NotFound],
     * or `null` for [Error].
     */
    fun getOrNullOnError(): Pair<T?, Long>? = when (this) {
        is Found -> data to dataVersion
        is NotFound -> null to dataVersion
        is Error -> null
    }

    /**
     * Invokes [block] with the cause if this result is an [Error], then returns this result.
     */
    fun onError(block: (Throwable) -> Unit): QueryResult<T> = apply {
        // The receiver comes back unchanged either way, so calls can be chained; Found and
        // NotFound never run the block.
        if (this is Error) block(cause)
    }
}
