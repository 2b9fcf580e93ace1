/*
 * Holds JBAccount.refreshLicenseDetails across three suspension points and resumes it through
 * invokeSuspend. The saved locals accumulate: this and session at the first point, token added in
 * L$2 at the second, and licenseResult added in L$3 at the third.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of JBAccount.refreshLicenseDetails.
@DebugMetadata(f = "JBAccount.kt", l = [163, 164, 167], i = [0, 0, 1, 1, 1, 2, 2, 2, 2], s = ["L\$0", "L\$1", "L\$0", "L\$1", "L\$2",
        "L\$0", "L\$1", "L\$2", "L\$3"], n = ["this", "session", "this", "session", "token", "this", "session", "token",
        "licenseResult"], m = "refreshLicenseDetails", c = "com.jetbrains.toolbox.fL")
internal class RefreshLicenseDetailsContinuation(
    @JvmField val `this$0`: JBAccount,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    /**
     * Holds success(null) until the first resume, then is replaced on every resume.
     */
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null
    @JvmField var `L$2`: Any? = null
    @JvmField var `L$3`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit and keeps the low bits; for example, label 2 becomes Int.MIN_VALUE +
        // 2, which is -2147483646.
        label = label or Int.MIN_VALUE
        return `this$0`.refreshLicenseDetails(this)
    }
}
