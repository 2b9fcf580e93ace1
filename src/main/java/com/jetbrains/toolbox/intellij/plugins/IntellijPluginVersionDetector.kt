package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import okio.Path

/**
 * Reads the version of the IntelliJ plugin installed at [path]; null when it can't be told.
 */
interface IntellijPluginVersionDetector {
  fun detectPluginVersion(path: Path): BuildNumber?
}
