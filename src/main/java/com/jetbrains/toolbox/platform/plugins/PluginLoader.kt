package com.jetbrains.toolbox.platform.plugins

/**
 * Strategy for bringing a single plugin runtime online and tearing it down.
 *
 * Operations:
 * - [supports] tells whether this loader handles a given request or an already-loaded plugin.
 * - [load] takes a [PluginLoadRequest] and returns the [InstalledPlugin] that owns the runtime, or null.
 * - [unload] disposes a previously loaded [InstalledPlugin].
 */
public interface PluginLoader {
    /** True iff this loader handles [request]. */
    public fun supports(request: PluginLoadRequest): Boolean

    /** True iff this loader can `unload` [plugin]. */
    public fun supports(plugin: InstalledPlugin): Boolean

    /** Bring [request] online and return the lifecycle holder for the resulting runtime, or null when it can't be loaded. */
    public suspend fun load(request: PluginLoadRequest): InstalledPlugin?

    /** Tear down [plugin]. */
    public suspend fun unload(plugin: InstalledPlugin)
}
