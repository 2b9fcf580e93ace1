/*
 * Sets every plugin lifecycle hook to a no-op, so a subclass overrides only the hooks it needs and
 * must itself provide only displayName. The event hooks return Unit. If not overridden, prepare
 * returns the settings it was given and process returns the repository it was given, so a caller
 * that chains their results passes values through unchanged.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class AbstractPluginHooks {

    abstract val displayName: String

    open fun onStart(app: AppItem) = Unit

    open fun onUpdate(install: AppItem, upgrade: AppItem) = Unit

    open fun onStop(instance: AppItem) = Unit

    open fun onRemove(app: AppItem) = Unit

    open fun onUninstall(extension: AppItem) = Unit

    open fun onCancel(base: AppItem) = Unit

    open fun onFileReady(file: File) = Unit

    /**
     * By default the incoming settings object is returned as is.
     */
    open fun prepare(
        item: InstallSource,
        app: AppItem,
        settings: ToolboxSettings,
        stage: File,
    ): ToolboxSettings = settings

    /**
     * By default the repository argument is returned as is.
     */
    open fun process(
        changelog: InstallSource,
        app: AppItem,
        settings: ToolboxSettings,
        repository: PathMappings,
        file: File,
    ): PathMappings = repository

    open fun finish(
        item: InstallSource,
        app: AppItem,
        extension: ToolboxSettings,
        index: PathMappings,
        path: File,
    ) = Unit

    open fun cleanup(
        changelog: InstallSource,
        app: AppItem,
        settings: ToolboxSettings,
        file: File,
    ) = Unit

}
