// Stand-in for the platform's Windows tools: the extension form of getProcessLockedPath.
package com.intellij.community.wintools

import java.nio.file.Path

/** The processes that hold this file open; see [getProcessLockedPath]. */
fun Path.getProcessLockedPath(): Result<List<ProcessLockInfo>> = getProcessLockedPath(this)
