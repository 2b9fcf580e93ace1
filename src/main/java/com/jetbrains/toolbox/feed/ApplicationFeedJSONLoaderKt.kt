/*
 * Accepts a feed OS name only if it matches the host OS, and accepts any name on other hosts.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.app.os.Os

fun acceptOS(os: String): Boolean {
  return when {
    Os.isWindows && os != RemoteOs.Windows.serialName -> false
    Os.isLinux && os != RemoteOs.Linux.serialName -> false
    Os.isMac && os != RemoteOs.MacOs.serialName -> false
    else -> true
  }
}
