/*
 * Holds the resumable state of JetBrainsAnalytics.loadFile, which suspends at three points. The
 * annotation keeps this, url and session in L$0 to L$2 at every point, adds progress in L$3 from
 * the second point, and adds result in L$4 at the third. That spilled result is a local of
 * loadFile, distinct from the result field below.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of JetBrainsAnalytics.loadFile.
@DebugMetadata(f = "JetBrainsAnalytics.kt", l = [681, 687, 689], i = [0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2], s = ["L\$0", "L\$1",
        "L\$2", "L\$0", "L\$1", "L\$2", "L\$3", "L\$0", "L\$1", "L\$2", "L\$3", "L\$4"], n = ["this", "url", "session", "this",
        "url", "session", "progress", "this", "url", "session", "progress", "result"], m = "loadFile", c = "com.jetbrains.toolbox.fT")
internal class LoadFileContinuation(
    @JvmField val `this$0`: JetBrainsAnalytics,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null
    @JvmField var `L$2`: Any? = null
    @JvmField var `L$3`: Any? = null
    @JvmField var `L$4`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // ORs in the sign bit and keeps the step in the low bits; for example, label 2 becomes
        // -2147483646.
        label = label or Int.MIN_VALUE
        return `this$0`.loadFile(null, this)
    }
}
