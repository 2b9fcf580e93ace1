/*
 * Wraps two analysis results as a function over an installer, handing both to its onUpdate in the
 * stored order when invoked.
 */
package com.jetbrains.toolbox

internal class ApplyPairLambda(
    private val first: AnalysisResult,
    private val second: AnalysisResult
) : (BaseInstaller) -> Unit {

    override fun invoke(installer: BaseInstaller) {
        applyPair(installer)
    }

    fun applyPair(installer: BaseInstaller) {
        installer.onUpdate(first, second)
    }
}
