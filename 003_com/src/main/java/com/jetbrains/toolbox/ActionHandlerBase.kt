package com.jetbrains.toolbox

import java.io.File

abstract class ActionHandlerBase {
    abstract val id: String

    open fun prepareState(session: Session, app: InstalledApp, update: ProductConfig, file: File): ProductConfig {
        return update
    }

    open fun processResult(session: Session, app: InstalledApp, update: ProductConfig, locator: PatchInfo, file: File): PatchInfo {
        return locator
    }

    open fun onProcessed(session: Session, app: InstalledApp, update: ProductConfig, locator: PatchInfo, file: File) {
    }

    open fun onPrepared(session: Session, app: InstalledApp, update: ProductConfig, file: File) {
    }


    /**
     * Defines action to perform when the app is started.
     */
    open fun onStart(app: InstalledApp) {

    }

    /**
     * Defines action to perform when the app is updated.
     */
    open fun onUpdate(app: InstalledApp, prevApp: InstalledApp) {

    }

    /**
     * Defines action to perform when the app is stopped.
     */
    open fun onStop(app: InstalledApp) {

    }

    /**
     * Defines action to perform when the app is removed.
     */
    open fun onRemove(app: InstalledApp) {

    }

    /**
     * Defines action to perform when the app is uninstalled.
     */
    open fun onUninstall(app: InstalledApp) {

    }

    /**
     * Defines action to perform when the app is repaired.
     */
    open fun onRepair(app: InstalledApp) {

    }

    /**
     * Defines action to perform when files kept in the given config directory are to be cleaned up.
     */
    open fun onCleanup(config: File) {

    }
}
