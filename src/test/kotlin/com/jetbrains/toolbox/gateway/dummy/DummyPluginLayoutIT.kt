package com.jetbrains.toolbox.gateway.dummy

import com.jetbrains.toolbox.platform.plugins.ExtensionJson
import com.jetbrains.toolbox.platform.plugins.marketplace.maximumCompatibleVersion
import com.jetbrains.toolbox.platform.plugins.marketplace.minimumCompatibleVersion
import com.jetbrains.toolbox.platform.plugins.pluginClassLoader
import java.net.URLClassLoader
import java.nio.file.Files
import java.nio.file.Path
import java.util.ServiceLoader
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json

/**
 * Runs after `package` (failsafe): loads the laid-out plugins/dummy folder as ExternalRemoteDevPluginLoader does, under a
 * loader of lib/pluginApi alone, so a class the plugin or the API needs from outside both fails here.
 */
class DummyPluginLayoutIT {
  private val dist = Path.of("target/toolbox")

  @Test
  fun `the laid-out dummy plugin loads under the plugin API's loader and reads its logo`() {
    val folder = dist.resolve("plugins/dummy")
    val extension = Json { ignoreUnknownKeys = true }.decodeFromString(ExtensionJson.serializer(), folder.resolve("extension.json").readText())
    assertEquals("dummy", extension.id.id)
    assertTrue(extension.apiVersion >= minimumCompatibleVersion && extension.apiVersion <= maximumCompatibleVersion)

    val apiJars = dist.resolve("lib/pluginApi").listDirectoryEntries("*.jar").map { it.toUri().toURL() }
    val apiLoader = URLClassLoader(apiJars.toTypedArray(), ClassLoader.getPlatformClassLoader())
    val loader = pluginClassLoader(folder.listDirectoryEntries("*.jar"), apiLoader, Files.createTempDirectory("plugin-data"))
    val extensionType = apiLoader.loadClass("com.jetbrains.toolbox.api.remoteDev.RemoteDevExtension")
    val remoteDev = ServiceLoader.load(extensionType, loader).first()
    assertEquals(DummyRemoteDevExtension::class.java.name, remoteDev.javaClass.name)
    // DummyEnvironment logs with tinylog, which lib/pluginApi does not hold: the folder brings its API.
    loader.loadClass("org.tinylog.kotlin.Logger")

    val companion = remoteDev.javaClass.getField("Companion").get(null)
    val logo = companion.javaClass.getMethod("getDummyLogo").invoke(companion)
    val imageResource = apiLoader.loadClass("com.jetbrains.toolbox.platform.image.ImageResource")
    assertNotNull(imageResource.getMethod("readImageData", Boolean::class.java).invoke(logo, false))
  }
}
