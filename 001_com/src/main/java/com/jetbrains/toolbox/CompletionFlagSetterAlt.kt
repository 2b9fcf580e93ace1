/*
 * Callback that sets a shared boolean reference to true when run, so code holding the same
 * reference can see completion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.PatchInfo
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.zJ

class CompletionFlagSetterAlt(
    private val installer: Installer,
    private val job: zJ,
    private val items: List<*>,
    private val session: PatchInfo,
    private val flag: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        setDone()
    }

    fun setDone() {
        // The write goes through the Ref, so every holder sees it.
        flag.element = true
    }
}
