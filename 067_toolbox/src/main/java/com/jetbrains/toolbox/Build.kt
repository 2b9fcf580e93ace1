package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.ImageType
import com.jetbrains.toolbox.platform.image.internal.ImageData

/**
 * Fixed build flags; their combination selects Build.Type.
 */
object Build {

    /**
     * True if EAP build.
     */
    val isEAP = false

    /**
     * True if SNAPSHOT build.
     */
    val isSNAPSHOT = false

    /**
     * The build number of the current build.
     */
    val BuildNumber = BuildNumber(
        "3.7.2.87231"
    )

    /**
     * The plugin API version the application is currently using.
     */
    val PluginApiVersion =
        BuildNumber("1.13.87231".replace(".SNAPSHOT", ".999999"))

    val IsTimeBombEnabled = false

    /**
     * Allow spoofing JBA configs.
     */
    val AllowSpoofingJBAConfig = false

    /**
     * Allow changing the feed source.
     */
    val AllowChangingFeedSource = false

    /**
     * Allow loading unsigned plugins.
     */
    val AllowUnsignedPlugins = false

    /**
     * The full application name with its build number.
     */
    val ApplicationFullNameVersion = "JetBrains Toolbox $BuildNumber"

    /**
     * Gives "Toolbox/3.7.2.87231 (Linux)" on Linux; if os.name is unset the text reads "null".
     */
    val UserAgent = "Toolbox/$BuildNumber (${System.getProperty("os.name")})"

    /**
     * Null when /toolbox.svg is not on the classpath; the stream is closed after reading.
     */
    private val Icon =
        javaClass.getResourceAsStream("/toolbox.svg")?.use { it.readAllBytes() }
            ?.let { ImageData(it, ImageType.SVG) }

    /**
     * The only mutable member here; every other value is set once.
     */
    var isAgent: Boolean = false

}
