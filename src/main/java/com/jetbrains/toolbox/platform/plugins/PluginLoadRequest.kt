package com.jetbrains.toolbox.platform.plugins

import com.jetbrains.toolbox.platform.image.internal.Image
import java.nio.file.Path

/**
 * Inputs a [PluginLoader] needs to bring up a plugin; consumed by [PluginLoader.load].
 *
 * - [FromFolder] — a plugin folder on disk, with an optional pre-parsed [FromFolder.description]
 *   and an optional [FromFolder.expectedId].
 * - [Builtin] — a built-in plugin; entrypoint and icon are passed inline.
 */
public sealed interface PluginLoadRequest {
    /** On-disk plugin: [extension] plus optional pre-parsed [description]. */
    public data class FromFolder(
        val folder: Path,
        val extension: ExtensionJson,
        val description: PluginDescription?,
        val expectedId: PluginId?,
    ) : PluginLoadRequest

    /**
     * Bundled built-in plugin. The icon is passed inline rather than read from disk.
     */
    public data class Builtin(
        val entrypoint: String,
        val icon: Image,
        val extension: ExtensionJson,
        val description: PluginDescription,
    ) : PluginLoadRequest
}
