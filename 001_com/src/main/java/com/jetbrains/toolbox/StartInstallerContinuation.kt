/*
 * Lets ApplicationInstallerAction.start pause at one point and resume. Only this is saved, in L$0,
 * and invokeSuspend calls start again with this object as its sole argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of ApplicationInstallerAction.start.
@DebugMetadata(f = "ApplicationInstallerAction.kt", l = [53], i = [0], s = ["L\$0"], n = ["this"], m = "start", c = "com.jetbrains.toolbox.em")
internal class StartInstallerContinuation(
    @JvmField val `this$0`: ApplicationInstallerAction,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets only the sign bit, so label 0 becomes Int.MIN_VALUE.
        label = label or Int.MIN_VALUE
        return `this$0`.start(this)
    }
}
