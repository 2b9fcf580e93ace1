/*
 * Declares the installer contract. It has a required name and lifecycle hooks on an InstalledApp
 * that do nothing unless overridden. Its state hooks pass their input through unchanged by
 * default, so a subclass overrides only the steps it needs.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class BaseInstaller {
    abstract fun getName(): String

    open fun onPrepare(app: InstalledApp) {}

    open fun onMigrate(app: InstalledApp, oldApp: InstalledApp) {}

    open fun onRemove(app: InstalledApp) {}

    open fun onStop(app: InstalledApp) {}

    open fun onFinish(app: InstalledApp) {}

    open fun onCancel(app: InstalledApp) {}

    open fun cleanUp(baseDir: File) {}

    /**
     * The default returns the given RemoteConfig untouched and ignores every other argument.
     */
    open fun resolveState(filter: InstallContext, location: InstalledApp, replaceChild: RemoteConfig, include: File): RemoteConfig {
        return replaceChild
    }

    open fun applyChanges(context: InstallContext, location: InstalledApp, metadata: RemoteConfig, state: EnvironmentResolver, include: File): EnvironmentResolver {
        return state
    }

    open fun revertChanges(context: InstallContext, location: InstalledApp, metadata: RemoteConfig, state: EnvironmentResolver, include: File) {}

    open fun revertState(context: InstallContext, location: InstalledApp, metadata: RemoteConfig, include: File) {}
}
