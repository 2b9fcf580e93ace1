package com.jetbrains.toolbox

internal class StatusCallback(
  private val install: InstallAction
) : (BaseInstaller) -> Unit {
  override fun invoke(installer: BaseInstaller) {
    installer.onMigrate(install.destination, install.project)
  }
}
