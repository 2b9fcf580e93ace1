/*
 * Detects VS Code-like editors in a directory by reading their product.json and turning it into
 * tool info with an icon. provideFor checks the feature toggle, builds a list of candidate roots
 * (the scanned path plus each provider's extra subpaths), and returns the result for the first
 * root that readVscodeProductJson resolves. That read parses the file twice: first as a stub
 * holding only nameLong, to pick the product, then with the matching provider's own deserializer
 * for version details. The providers map, keyed by tool identity, is used by both steps.
 */
package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.ExeIconProvider
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.settings.AggregatedFeatureToggles
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.provider.DetectedProductInfoAndIcon
import com.jetbrains.toolbox.tools.provider.DetectedToolInfoProvider
import com.jetbrains.toolbox.vscode.paths.InstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.ToolIdentity
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

class VsCodeDetectedToolInfoProvider(
    private val os: Os,
    private val aggregatedFeatureToggles: AggregatedFeatureToggles,
    private val fileSystem: FileSystem,
    private val imageManager: ImageManager,
    private val exeIconProvider: ExeIconProvider,
    installationInfoProviders: List<InstallationInfoProvider>,
) : DetectedToolInfoProvider {
  /**
   * If two providers share an identity, associateBy keeps the last one in the list.
   */
  private val infoProvidersMap = installationInfoProviders.associateBy { it.toolIdentity }

  private val json = Json {
    // Lets the stub read only nameLong from a file that carries many other keys.
    ignoreUnknownKeys = true
    isLenient = true
  }

  override suspend fun provideFor(pathToScan: Path): DetectedProductInfoAndIcon? {
    if (!aggregatedFeatureToggles.contains(VSCodeEnabled)) {
      return null
    }
    // Relative location of product.json inside an install root: under Contents/Resources on macOS,
    // under resources elsewhere.
    val vscodeInfo =
        when (os) {
          Os.Mac -> "Contents".toPath() / "Resources" / "app" / "product.json"
          else -> "resources".toPath() / "app" / "product.json"
        }
    // The scanned path comes first, so a product.json directly under it wins over any additional
    // subpath.
    val subpaths =
        listOf(pathToScan) +
            infoProvidersMap.values
                .flatMap { it.additionalSubpathsToScan }
                .map { pathToScan / it }
    // Stops at the first root that yields info; later roots are not read.
    for (subpath in subpaths) {
      val info = readVscodeProductJson(subpath, vscodeInfo)
      if (info != null) {
        return DetectedProductInfoAndIcon(
            toolInfo = info,
            icon = info.icon,
        )
      }
    }
    return null
  }

  suspend fun readVscodeProductJson(
      path: Path,
      vscodeInfo: Path,
  ): VsCodeProductInfo? {
    // A missing file returns null without logging, unlike a parse failure.
    if (!fileSystem.exists(path / vscodeInfo)) {
      return null
    }
    val stub =
        try {
          fileSystem.source(path / vscodeInfo).buffer().use {
            json.decodeFromBufferedSource(VscodeProductJsonStub.serializer(), it)
          }
        } catch (e: Exception) {
          Logger.warn(e, "Unable to parse $path")
          return null
        }
    // Names must match exactly; any other nameLong, including one with different casing, is logged
    // and skipped.
    val toolId =
        when (stub.nameLong) {
          "VSCodium" -> WellKnownApplications.vsCodium
          "Windsurf" -> WellKnownApplications.windsurf
          "Visual Studio Code" -> WellKnownApplications.vsCode
          "Cursor" -> WellKnownApplications.cursor
          else -> {
            Logger.warn { "Unsupported VSCode-like product found: ${stub.nameLong}" }
            return null
          }
        }
    // Throws rather than returning null when a recognised product has no registered provider. The
    // names above are the stable products', so the stable provider of the tool is taken.
    val infoProvider = infoProvidersMap[ToolIdentity(toolId)] ?: error("No path provider for $toolId")
    // Reads the same file again, because which fields are needed depends on the provider that
    // matched.
    val productInfo =
        try {
          fileSystem.source(path / vscodeInfo).buffer().use {
            json.decodeFromBufferedSource(infoProvider.deserializer, it)
          }
        } catch (e: Exception) {
          Logger.warn(e) { "Unable to parse detailed product info for $toolId at $path" }
          return null
        }
    val iconPath = infoProvider.icon
    // For example, an icon path "Code.exe" has its embedded icon extracted, while "code.png" goes
    // through convert. If the exe yields no icon, icon stays null.
    val icon =
        if (iconPath.substringAfterLast('.') == "exe") {
          // The exe's icon comes as image data; the image cache gives it an id.
          exeIconProvider.getExeIcon(path / iconPath)?.let {
            imageManager.cacheImage(DataUri.from(it.type.mediaType.presentation(), it.content))
          }
        } else {
          imageManager.convert(path / iconPath)
        }
    // For example, version "1.90.2" with release "abc" gives build number "1.90.2.abc" and prefix
    // "1.90". Without a release, the build number is "1.90.2".
    return VsCodeProductInfo(
        toolId = toolId,
        buildNumber =
            BuildNumber(
                if (productInfo.release != null) {
                  "${productInfo.version}.${productInfo.release}"
                } else {
                  productInfo.version
                }),
        versionPrefix = productInfo.version.substringBeforeLast("."),
        executablePath = path / infoProvider.installedLaunchCommand,
        cliPath = infoProvider.installedCliCommand?.let { path / it },
        icon = icon,
    )
  }

  /**
   * nameLong has no default, so a file without it fails the first parse and is logged.
   */
  @Serializable data class VscodeProductJsonStub(val nameLong: String)
}
