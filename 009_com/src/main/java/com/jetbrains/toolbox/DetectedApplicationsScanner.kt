/*
 * Detects installed IntelliJ-platform applications and turns each one into a local feed item
 * modeled on a matching remote feed entry. start first indexes the remote feed by product code,
 * keeping one JSON template per code and collecting lowercase name fragments, and then calls the
 * subclass's scan. Subclasses find candidate directories and pass them to
 * scanApplicationByInstallDir, which reads build.txt and an optional product-info.json, copies and
 * patches the template, checks the launcher and uninstaller, and appends the result. The template
 * map and the name list must be filled before scan runs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.asString
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.common.put
import com.jetbrains.toolbox.common.toInt
import com.jetbrains.toolbox.common.toObject
import com.jetbrains.toolbox.datamodel.json
import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.logic.toJson
import com.jetbrains.toolbox.feed.qualityOrder
import com.jetbrains.toolbox.tools.model.ProductInfo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.IOException
import java.nio.file.Paths
import java.util.Base64
import kotlin.io.path.name

/**
 * Base scanner logic for non-local applications. This class secures consistency across different
 * platforms for scanned items. Platform-specific implementation must be provided in derived classes
 *
 * @param locals provides access to [LocalChannel] (via [getChannel] method)
 */
abstract class DetectedApplicationsScanner(private val locals: LocalChannelProvider) {

    /**
     * Maps product codes to the JSON representations of remote feed items that serve as templates
     * for detected applications. Only products present in the remote feed are recognized.
     */
    private val intelliJCodeToTemplate = mutableMapOf<IntelliJProductCode, JsonObject>()
    /**
     * Lowercase words and build strings longer than three characters, taken from remote items that
     * were stored as templates; canBeIntelliJApplicationName matches against these.
     */
    private val possibleNames = mutableListOf<String>()
    /**
     * [LocalFeedItem] append by [scan] methods while detecting local applications
     */
    private val feedItemsScanResult = mutableListOf<LocalFeedItem>()


    /**
     * Collects product templates and possible application names from [remoteFeed], then scans
     * for installed applications appending results to [feedItemsScanResult]
     *
     */
    fun start(remoteFeed: List<RemoteFeedItem>): List<LocalFeedItem> {
        // Only the result list is reset here; templates and names from earlier calls to start stay
        // in place. The returned list is this same instance, so a later start empties it.
        feedItemsScanResult.clear()
        for (item in remoteFeed) {
            try {
                // A failure while reading one item is caught below, so one bad item never stops
                // the rest of the feed from being indexed.
                val json = item.toJson()
                // Items with no intellij_platform.product_code, or with an empty one, are skipped
                // entirely. The label lets the code below leave early without storing a template
                // or adding names.
                json["intellij_platform"]?.toObject()?.get("product_code")?.asString("")?.takeIf { it.isNotEmpty() }?.let template@{ productCode ->
                    val pc = IntelliJProductCode(productCode)
                    intelliJCodeToTemplate[pc]?.let { existing ->
                        // use the one with bigger quality rank if we have several
                        val known = existing["quality"].toObject()["order_value"].toInt(0)
                        // The stored template is kept unless this item's qualityOrder is strictly
                        // lower than the stored order_value. For example, with a stored value of
                        // 3, an item with 2 replaces it and an item with 3 does not.
                        if (qualityOrder(item) >= known) {
                            return@template
                        }
                    }
                    intelliJCodeToTemplate[pc] = json

                    // Names are gathered only when this item's template was stored. For example,
                    // "IntelliJ IDEA Ultimate" adds "intellij", "idea" and "ultimate"; a word such
                    // as "CE" is too short and is dropped.
                    item.name.split(" ").filter { it.isNotBlank() }.forEach {
                        val n = it.trim().lowercase()
                        if (n.length > 3)
                            possibleNames.add(n)
                    }

                    item.build.value.lowercase().let {
                        if (it.length > 3)
                            possibleNames.add(it)
                    }
                }
            }
            catch (t: Throwable) {
               // The error is logged and the loop continues with the next remote item.
               Logger.error(t, "Cannot scan remote ${item.applicationType} ${item.build}: ${t.message}")
            }

        }
        Logger.info("All IntelliJ product does are: ${intelliJCodeToTemplate.keys.joinToString(", ")}")
        Logger.info("All Possible names are: ${possibleNames.joinToString(", ")}")
        // scan must run after the loop, because scanApplicationBuildTxt looks up
        // intelliJCodeToTemplate and canBeIntelliJApplicationName reads possibleNames.
        scan()
        return feedItemsScanResult
    }

