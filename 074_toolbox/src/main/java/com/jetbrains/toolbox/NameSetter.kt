/*
 * Callback that writes its fixed string into the app settings' install directory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppSettings

internal class NameSetter(private val name: String) : (AppSettings) -> Unit {
    override fun invoke(settings: AppSettings) {
        settings.setInstallDir(name)
    }
}
