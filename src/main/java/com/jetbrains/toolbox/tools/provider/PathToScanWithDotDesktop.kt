/*
 * A scan path paired with a desktop file; its levels value is always zero.
 */
package com.jetbrains.toolbox.tools.provider

import okio.Path

data class PathToScanWithDotDesktop(override val path: Path, val desktopFile: Path) : PathToScan {
    override val levels: Int
        get() = 0
}
