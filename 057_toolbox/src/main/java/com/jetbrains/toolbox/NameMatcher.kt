package com.jetbrains.toolbox

import java.util.function.Predicate

/**
 * Matches envelopes whose name equals the expected one.
 */
internal class NameMatcher<T>(
    private val selfApi: SelfApi,
    private val expectedName: String,
    private val source: CallMarkers
) : Predicate<Envelope> {
    override fun test(envelope: Envelope): Boolean {
        return envelope.name == expectedName
    }
}
