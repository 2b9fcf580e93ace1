/*
 * Calls an installer's onUpdate with the stored result and the item's current value.
 */
package com.jetbrains.toolbox

internal class ActionDispatchCallback(private val group: AnalysisResult, private val item: ItemDescriptor) :
    Function1<BaseInstaller, Unit> {
    override operator fun invoke(installer: BaseInstaller) {
        installer.onUpdate(group, item.current)
    }
}
