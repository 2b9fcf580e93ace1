package com.jetbrains.toolbox

import java.util.function.Predicate

/**
 * Matches a [Payload] whose name equals [name].
 */
internal class FeedItemNameFilter<T>(
    private val apiHost: ApiHost,
    private val name: String,
    private val source: BuildFlags
) : Predicate<Payload> {
    override fun test(payload: Payload): Boolean {
        return payload.name == name
    }
}
