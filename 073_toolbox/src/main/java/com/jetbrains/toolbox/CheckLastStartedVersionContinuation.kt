/*
 * Keeps the suspended state of Scheduler.checkLastStartedVersion between suspension points; on
 * resumption invokeSuspend stores the result, sets the highest bit of label and calls that method
 * again with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class CheckLastStartedVersionContinuation(
    val `this$0`: Scheduler,
    completion: Continuation<Any?>,
) : ContinuationImpl(completion) {
    var savedOwner: Any? = null
    var label: Int = 0
    var result: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = label or Int.MIN_VALUE
        return `this$0`.checkLastStartedVersion(this)
    }
}