    /**
     * Scan location-specific paths for the installed applications appending results to
     * [feedItemsScanResult]
     */
    abstract fun scan()


    /**
     * Case-insensitive check: true if the name contains one of three fixed markers or any
     * collected name fragment. Before start has run, only the fixed markers can match.
     */
    protected fun canBeIntelliJApplicationName(appName: String): Boolean {
        if (appName.contains("JetBrains", ignoreCase = true))
            return true

        if (appName.contains("IntelliJ", ignoreCase = true))
            return true

        if (appName.contains("Android Studio", ignoreCase = true))
            return true

        val lower = appName.lowercase()
        possibleNames.forEach { n ->
            if (n.length > 3 && lower.contains(n))
                return true
        }
        return false
    }

    /**
     * Scans the installation directory [dirPath] (on macOS, an `.app` bundle) for its build.txt and appends
     * the detected application to the [feedItemsScanResult], or does nothing if no application is found.
     *
     */
    protected fun scanApplicationByInstallDir(dirPath: String, windowsUninstall: String? = null) {
        if (dirPath.isEmpty()) {
            return
        }

        val dir = File(dirPath)
        if (!dir.exists()) {
            return
        }

        // On macOS only .app bundles are accepted, build.txt is read from Contents/Resources, and
        // windowsUninstall is not passed on.
        if (OS.isMac()) {

            if (!dirPath.endsWith(".app")) {
                return
            }
            val dirPathCanonical = dir.canonicalPath
            val infoFileCanonical = File(dir, "Contents/Resources/build.txt").absolutePath
            scanApplicationBuildTxt(dirPathCanonical, infoFileCanonical, null)
        }
        else {
            val dirPathCanonical = dir.canonicalPath
            val infoFileCanonical = File(dir, "build.txt").absolutePath
            scanApplicationBuildTxt(dirPathCanonical, infoFileCanonical, windowsUninstall)
        }
    }

