/*
 * Loads a remote-dev plugin from a folder. It checks the declared API version and id, reads the
 * icons, builds a class loader over the folder's jars, takes the first RemoteDevExtension found by
 * ServiceLoader, and passes it through wrapAndRegister. The result is an InstalledGatewayPlugin
 * that bundles the extension metadata, description, provider, class loader and icons. Any failed
 * check or step yields null instead. Because load casts its request, supports(request) must be
 * checked first.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.ImageManager
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.plugins.InstalledPlugin
import com.jetbrains.toolbox.platform.plugins.PluginDescription
import com.jetbrains.toolbox.platform.plugins.PluginLoadRequest
import com.jetbrains.toolbox.platform.plugins.PluginOrganization
import com.jetbrains.toolbox.platform.plugins.marketplace.maximumCompatibleVersion
import com.jetbrains.toolbox.platform.plugins.marketplace.minimumCompatibleVersion
import com.jetbrains.toolbox.platform.plugins.pluginClassLoader
import java.util.ServiceLoader
import kotlin.io.path.extension
import kotlin.io.path.listDirectoryEntries
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger
import pluginManagement.InstalledGatewayPlugin

/**
 * pluginApiClassLoader is handed to every plugin class loader this builds, while fileSystem and
 * imageManager serve only icon reading.
 */
class ExternalRemoteDevPluginLoader(
  environmentManager: DevEnvironmentManager,
  wrapperFactory: JavaPluginApiWrapperFactory,
  private val pluginApiClassLoader: ClassLoader,
  private val fileSystem: FileSystem,
  private val imageManager: ImageManager,
) : RemoteDevPluginLoader(environmentManager, wrapperFactory) {

  override fun supports(request: PluginLoadRequest): Boolean = request is PluginLoadRequest.FromFolder

  /**
   * Unloading or other handling of installed plugins applies only to InstalledGatewayPlugin
   * instances.
   */
  override fun supports(plugin: InstalledPlugin): Boolean = plugin is InstalledGatewayPlugin

  override suspend fun load(request: PluginLoadRequest): InstalledPlugin? {
    // Unchecked cast: callers must route only requests for which supports(request) returned true,
    // or this throws ClassCastException.
    request as PluginLoadRequest.FromFolder
    val folder = request.folder.toOkioPath()
    val extension = request.extension

    // Both bounds are inclusive; an out-of-range plugin is skipped, not loaded.
    if (extension.apiVersion < minimumCompatibleVersion || extension.apiVersion > maximumCompatibleVersion) {
      Logger.error(
        "Incompatible API version ${extension.apiVersion} in $folder; Acceptable range: $minimumCompatibleVersion-$maximumCompatibleVersion. Plugin ${extension.id} will be ignored."
      )
      return null
    }

    // With no expectedId the id check is skipped.
    if (request.expectedId != null && extension.id != request.expectedId) {
      Logger.error { "Plugin id does not match between extension.json and marketplace: ${extension.id} vs ${request.expectedId}" }
      return null
    }

    // Runs outside the try, so icon failures propagate to the caller.
    val icons = loadIcons(folder)
    try {
      // Only top-level entries are scanned; ".JAR" matches too.
      val jars = request.folder.listDirectoryEntries().filter { it.extension.equals("jar", ignoreCase = true) }
      // Each load builds a fresh class loader from the filtered jars, passing pluginApiClassLoader
      // and the shared plugin data path alongside them.
      val pluginClassLoader = pluginClassLoader(
        jars,
        pluginApiClassLoader,
        StandardPaths.pluginDataPath.toNioPath(),
      )
      val remoteDevExtensions = ServiceLoader.load(RemoteDevExtension::class.java, pluginClassLoader)
      Logger.debug { "Loading gateway extensions..." }

      // ServiceLoader instantiates providers lazily, so both a missing service declaration
      // (NoSuchElementException) and a provider that fails to load surface here. The inner catch
      // returns null before the outer catch sees them.
      val gwe = try {
        remoteDevExtensions.first()
      } catch (e: Throwable) {
        Logger.error(e, "Cannot load plugin $folder")
        return null
      }

      Logger.debug { "Loading gateway extension $gwe" }

      // Only the first extension found is registered, and it is keyed by the id from
      // extension.json.
      val provider = wrapAndRegister(extension.id, gwe, extension, pluginClassLoader)
      // No log is written here when wrapAndRegister yields no provider.
      if (provider == null) {
        return null
      }
      Logger.debug { "Adding ${provider::class.java.simpleName} extension..." };
      // A description from the request is preferred. Otherwise one is built from the
      // extension.json meta, with no further organization details and an empty list.
      val description = request.description ?: run {
        Logger.info("Falling back to plugin description from extension.json")
        PluginDescription(
          extension.meta.readableName,
          extension.meta.description,
          PluginOrganization(extension.meta.vendor, null), emptyList(), null
        )
      }
      return InstalledGatewayPlugin(extension, description, provider, pluginClassLoader, icons)
    } catch (e: Exception) {
      // Only Exception is caught, so an Error from jar listing or class loader creation still
      // propagates. Handled failures fall through to return null.
      Logger.warn(e, "Can't unpack or load extension")
    }
    return null
  }


  /**
   * Light icon wins for default; pluginIcon.svg stands in for it and, lacking a dark icon, for
   * dark as well.
   */
  private suspend fun loadIcons(folder: Path): Image {
    // Example: a folder holding only pluginIcon.svg gives light = that image and default = that
    // image. Dark is null, so the result is image(icon, icon).
    var lightImageId = readImage(folder, "pluginIcon_light.svg")
    var defaultPluginImage: ImageId? = null
    if (lightImageId == null) {
      lightImageId = readImage(folder, "pluginIcon.svg")
      defaultPluginImage = lightImageId
    }
    val darkImageId = readImage(folder, "pluginIcon_dark.svg")
    if (darkImageId != null) {
      return image(lightImageId, darkImageId)
    }
    if (defaultPluginImage != null) {
      return image(lightImageId, defaultPluginImage)
    }

    // Reached only when pluginIcon_light.svg exists and pluginIcon_dark.svg does not;
    // pluginIcon.svg then serves as dark, and dark stays null if it is absent too.
    val anyIcon = readImage(folder, "pluginIcon.svg")
    return image(lightImageId, anyIcon)
  }

  private suspend fun readImage(folder: Path, imageName: String): ImageId? {
    val iconArtifact = folder.resolve(imageName)
    // A missing file gives null without calling the image manager. A folder with no icon files
    // therefore reaches image(null, null).
    return if (fileSystem.exists(iconArtifact)) imageManager.convert(iconArtifact.toNioPath(), false) else null
  }
}
