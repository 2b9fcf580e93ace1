/*
 * Keeps the locals of ApplicationPendingActions.startTask at its one suspension point: this,
 * taskId and progress in L$0 to L$2. On resume, invokeSuspend stores the outcome and calls
 * startTask again with two null arguments and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of ApplicationPendingActions.startTask.
@DebugMetadata(f = "ApplicationPendingActions.kt", l = [74], i = [0, 0, 0], s = ["L\$0", "L\$1", "L\$2"], n = ["this", "taskId",
        "progress"], m = "startTask", c = "com.jetbrains.toolbox.eH")
internal class StartTaskContinuation(
    @JvmField val `this$0`: ApplicationPendingActions,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null
    @JvmField var `L$2`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit; for example, label 0 becomes Int.MIN_VALUE.
        label = label or Int.MIN_VALUE
        return `this$0`.startTask(null, null, this)
    }
}