    /**
     * Turns one build.txt into a detected feed item, or returns early and logs the reason.
     */
    private fun scanApplicationBuildTxt(dirPath: String, filePath: String, windowsUninstall: String?) {
        val build = File(filePath)
        val exists = build.exists()
        Logger.debug("Checking $filePath: $exists")
        if (!exists) return

        // Files larger than 1024 bytes are rejected before they are read.
        if (build.length() > 1024) {
            Logger.warn("$filePath is too big")
            return
        }

        var buildId: String
        try {
            buildId = build.readText()
        } catch (t: IOException) {
            Logger.error(t)
            return
        }

        Logger.info("Detected IntelliJ platform app at $dirPath version $buildId")
        val productInfo = build.parentFile / "product-info.json"
        val productCodeAndBuildNumber = buildId.split("-")
        // The build id must split into exactly two parts. For example, "IU-233.11799" gives code
        // "IU" and build "233.11799", while "IU-233-1" gives three parts and is rejected.
        if (productCodeAndBuildNumber.size != 2) return
        // If product-info.json is missing or cannot be parsed, the fallback ProductInfo has an
        // empty name and uses the build number from build.txt as its version.
        val productInfoJson = (if (productInfo.exists()) {
            try {
                jsonx.decodeFromString(ProductInfo.serializer(), productInfo.readText())
            } catch (t: Throwable) {
                Logger.warn(t, "Failed to read product-info.json")
                null
            }
        } else {
            null
        }) ?: ProductInfo("", productCodeAndBuildNumber[1], BuildNumber(productCodeAndBuildNumber[1]),
                IntelliJProductCode(productCodeAndBuildNumber[0])
        )

        if (productInfoJson.name == "DevEco Studio") {
            Logger.debug("Skipping Huawei DevEco Studio, which uses the product code ${productInfoJson.productCode}")
            return
        }

        // only products known from the remote feed are recognized
        val localApplicationTemplate = intelliJCodeToTemplate[productInfoJson.productCode]
        if (localApplicationTemplate == null) {
            Logger.warn("Failed to find product by code ${productInfoJson.productCode}")
            return
        }

        val localApplication = localApplicationTemplate.toMutableMap()
        val packageSection = localApplication["package"].toObject().toMutableMap()

        if (OS.isMac()) {
            packageSection.put("scan-for-app", false)
        }

        localApplication.put("version", productInfoJson.version)
        // Keeps the first two dot-separated parts, so "2023.3.2" becomes "2023.3". The order_value
        // comes from the template's major_version, or 0 if it has none.
        val majorVersionName = productInfoJson.version.split(".").take(2).joinToString(".")
        val majorVersionOldOrder = localApplication["major_version"].toObject()["order_value"] ?: JsonPrimitive(0)
        localApplication["major_version"] = JsonObject(mapOf(
                "name" to JsonPrimitive(majorVersionName),
                "order_value" to majorVersionOldOrder
        ))
        localApplication.put("build", productInfoJson.buildNumber.value)
        localApplication.put("package", packageSection)
        try {
            // The bundled SVG icon is embedded as a base64 data URL. Any error here is logged, and
            // detection goes on without an icon.
            productInfoJson.svgIconPath?.takeIf { it.isNotEmpty() }?.let { iconRelativePath ->
                val icon = build.parentFile / iconRelativePath
                if (icon.exists()) {
                    localApplication.put("icon_url", "data:image/svg+xml;base64,${Base64.getEncoder().encodeToString(icon.readBytes())}")
                }
            }
        } catch (t: Throwable) {
            Logger.info(t, "Failed to read bundled icon")
        }

        val command = localApplication["package"].toObject()["command"].asString("")
        if (command.isNotEmpty()) {
            // On macOS the command may begin with the bundle name. For example,
            // "Foo.app/Contents/MacOS/foo" becomes "Contents/MacOS/foo" so that it resolves inside
            // dirPath.
            val normalizedCommandPath = if (OS.isMac() && dirPath.endsWith(".app")) {
                val commandPath = Paths.get(command)
                if (commandPath.nameCount > 1) {
                    val firstPart = commandPath.first()
                    if (firstPart.name.endsWith(".app")) {
                        commandPath.subpath(1, commandPath.nameCount).toString()
                    } else command

                } else command
            }else {
                command
            }
            // A template command that does not exist as a file under the install directory rejects
            // the detection. An empty command skips this check.
            if (!File(dirPath, normalizedCommandPath).isFile) {
                Logger.info("Detected application $buildId ($dirPath) " + "does not contain executable file at $command")
                return
            }
        }

        // An explicit uninstaller path is used only if that file exists; otherwise
        // bin/Uninstall.exe under the install directory is tried.
        val windowsUninstallFile = windowsUninstall?.let { File(it) }.takeIf { it?.exists() == true } ?: (File(dirPath) / "bin" / "Uninstall.exe")
        // A missing uninstaller only logs a warning. The item is still created, with a null
        // uninstaller path.
        if (OS.isWindows() && !windowsUninstallFile.exists()) {
            Logger.warn("Detected application without bin/Uninstall.exe at $dirPath")
        }

        val detected = LocalFeedItem.detectedApplication(
            json(localApplication), dirPath,
            locals.getChannel(File(dirPath), ApplicationType(localApplicationTemplate["id"].asString()), "LOCAL${productInfoJson.buildNumber}", true),
            if (windowsUninstallFile.exists()) windowsUninstallFile.canonicalPath else null
        )
        Logger.info("Detected $detected at $dirPath")
        // Items added here do not go through the isValid check that addFeedItem applies.
        feedItemsScanResult.add(detected)
    }

    /**
     * Appends [item] to the [feedItemsScanResult]
     */
    protected fun addFeedItem(item: LocalFeedItem) {
        // Invalid items are logged and dropped rather than added.
        if (item.isValid())
            feedItemsScanResult += item
        else
            Logger.error("Invalid detected item $item")
    }
}
