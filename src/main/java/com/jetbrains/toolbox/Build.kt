package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData

object Build {

    val buildNumber = BuildNumber("3.9.1.89198")
    val version: String get() = buildNumber.value
    /**
     * A ".SNAPSHOT" suffix becomes ".999999" so every part is numeric. The literal shown has no
     * such suffix, so nothing changes here.
     */
    val pluginApiVersion = BuildNumber("1.15.89198".replace(".SNAPSHOT", ".999999"))
    val isEAP = false

    val isSNAPSHOT = false

    /**
     * Whether the time bomb is enabled
     */
    val isTimeBombEnabled = false

    /**
     * Allow modifying JBA.config from the outside
     */
    val allowSpoofingJBAConfig = false

    /**
     * Whether to allow consumers to change the feed source
     */
    val allowChangingFeedSource = false

    /**
     * Whether to allow unsigned plugins
     */
    val allowUnsignedPlugins = false

    val applicationFullNameVersion = "JetBrains Toolbox $buildNumber"

    /**
     * For example "Toolbox/3.9.1.89198 (Linux)". A missing os.name property is rendered as "null".
     */
    val userAgent = "Toolbox/$buildNumber (${System.getProperty("os.name")})"

    /**
     * This is null when the resource is absent. `use` closes the stream after reading.
     */
    val icon: ImageData? = Build::class.java.getResourceAsStream("/toolbox.svg")?.use {
        it.readAllBytes().let { bytes ->
            ImageData(bytes, ImageType.SVG)
        }
    }

    /**
     * This is mutable and process-wide, unlike the constant flags above.
     */
    var isAgent = false

}

val Build.versionNumber: String
    get() {
        val buildNumberString = buildNumber.value
        val splitBuildNumberString = buildNumberString.split(".")

        // If a build number looks like a.b.c we'll keep only a.b unless the third component is not 0, in which
        // case we'll show a.b.c.
        if (splitBuildNumberString.size <= 2) return buildNumberString

        return if (splitBuildNumberString[2] == "0")
            splitBuildNumberString.subList(0, 2).joinToString(separator = ".")
        else
            splitBuildNumberString.subList(0, 3).joinToString(separator = ".")
    }
