/*
 * Keeps the state of ProductStore.checkUpdateStatus across suspensions, including a previousModel
 * slot; invokeSuspend saves the incoming result, sets label's highest bit and re-enters
 * checkUpdateStatus with this object as its continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class CheckUpdateStatusContinuation(
    val `this$0`: ProductStore,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var savedOwner: Any? = null
    var label: Int = 0
    var result: Any? = null
    var previousModel: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = label or Int.MIN_VALUE
        return `this$0`.checkUpdateStatus(this)
    }
}
