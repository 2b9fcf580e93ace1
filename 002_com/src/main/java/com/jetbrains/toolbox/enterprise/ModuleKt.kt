/*
 * Declares Koin dependency-injection modules for enterprise features: one registers an extension
 * registrar factory, and the others fill their definitions by passing their module builder to a
 * separate config function.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import org.koin.dsl.bind
import org.koin.dsl.module

private val enterpriseSerializersModule = module {
  factory {
    // A new registrar is built on every lookup, and it can be resolved as ExtensionRegistrar.
    EnterpriseExtensionRegistrar()
  } bind ExtensionRegistrar::class
}

private val lazyEnterpriseModule = module(createdAtStart = false) {
  lazyEnterpriseModuleConfig(this)
}

/**
 * Module whose services are created eagerly at startup.
 */
private val eagerEnterpriseModule = module(createdAtStart = true) {
  eagerEnterpriseModuleConfig(this)
}

val enterpriseModule = module(createdAtStart = false) {
  enterpriseModuleConfig(this)
}
