/*
 * Each invocation, whatever its Unit argument, calls start on the TransferTask given at
 * construction.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class PanelCloser(
    private val panel: TransferTask,
) : Lambda<Unit>(1), (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        handleClose(unit)
    }

    private fun handleClose(unit: Unit) {
        panel.start()
    }
}
