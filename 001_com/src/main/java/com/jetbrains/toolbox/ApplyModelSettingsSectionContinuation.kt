/*
 * Keeps the paused local state of IntelliJSettingsModelSectionProvider.applyModelSettingsSection
 * and resumes the method by calling it again with this object as its continuation. The file-level
 * suppression lets the file reference ContinuationImpl and DebugMetadata, which the standard
 * library declares internal. At the single suspension point, the annotation maps L$0 to L$3 to
 * this, item, model and channel_settings.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

// Holds the suspended state of IntelliJSettingsModelSectionProvider.applyModelSettingsSection.
@DebugMetadata(f = "IntelliJSettingsModelSectionProvider.kt", l = [34], i = [0, 0, 0, 0], s = ["L\$0", "L\$1", "L\$2", "L\$3"], n = ["this",
        "item", "model", "channel_settings"], m = "applyModelSettingsSection", c = "com.jetbrains.toolbox.fI")
internal class ApplyModelSettingsSectionContinuation(
    @JvmField val `this$0`: IntelliJSettingsModelSectionProvider,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    @JvmField var label: Int = 0
    @JvmField var `L$0`: Any? = null
    @JvmField var `L$1`: Any? = null
    @JvmField var `L$2`: Any? = null
    @JvmField var `L$3`: Any? = null

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // ORs in Int.MIN_VALUE, which sets only the sign bit and leaves the low bits as they were;
        // for example, label 0 becomes Int.MIN_VALUE.
        label = label or Int.MIN_VALUE
        return `this$0`.applyModelSettingsSection(null, null, this)
    }
}
