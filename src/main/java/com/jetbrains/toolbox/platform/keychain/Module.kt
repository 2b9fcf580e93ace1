/*
 * Registers the StringSecret entity type and a job that runs handleSecrets in the injected
 * CoroutineScope.
 */
package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

val platformKeychainModule = module {
  single<EntityType<*>>(TypeQualifier(StringSecret.Companion::class)) {
    StringSecret
  }

  // createdAtStart makes Koin start this job when Koin starts, not on its first lookup.
  single<Job>(named("keychainModuleCoroutines"), createdAtStart = true) {
    val scope: CoroutineScope = get()
    scope.handleSecrets(get())
  }
}
