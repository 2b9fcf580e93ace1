/*
 * Settings callback that stores the directory manager's directory as an absolute install path.
 */
package com.jetbrains.toolbox

private class AbsolutePathSetter(private val directoryManager: DirectoryManager) : (SettingsStore) -> Unit {

    override fun invoke(settings: SettingsStore) {
        settings.installPath = directoryManager.directory.absolutePath
    }
}
