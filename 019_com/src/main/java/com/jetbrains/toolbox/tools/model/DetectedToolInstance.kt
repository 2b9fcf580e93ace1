/*
 * Pairs an installation directory with its detected product info, an icon and an optional desktop
 * file path.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.image.internal.ImageId
import okio.Path

data class DetectedToolInstance(
    val installationDirectory: Path,
    val productInfo: DetectedProductInfo,
    val icon: ImageId?,
    val desktopFile: Path? = null
) {
    object Factory
}
