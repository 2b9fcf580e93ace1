package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.DataUrl
import okio.Path

/**
 * A description of a child tool. It is used to create child tools.
 */
data class ChildTool(
    /**
     * User-visible title of the child tool.
     */
    val title: String,
    /**
     * User-visible icon of the child tool.
     */
    val icon: DataUrl?,
    /**
     * Filesystem path to the executable of the child.
     */
    val executable: Path,
    /**
     * Arguments to be passed on launch.
     */
    val arguments: List<String>,
)
