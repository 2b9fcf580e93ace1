/*
 * Data holder returned by PathToScan's invoke, giving value equality on path and levels.
 */
package com.jetbrains.toolbox.tools.provider

import okio.Path

internal data class DefaultPathToScan(
    override val path: Path,
    override val levels: Int
) : PathToScan
