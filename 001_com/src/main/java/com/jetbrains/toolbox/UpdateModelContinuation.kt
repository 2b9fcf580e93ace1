/*
 * Keeps ApplicationManager.updateModel resumable across its single suspension point by spilling
 * this, reason, localDetectedFeed and model into L$0 to L$3. Each resume writes the result, flags
 * the label and calls updateModel again with a null argument and this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of ApplicationManager.updateModel.
@DebugMetadata(f = "ApplicationManager.kt", l = [164], i = [0, 0, 0, 0], s = ["L\$0", "L\$1", "L\$2", "L\$3"], n = ["this", "reason",
        "localDetectedFeed", "model"], m = "updateModel", c = "com.jetbrains.toolbox.en")
internal class UpdateModelContinuation(
    @JvmField val `this$0`: ApplicationManager,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    /**
     * Starts as success(null) and is replaced on each call to invokeSuspend.
     */
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null
    @JvmField var `L$2`: Any? = null
    @JvmField var `L$3`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return `this$0`.updateModel(null, this)
    }
}
