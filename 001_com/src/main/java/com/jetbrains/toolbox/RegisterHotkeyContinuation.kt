/*
 * Keeps the state of SelfApi.registerHotkey across its two suspension points: the receiver, the
 * settings, the hotkey and the onStart flag. invokeSuspend records the outcome of the awaited call
 * and calls registerHotkey again with this object, so it resumes from the saved label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.DebugMetadata

@DebugMetadata(
    f = "SelfApi.kt",
    l = [165, 168],
    i = [0, 0, 0, 0, 1, 1, 1, 1],
    s = ["L$0", "L$1", "Z$0", "L$2", "L$0", "L$1", "Z$0", "L$2"],
    n = ["this", "settings", "onStart", "hotkey", "this", "settings", "onStart", "hotkey"],
    m = "registerHotkey",
    c = "com.jetbrains.toolbox.hD"
)
internal class RegisterHotkeyContinuation(
    val that: SelfApi,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    var result: Result<Any?> = Result.success(null)
    var label: Int = 0
    var selfApi: Any? = null
    var settings: Any? = null
    var hotkey: Any? = null
    /**
     * Both suspension points save the same four values, so these fields are filled at either one.
     */
    var onStart: Boolean = false

    // Stores the resumed value, marks the continuation as resumed and re-enters the suspend function.
    public override fun invokeSuspend(
        result: Result<Any?>
    ): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return that.registerHotkey(null, false, this)
    }
}
