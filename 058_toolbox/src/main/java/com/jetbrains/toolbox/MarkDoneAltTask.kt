/*
 * Sets field a of the shared flag object to true when invoked; any other holder of that object can
 * then observe it.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.At
import kotlin.jvm.internal.Aw

internal class MarkDoneAltTask(
    private val installer: ArchiveInstaller,
    private val ref: Aw<*>,
    private val items: List<*>,
    private val context: ProductConfig,
    private val done: At
) : () -> Unit {

    override fun invoke() = markDone()

    fun markDone() {
        done.a = true
    }
}
