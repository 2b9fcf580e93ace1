/*
 * Keeps the state of FeedSource.updateRemoteFeed across its two suspension points. It saves the
 * source and the visibleProgress and feedModified flags, and at the second point also data, items
 * and patches. invokeSuspend stores the outcome and calls updateRemoteFeed again with this object.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

@DebugMetadata(
    f = "RemoteApplications.kt",
    l = [54, 79],
    i = [0, 0, 0, 1, 1, 1, 1, 1, 1],
    s = ["L$0", "Z$0", "Z$1", "L$0", "Z$0", "Z$1", "L$1", "L$2", "L$3"],
    n = ["this", "visibleProgress", "feedModified", "this", "visibleProgress", "feedModified", "data", "items", "patches"],
    m = "updateRemoteFeed",
    c = "com.jetbrains.toolbox.hz"
)
internal class UpdateRemoteFeedContinuation(
    val that: FeedSource,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    var feedSource: Any? = null
    /**
     * data, items and patches are saved only for the second suspension point and are not set when
     * the first one suspends.
     */
    var data: Any? = null
    var items: Any? = null
    var patches: Any? = null
    /**
     * The flags use primitive fields, matching the Z slots in the metadata.
     */
    var visibleProgress: Boolean = false
    var feedModified: Boolean = false

    // Stores the resumed value, marks the continuation as resumed and re-enters the suspend function.
    public override fun invokeSuspend(
        result: Result<Any?>
    ): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return that.updateRemoteFeed(false, this)
    }
}
