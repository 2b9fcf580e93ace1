/*
 * Runs the stored suspend block when invoked; invoke does not read the Unit argument, owner or
 * completion.
 */
package com.jetbrains.toolbox

import kotlin.coroutines.Continuation

internal class SuspendBlockRunner
(
    private val owner: ItemRepository,
    private val completion: Continuation<kotlin.Unit>,
    private val block: suspend () -> Unit,
) {
    suspend operator fun invoke(value: Unit) = block()
}
