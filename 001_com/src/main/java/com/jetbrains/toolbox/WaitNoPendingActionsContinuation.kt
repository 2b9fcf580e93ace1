/*
 * Holds the resumable state of ApplicationPendingActions.waitNoPendingActionsAndLockAll, which
 * suspends at two points. this and block are held in L$0 and L$1 at both points, so nothing new is
 * saved between them. invokeSuspend re-enters the method with a null argument and this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of ApplicationPendingActions.waitNoPendingActionsAndLockAll.
@DebugMetadata(f = "ApplicationPendingActions.kt", l = [21, 24], i = [0, 0, 1, 1], s = ["L\$0", "L\$1", "L\$0", "L\$1"], n = ["this",
        "block", "this", "block"], m = "waitNoPendingActionsAndLockAll", c = "com.jetbrains.toolbox.eH")
internal class WaitNoPendingActionsContinuation(
    @JvmField val `this$0`: ApplicationPendingActions,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // After the OR, label 1 becomes -2147483647, with the low bits unchanged.
        label = label or Int.MIN_VALUE
        return `this$0`.waitNoPendingActionsAndLockAll(null, this)
    }
}
