/*
 * Handles a pair of a string and an fR by running a FeedEventDispatchBlock, built from this
 * dispatcher and the pair, under runBlocking, so invoke returns only after that block completes.
 */
package com.jetbrains.toolbox.interop.nativegui

import b.a.a.DU
import com.a.a.c.j.fR
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.runBlocking

internal class FeedEventDispatcher(val service: DU) : Lambda<Unit>(1),
    Function1<Pair<String, fR>, Unit> {

    override fun invoke(event: Pair<String, fR>) {
        runBlocking(block = FeedEventDispatchBlock(this, event, null))
    }
}
