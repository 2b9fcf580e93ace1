package com.jetbrains.toolbox.project

import org.koin.core.definition.Definition
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier

/** Registers [T] as a singleton, qualified by its own type. */
inline fun <reified T : ProjectLauncher> Module.projectLauncher(noinline definition: Definition<T>) {
    // A qualifier from the concrete class gives each implementation its own singleton entry, so
    // several launchers can be registered.
    single(qualifier = TypeQualifier(T::class), definition = definition)
}

/** Registers [T] as a singleton, qualified by its own type. */
inline fun <reified T : ProjectDetector> Module.projectDetector(noinline definition: Definition<T>) {
    // Same qualifier rule as for launchers.
    single(qualifier = TypeQualifier(T::class), definition = definition)
}

/** Registers [T] as a singleton, qualified by its own type. */
inline fun <reified T : ProjectModelUpdater> Module.projectModelUpdater(noinline definition: Definition<T>) {
    // Same qualifier rule as for launchers.
    single(qualifier = TypeQualifier(T::class), definition = definition)
}
