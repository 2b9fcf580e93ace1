package com.jetbrains.toolbox

import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import org.koin.core.module.Module
import org.koin.dsl.module

// The modules coreModule includes besides its own definitions: those whose singles start with the
// container (createdAtStart: the application manager, the tool auto-update subscription, the
// update notifier, the restart inhibitor during updates, the refresh error presenter; Module.6.kt)
// and those built on first use (the channel state workers, the tool manager, the statistics,
// agreement and service managers; Module.2-5.kt, ModuleKt.kt). Each module joins its list when its
// classes are built.
val eagerCoreInitializerModules: Array<Module> = arrayOf(coreStartModule)

// The agreement manager of ModuleKt.kt's lazy module, on the keys and the file that the start
// registers (EuaConfig).
private val endUserAgreementModule = module {
  single<EndUserAgreementManager> { EndUserAgreementManagerImpl(get<EuaConfig>(), JavaPreferences) }
}

val lazyCoreInitializerModules: Array<Module> = arrayOf(endUserAgreementModule, coreFactoriesModule)
