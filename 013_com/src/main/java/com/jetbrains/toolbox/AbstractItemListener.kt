/*
 * Defines a base for listeners on tool lifecycle events and install steps, where every hook is a
 * no-op or hands back its argument. A subclass overrides only what it needs, and must give only
 * `getName`. The two `prepare` methods may return replacement objects; the other hooks only
 * notify.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class AbstractItemListener {
    open fun onAdded(tool: InstalledTool) {}

    open fun onUpdated(tool: InstalledTool, updated: InstalledTool) {}

    open fun onRemoved(tool: InstalledTool) {}

    open fun onEnabled(tool: InstalledTool) {}

    open fun onStarted(tool: InstalledTool) {}

    abstract fun getName(): String

    open fun cleanUp(file: File) {}

    /**
     * Returns the argument as is, so a listener that does not override it leaves the descriptor
     * untouched.
     */
    open fun prepareDescriptor(context: InstallContext, tool: InstalledTool, descriptor: ProductDescriptor, dir: File): ProductDescriptor = descriptor

    open fun prepareSettings(context: InstallContext, tool: InstalledTool, descriptor: ProductDescriptor, settings: EnvironmentSettings, dir: File): EnvironmentSettings = settings

    open fun onSettingsChanged(context: InstallContext, tool: InstalledTool, descriptor: ProductDescriptor, settings: EnvironmentSettings, dir: File) {}

    open fun onDescriptorReady(context: InstallContext, tool: InstalledTool, descriptor: ProductDescriptor, dir: File) {}
}
