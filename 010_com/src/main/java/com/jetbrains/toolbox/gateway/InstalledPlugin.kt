/*
 * Models an installed plugin in one of two forms: a Gateway extension loaded through its own
 * URLClassLoader, or a wrapped Plugin. Both expose name, description, version and icon. Closing a
 * Gateway closes its class loader, while closing a Builtin does nothing.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.feed.Plugin
import org.tinylog.kotlin.Logger
import java.io.Closeable
import java.net.URLClassLoader

/**
 * Being sealed, every installed plugin is one of the two subclasses below. Closing a Gateway
 * closes its class loader, so call close once the plugin is no longer used.
 */
sealed class InstalledPlugin : Closeable {
    abstract val name: String
    abstract val description: String
    abstract val version: Version
    abstract val icon: DataUrl?

    data class Gateway(
        val extension: ExtensionJson,
        val remoteProvider: DevEnvironmentProvider,
        val classLoader: URLClassLoader,
        override val icon: DataUrl? = null,
    ) : InstalledPlugin() {
        // Name, description and version are read from the extension's metadata on each access
        // rather than stored separately.
        override val name: String
            get() = extension.meta.readableName
        override val description: String
            get() = extension.meta.description
        override val version: Version
            get() = extension.version

        override fun close() {
            Logger.info("Close classloader $classLoader")
            classLoader.close()
        }
    }

    data class Builtin(val plugin: Plugin) : InstalledPlugin() {
        override val name: String
            get() = plugin.name
        override val description: String
            get() = plugin.description
        override val version: Version
            get() = plugin.version
        override val icon: DataUrl?
            get() = plugin.icon

        override fun close() { }
    }
}
