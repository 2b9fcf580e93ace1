/*
 * Carries LocalApplications.install across its single suspension point. Nine object locals are
 * spilled to L$0 to L$8, in order: this, installItem, channel, progress, activationHandlers, item,
 * myFeed, dir and feed. invokeSuspend records the incoming result, flags the label and calls
 * install again with four null arguments and this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of LocalApplications.install.
@DebugMetadata(f = "LocalApplications.kt", l = [51], i = [0, 0, 0, 0, 0, 0, 0, 0, 0], s = ["L\$0", "L\$1", "L\$2", "L\$3", "L\$4", "L\$5",
        "L\$6", "L\$7", "L\$8"], n = ["this", "installItem", "channel", "progress", "activationHandlers", "item", "myFeed",
        "dir", "feed"], m = "install", c = "com.jetbrains.toolbox.f2")
internal class InstallContinuation(
    @JvmField val `this$0`: LocalApplications,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    /**
     * Starts as success(null) and is overwritten with each outcome delivered to invokeSuspend.
     */
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null
    @JvmField var `L$2`: Any? = null
    @JvmField var `L$3`: Any? = null
    @JvmField var `L$4`: Any? = null
    @JvmField var `L$5`: Any? = null
    @JvmField var `L$6`: Any? = null
    @JvmField var `L$7`: Any? = null
    @JvmField var `L$8`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return `this$0`.install(null, null, null, null, this)
    }
}
