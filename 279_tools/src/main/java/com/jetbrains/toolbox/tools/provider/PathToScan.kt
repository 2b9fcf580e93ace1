/*
 * Names a directory to scan and its depth; invoke builds a DefaultPathToScan.
 */
package com.jetbrains.toolbox.tools.provider

import okio.Path

interface PathToScan {

    val path: Path
    val levels: Int

    companion object {
        operator fun invoke(path: Path, levels: Int): PathToScan {
            return DefaultPathToScan(path, levels)
        }
    }
}
