/*
 * Reads a plugin's version from the META-INF/plugin.xml descriptor packed in one of the jars under
 * the plugin's lib directory. Entries are scanned in listing order and names not ending in .jar
 * are skipped. The first jar that contains a descriptor decides the result, which is the first
 * version element's text as a BuildNumber, or null if there is none. Any error while reading a jar
 * stops the scan and returns null without trying later jars.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.platform.build.number.BuildNumber

import java.util.jar.JarFile

import javax.xml.parsers.DocumentBuilderFactory

import okio.FileSystem
import okio.Path

import org.tinylog.kotlin.Logger

internal class IntellijPluginVersionDetectorImpl(private val fileSystem: FileSystem) : IntellijPluginVersionDetector {
    override fun detectPluginVersion(path: Path): BuildNumber? {
        val pluginFilesDirectory = path.resolve("lib")
        val pluginFiles: List<Path>? = fileSystem.listOrNull(pluginFilesDirectory)
        // An unlistable lib directory and an empty one are handled alike and yield no version.
        if (pluginFiles == null || pluginFiles.isEmpty()) {
            Logger.error("Couldn't retrieve plugin version for $path. Plugin's directory $pluginFilesDirectory doesn't contain any files")
            return null
        }
        for (plugin in pluginFiles) {
            if (!plugin.name.endsWith(".jar")) continue
            try {
                // Opened with verification off, so jar signatures are not checked while reading
                // the descriptor.
                val pluginJarFile = JarFile(plugin.toFile(), false)
                try {
                    // A jar without a descriptor moves on to the next file, and the finally block
                    // still closes it first.
                    val zipEntry = pluginJarFile.getEntry("META-INF/plugin.xml") ?: continue
                    val docFactory = DocumentBuilderFactory.newInstance()
                    // don't resolve external entities or fetch external DTDs referenced by the plugin descriptor
                    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
                    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                    docFactory.isExpandEntityReferences = false
                    val docBuilder = docFactory.newDocumentBuilder()
                    val document = docBuilder.parse(pluginJarFile.getInputStream(zipEntry))
                    // The search covers the whole document, so this is the first version element
                    // in document order; when there is none, item returns null and the result is
                    // null.
                    val versionNode = document.getElementsByTagName("version").item(0)
                    return versionNode?.textContent?.let(::BuildNumber)
                } finally {
                    pluginJarFile.close()
                }
            } catch (throwable: Throwable) {
                Logger.error("Couldn't parse `META-INF/plugin.xml` from $plugin")
                Logger.error(throwable)
                return null
            }
        }
        return null
    }
}
