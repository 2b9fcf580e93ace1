/*
 * Keeps the state of ItemInstaller2.getHive while it waits at its single suspension point. It
 * holds the installer, the item, the channel settings, the hive taken from them and a new hive
 * name. invokeSuspend stores the awaited outcome and calls getHive again with this object, so it
 * continues from the saved label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

@DebugMetadata(
    f = "ReSharperInstaller.kt",
    l = [273],
    i = [0, 0, 0, 0, 0],
    s = ["L$0", "L$1", "L$2", "L$3", "L$4"],
    n = ["this", "item", "channelSettings", "hiveFromChannelSettings", "newHiveName"],
    m = "getHive",
    c = "com.jetbrains.toolbox.ei"
)
internal class GetHiveContinuation(val that: ItemInstaller2, completion: Continuation<Any?>) : ContinuationImpl(
    completion
) {
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    var installer: Any? = null
    var item: Any? = null
    var channelSettings: Any? = null
    var hiveFromChannelSettings: Any? = null
    var newHiveName: Any? = null

    // Stores the resumed value, marks the continuation as resumed and re-enters the suspend function.
    public override fun invokeSuspend(
        result: Result<Any?>
    ): Any? {
        this.result = result
        // Setting the sign bit leaves the state index in the lower bits unchanged.
        label = label or Int.MIN_VALUE
        return that.getHive(null, this)
    }
}
