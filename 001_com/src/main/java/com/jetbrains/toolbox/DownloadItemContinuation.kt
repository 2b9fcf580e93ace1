/*
 * Holds the locals that ApplicationInstallerAction.downloadItem keeps across two suspension
 * points, and resumes the method through invokeSuspend. At the first point, the annotation fills
 * L$0 to L$5 with this, session, downloadableItem, downloadedFile, myProgress and url. The second
 * point also keeps authorization in L$6. The file-level suppression is what allows this class to
 * extend the stdlib-internal ContinuationImpl.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of ApplicationInstallerAction.downloadItem.
@DebugMetadata(f = "ApplicationInstallerAction.kt", l = [244, 246], i = [0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1], s = ["L\$0", "L\$1",
        "L\$2", "L\$3", "L\$4", "L\$5", "L\$0", "L\$1", "L\$2", "L\$3", "L\$4", "L\$5", "L\$6"], n = ["this", "session",
        "downloadableItem", "downloadedFile", "myProgress", "url", "this", "session", "downloadableItem",
        "downloadedFile", "myProgress", "url", "authorization"], m = "downloadItem", c = "com.jetbrains.toolbox.em")
internal class DownloadItemContinuation(
    @JvmField val `this$0`: ApplicationInstallerAction,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null
    @JvmField var `L$2`: Any? = null
    @JvmField var `L$3`: Any? = null
    @JvmField var `L$4`: Any? = null
    @JvmField var `L$5`: Any? = null
    @JvmField var `L$6`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit and keeps the step bits, so label 1 becomes -2147483647.
        label = label or Int.MIN_VALUE
        return `this$0`.downloadItem(null, null, null, null, this)
    }
}
