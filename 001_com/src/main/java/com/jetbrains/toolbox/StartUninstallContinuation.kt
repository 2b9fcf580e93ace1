/*
 * Holds the resumable state of ApplicationUninstallAction.start, which pauses at one point where
 * this, toolName and title are spilled into L$0, L$1 and L$2. invokeSuspend records the result and
 * re-enters start with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of ApplicationUninstallAction.start.
@DebugMetadata(f = "ApplicationUninstallAction.kt", l = [19], i = [0, 0, 0], s = ["L\$0", "L\$1", "L\$2"], n = ["this", "toolName",
        "title"], m = "start", c = "com.jetbrains.toolbox.eM")
internal class StartUninstallContinuation(
    @JvmField val `this$0`: ApplicationUninstallAction,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null
    @JvmField var `L$2`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit and leaves the low bits as they were; for example, label 0 becomes
        // Int.MIN_VALUE.
        label = label or Int.MIN_VALUE
        return `this$0`.start(this)
    }
}
