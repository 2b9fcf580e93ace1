/*
 * Stores the absolute path of the app directory as the install directory in the given settings
 * store.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.SettingsStore

class AbsolutePathSetter(val appDirs: AppDirs) : Function1<SettingsStore, Unit> {
    override fun invoke(settingsStore: SettingsStore) {
        settingsStore.setInstallDir(appDirs.getAppDirectory().absolutePath)
    }
}
