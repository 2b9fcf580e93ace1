/*
 * Records one detected product install as an immutable value, exposing its build number, version
 * prefix and icon through DetectedProductInfo; the executable and CLI paths may each be null.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.platform.image.internal.ImageId
import okio.Path

data class VscodeProductInfo(
    val applicationId: ApplicationType,
    override val buildNumber: BuildNumber,
    override val versionPrefix: String,
    val executablePath: Path?,
    val cliPath: Path?,
    override val icon: ImageId?,
) : DetectedProductInfo {
    object Factory
}
