/*
 * Carries ChannelSettingsManager.saveChannelSettings over its single suspension point. The
 * annotation spills this, item, settings, file, old_content and new_content into L$0 to L$5, in
 * that order, so both contents are held while the method is paused. Resuming goes through
 * invokeSuspend, which calls the method again with two null arguments.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of ChannelSettingsManager.saveChannelSettings.
@DebugMetadata(f = "ChannelSettingsManager.kt", l = [42], i = [0, 0, 0, 0, 0, 0], s = ["L\$0", "L\$1", "L\$2", "L\$3", "L\$4", "L\$5"], n = ["this",
        "item", "settings", "file", "old_content", "new_content"], m = "saveChannelSettings", c = "com.jetbrains.toolbox.eW")
internal class SaveChannelSettingsContinuation(
    @JvmField val `this$0`: ChannelSettingsManager,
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

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Sets the sign bit; for example, label 0 becomes Int.MIN_VALUE.
        label = label or Int.MIN_VALUE
        return `this$0`.saveChannelSettings(null, null, this)
    }
}
