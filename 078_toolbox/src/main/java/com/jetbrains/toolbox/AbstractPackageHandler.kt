/*
 * Base for all handlers: every lifecycle callback does nothing by default, and the prepare hooks
 * hand back their input unchanged, so a subclass overrides only what it needs. getName is the one
 * member every subclass must implement.
 */
package com.jetbrains.toolbox

import java.io.File

abstract class AbstractPackageHandler {
    open fun onInstall(product: ProductDescriptor) {

    }

    open fun onUpgrade(product: ProductDescriptor, newProduct: ProductDescriptor) {

    }

    open fun onRepair(product: ProductDescriptor) {

    }

    open fun onRollback(product: ProductDescriptor) {

    }

    open fun onUninstall(product: ProductDescriptor) {
    }

    open fun onUpdate(product: ProductDescriptor) {

    }

    open fun onCleanup(file: File) {

    }

    /**
     * Returns the given settings untouched. An override can substitute a different ProductSettings
     * for later steps.
     */
    public open fun prepareState(
        context: InstallContext,
        product: ProductDescriptor,
        settings: ProductSettings,
        path: File
    ): ProductSettings {
        return settings
    }

    /**
     * Returns the given resolver untouched, so callers get their input back unless a subclass
     * overrides this.
     */
    public open fun prepareResult(
        context: InstallContext,
        product: ProductDescriptor,
        settings: ProductSettings,
        resolver: PathResolver,
        path: File
    ): PathResolver {
        return resolver
    }

    public abstract fun getName(): String

    /**
     * The finish hooks return nothing and by default have no effect.
     */
    public open fun finishResult(
        context: InstallContext,
        product: ProductDescriptor,
        settings: ProductSettings,
        resolver: PathResolver,
        path: File
    ) {

    }

    public open fun finishState(
        context: InstallContext,
        product: ProductDescriptor,
        settings: ProductSettings,
        path: File
    ) {

    }
}
