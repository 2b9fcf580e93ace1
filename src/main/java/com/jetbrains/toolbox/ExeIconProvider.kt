/*
 * Declares lookup of an executable's icon image, or null when none.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.image.ImageData
import okio.Path

interface ExeIconProvider {

    fun getExeIcon(path: Path): ImageData?
}
