/*
 * Saves and restores the locals of ApplicationInstallerAction.doFetchAndInstall across its two
 * suspension points, and invokeSuspend resumes the method. The annotation spills this to L$0 at
 * both points, and adds patchOutcome in L$1 only at the second.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of ApplicationInstallerAction.doFetchAndInstall.
@DebugMetadata(f = "ApplicationInstallerAction.kt", l = [107, 129], i = [0, 1, 1], s = ["L\$0", "L\$0", "L\$1"], n = ["this", "this",
        "patchOutcome"], m = "doFetchAndInstall", c = "com.jetbrains.toolbox.em")
internal class DoFetchAndInstallContinuation(
    @JvmField val `this$0`: ApplicationInstallerAction,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit and keeps the low bits intact, so a label of 1 becomes Int.MIN_VALUE +
        // 1, which is -2147483647.
        label = label or Int.MIN_VALUE
        return `this$0`.doFetchAndInstall(this)
    }
}
