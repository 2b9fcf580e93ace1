/*
 * Holds the suspended state of ApplicationRemoveBuildAction.start, which pauses at two points.
 * this and title are kept in L$0 and L$1 at both points, and applicationDir is added in L$2 at the
 * second. invokeSuspend resumes by calling start with this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of ApplicationRemoveBuildAction.start.
@DebugMetadata(f = "ApplicationRemoveBuildAction.kt", l = [15, 40], i = [0, 0, 1, 1, 1], s = ["L\$0", "L\$1", "L\$0", "L\$1", "L\$2"], n = ["this",
        "title", "this", "title", "applicationDir"], m = "start", c = "com.jetbrains.toolbox.eI")
internal class StartRemoveBuildContinuation(
    @JvmField val `this$0`: ApplicationRemoveBuildAction,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null
    @JvmField var `L$2`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // After the OR, label 1 becomes -2147483647, with the low bits unchanged.
        label = label or Int.MIN_VALUE
        return `this$0`.start(this)
    }
}
