/*
 * Holds fixed, build-wide values: the build number and plugin API version, feature switches that
 * are all false here, and a display name and user agent built from the build number. It also loads
 * an SVG icon from resources when the object is first initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData

object Build {
    val isEAP = false
    val isSNAPSHOT = false

    val BuildNumber = BuildNumber("3.6.1.85592")

    /**
     * Any ".SNAPSHOT" part is rewritten as ".999999" so the string still splits into numeric
     * parts. The literal shown has no such part, so it is used as is.
     */
    val PluginApiVersion = BuildNumber("1.12.85592".replace(".SNAPSHOT", ".999999"))
    val IsTimeBombEnabled = false
    val AllowSpoofingJBAConfig = false
    val AllowChangingFeedSource = false
    val AllowUnsignedPlugins = false

    val ApplicationFullNameVersion = "JetBrains Toolbox $BuildNumber"
    /**
     * If the "os.name" system property is unset, the string template writes "null" into the
     * parentheses.
     */
    val UserAgent = "Toolbox/${BuildNumber} (${System.getProperty("os.name")})"

    /**
     * Null when the resource is missing; `use` closes the stream once the bytes are read.
     */
    private val Icon = Build::class.java.getResourceAsStream("/toolbox.svg")?.use { inputStream ->
        ImageData(inputStream.readAllBytes(), ImageType.SVG)
    }

    /**
     * The only mutable member here, so its value depends on whoever sets it after startup.
     */
    var isAgent: Boolean = false
}
