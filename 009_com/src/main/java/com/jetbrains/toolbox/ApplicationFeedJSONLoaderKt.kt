/*
 * Matches a feed OS name against the running platform; on unrecognised platforms every name is
 * accepted.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.RemoteOs

internal fun acceptOS(os: String) = when {
    OS.isWindows() -> os == RemoteOs.Windows.serialName
    OS.isLinux() -> os == RemoteOs.Linux.serialName
    OS.isMac() -> os == RemoteOs.MacOs.serialName
    else -> true
}
