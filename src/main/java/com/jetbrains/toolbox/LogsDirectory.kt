package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import okio.Path

/**
 * Where the program writes its logs: ~/Library/Logs/JetBrains/Toolbox on macOS, the "logs" folder
 * of its data elsewhere.
 */
val logsDirectory: Path = if (OS.isMac()) {
  StandardPaths.home / "Library" / "Logs" / "JetBrains" / "Toolbox"
} else {
  StandardPaths.toolboxDataLocation / "logs"
}
