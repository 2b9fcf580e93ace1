/*
 * Calls onRemove on the given installer with the holder's item.
 */
package com.jetbrains.toolbox

private class SubscriberCallback(private val holder: ItemHolder) : (BaseInstaller) -> Unit {
    override fun invoke(paramName: BaseInstaller) {
        paramName.onRemove(holder.item)
    }
}
