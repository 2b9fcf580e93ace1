/*
 * Callback that passes the owning tool's name, its channel name and a fixed index to a launcher
 * entry's insertItem.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ShellLaunchersKey

class GroupedApplier(private val owner: InstalledTool, private val index: Int) : (
    ShellLaunchersKey
) -> Unit {
    override fun invoke(p1: ShellLaunchersKey) {
        applyGroup(p1)
    }

    fun applyGroup(l1: ShellLaunchersKey) {
        l1.insertItem(owner.getName(), owner.getChannelName(), index)
    }
}
