/*
 * Contract for asking, in a coroutine, whether a path is locked.
 */
package com.jetbrains.toolbox.platform.os.win.lock

import okio.Path

interface PathLockChecker {
  suspend fun isLocked(path: Path): Boolean
}
