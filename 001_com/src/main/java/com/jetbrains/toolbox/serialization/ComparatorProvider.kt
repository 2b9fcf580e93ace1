/*
 * Exposes the ordering for FeedState values by returning FeedState.getOrder() on every read of
 * comparator.
 */
package com.jetbrains.toolbox.serialization

import java.util.Comparator

import kotlin.jvm.internal.DefaultConstructorMarker

class ComparatorProvider private constructor() {
    val comparator: Comparator<FeedState>
        get() {
            return FeedState.getOrder()
        }

    constructor(marker: DefaultConstructorMarker?) : this()
}
