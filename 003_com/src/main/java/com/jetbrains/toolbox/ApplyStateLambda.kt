/*
 * Function over an installer that passes the stored result and the descriptor's current value,
 * read at call time, to onUpdate.
 */
package com.jetbrains.toolbox

internal class ApplyStateLambda(
    private val owner: AnalysisResult,
    private val context: ItemDescriptor
) : (BaseInstaller) -> Unit {

    override fun invoke(installer: BaseInstaller) {
        applyState(installer)
    }

    fun applyState(installer: BaseInstaller) {
        installer.onUpdate(owner, context.current)
    }
}
