package com.jetbrains.toolbox

import org.koin.core.module.Module

// The modules coreModule includes besides its own definitions: those whose singles start with the
// container (createdAtStart: the application manager, the tool auto-update subscription, the
// update notifier, the restart inhibitor during updates, the refresh error presenter; Module.6.kt)
// and those built on first use (the channel state workers, the tool manager, the statistics,
// agreement and service managers; Module.2-5.kt, ModuleKt.kt). None of their classes is built
// yet: each module joins its list when its classes are.
val eagerCoreInitializerModules: Array<Module> = arrayOf()

val lazyCoreInitializerModules: Array<Module> = arrayOf()
