/*
 * Stores the installer's target directory, as an absolute path, as a config store's download
 * directory when invoked.
 */
package com.jetbrains.toolbox

internal class DirectoryPathSetter(private val installer: CacheInstaller) : (ConfigStore) -> Unit {
  override fun invoke(config: ConfigStore) {
    this.writeDirectory(config)
  }

  fun writeDirectory(config: ConfigStore) {
    val path = CacheInstaller.getTargetDir(this.installer).getAbsolutePath()
    config.setDownloadDir(path)
  }
}
