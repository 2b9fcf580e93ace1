/*
 * Detects VS Code and VSCodium installs in a scanned directory by reading the product.json that
 * ships inside the app. provideFor checks a settings flag and builds the candidate directories,
 * adding the architecture subfolders on Linux. It then calls readVscodeProductJson on each
 * candidate until one succeeds. That method decodes the JSON and passes it to toVscodeProductInfo,
 * which maps the product name to an application type and derives the version, icon, CLI path and
 * executable path for the current OS. A missing file, JSON that cannot be parsed or an unknown
 * product name gives null instead of an exception.
 */
package com.jetbrains.toolbox.enterprise.tools.providers

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.ExeIconProvider
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.common.platform.OS.Type.Linux
import com.jetbrains.toolbox.common.platform.OS.Type.Mac
import com.jetbrains.toolbox.common.platform.OS.Type.Windows
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.model.VscodeProductInfo
import com.jetbrains.toolbox.tools.provider.DetectedProductInfoAndIcon
import com.jetbrains.toolbox.tools.provider.DetectedToolInfoProvider
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class VsCodeDetectedToolInfoProvider(
    private val os: OS.Type,
    private val settingsManager: SettingsManager,
    private val fileSystem: FileSystem,
    private val imageManager: ImageManager,
    private val exeIconProvider: ExeIconProvider,
) : DetectedToolInfoProvider {

    private val vscodeInfo: Path = when(os) {
        Mac -> "Contents".toPath().resolve("Resources").resolve("app").resolve("product.json")
        Linux -> "resources".toPath().resolve("app").resolve("product.json")
        Windows -> "resources".toPath().resolve("app").resolve("product.json")
    }

    /**
     * ignoreUnknownKeys lets the three declared fields be read from a product.json that holds many
     * other keys, and isLenient accepts JSON that is not strictly formatted.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    override suspend fun provideFor(pathToScan: Path): DetectedProductInfoAndIcon? {
        // When detection is switched off, the method returns before touching the file system.
        if (!settingsManager.settings.value.internal.enableVSCodeDetection) return null

        // This is a path relative to an install root and is resolved against each candidate
        // directory. On Mac it lies inside the bundle's Contents folder.
        val vscodeInfo = when(os) {
            Mac -> "Contents".toPath().resolve("Resources").resolve("app").resolve("product.json")
            Linux -> "resources".toPath().resolve("app").resolve("product.json")
            Windows -> "resources".toPath().resolve("app").resolve("product.json")
        }

        // On Linux the architecture-specific subfolders are scanned as well.
        val subpaths = when(os){
            Linux -> listOf(
                pathToScan,
                pathToScan.resolve("VSCode-linux-x64"),
                pathToScan.resolve("VSCode-linux-arm64")
            )
            else -> listOf(pathToScan)
        }

        // The first candidate with a readable, recognized product.json wins, so pathToScan itself
        // is tried before the x64 folder, and the x64 folder before the arm64 one.
        for (subpath in subpaths) {
            val info = readVscodeProductJson(subpath, vscodeInfo)
            if (info != null){
                return DetectedProductInfoAndIcon(info, info.icon, null)
            }
        }
        return null
    }



    suspend fun readVscodeProductJson(path: Path, vscodeInfo: Path): VscodeProductInfo? {
        // Checking that the file exists first lets folders without an install return null without
        // logging a warning.
        if (!fileSystem.exists(path.resolve(vscodeInfo))) return null

        val vscodeProductJson: VscodeProductJson
        try {
            // TODO remove blocking IO call
            vscodeProductJson = fileSystem.read(path.resolve(vscodeInfo)) {
                json.decodeFromBufferedSource(this)
            }
        } catch (e: Exception) {
            Logger.warn(e, "Unable to parse $path")
            return null
        }
        return toVscodeProductInfo(vscodeProductJson, path)
    }

    /**
     * Only nameLong and version are required; release becomes null when the key is absent.
     */
    @Serializable
    data class VscodeProductJson(
        val nameLong: String,
        val version: String,
        val release: String? = null,
    )

    private suspend fun toVscodeProductInfo(
        productJson: VscodeProductJson,
        path: Path
    ): VscodeProductInfo? {
        /**
         * The match on nameLong is exact, so any other name is logged and rejected.
         */
        val applicationType = when (productJson.nameLong) {
            "VSCodium" -> VscodeApplicationTypes.VSCODIUM.applicationType
            "Visual Studio Code" -> VscodeApplicationTypes.VSCODE.applicationType
            else -> {
                Logger.warn { "Unsupported VSCode-like product found: ${productJson.nameLong}" }
                return null
            }
        }

        val buildNumber = BuildNumber(
            if (productJson.release != null) "${productJson.version}.${productJson.release}"
            else productJson.version
        )

        /**
         * "1.85.2" becomes "1.85". A version with no dot is kept whole, because
         * substringBeforeLast returns the full string when the delimiter is missing.
         */
        val shortVersion = productJson.version.substringBeforeLast(".")

        /**
         * Linux and Mac convert the SVG icon bundled with the app, while Windows extracts the icon
         * from code.exe.
         */
        val iconId = when (os) {
            Linux -> imageManager.convert(
                path.resolve("resources")
                    .resolve("app")
                    .resolve("out")
                    .resolve("media")
                    .resolve("code-icon.svg")
            )

            Mac -> imageManager.convert(
                path.resolve("Contents")
                    .resolve("Resources")
                    .resolve("app")
                    .resolve("out")
                    .resolve("media")
                    .resolve("code-icon.svg")
            )

            Windows -> exeIconProvider.getExeIcon(path.resolve("code.exe"))
        }

        /**
         * Mac gets no CLI path.
         */
        val cliPath = when (os) {
            Linux -> path.resolve("bin").resolve("code")
            Mac -> null
            Windows -> path.resolve("bin").resolve("code.cmd")
        }

        /**
         * On Mac the executable is the code script inside the bundle; on Linux and Windows it is
         * the binary in the install root.
         */
        val executablePath = when (os) {
            Mac -> path
                .resolve("Contents")
                .resolve("Resources")
                .resolve("app")
                .resolve("bin")
                .resolve("code")

            Linux -> path.resolve("code")
            Windows -> path.resolve("code.exe")
        }

        return VscodeProductInfo(
            applicationType,
            buildNumber,
            shortVersion,
            executablePath,
            cliPath,
            iconId,
        )
    }

    /**
     * Gives each supported product the ApplicationType that toVscodeProductInfo stores in the
     * result.
     */
    enum class VscodeApplicationTypes(val applicationType: ApplicationType) {
        VSCODE(ApplicationType("VisualStudioCode")),
        VSCODIUM(ApplicationType("VisualStudioCodium"))
    }
}
