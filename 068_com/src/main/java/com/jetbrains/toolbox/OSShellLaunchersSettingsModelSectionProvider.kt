/*
 * Fills the shell-scripts part of a tool's settings model from the shell links folder and the
 * resolver's default and effective script paths. Applying the section changes nothing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ShellScriptsModel
import com.jetbrains.toolbox.datamodel.ToolSettingsModel

class OSShellLaunchersSettingsModelSectionProvider(private val selfSettings: SettingsManagerImpl, private val resolver: OSShellLaunchersScriptNameResolver) : SettingsModelSectionProvider {
    override fun generateModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
        val self = selfSettings.getShellLinksFolderOrDefault()
        // The flags are, in order: whether the item is installed with an IntelliJ platform, and
        // whether a links folder is known.
        model.shellScripts = ShellScriptsModel(
            item.isInstalled && item.feedItem.intelliJPlatform != null,
            self != null,
            self,
            resolver.resolveDefaultItemPath(item),
            resolver.resolveItemPath(item)
        )
    }

    override suspend fun applyModelSettingsSection(item: LocalFeedItem, model: ToolSettingsModel) {
    }
}
