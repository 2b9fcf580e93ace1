/*
 * Holds one detected installation: its directory, parsed product info, icon and optional desktop
 * file path.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.image.internal.ImageId
import okio.Path

data class DetectedToolInstance(
    val installationDirectory: Path,
    val productInfo: DetectedProductInfo,
    val icon: ImageId?,
    val desktopFile: Path? = null,
) {
    object Factory
}
