/*
 * Registers both keychain entity types with Koin under their companion type qualifiers, and
 * creates the secret-handling job eagerly at startup.
 */
package com.jetbrains.toolbox.platform.keychain

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.Keychain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

val platformKeychainModule: Module = module {
    single<EntityType<*>>(TypeQualifier(KeychainSecret.Companion::class)) { KeychainSecret }
    single<EntityType<*>>(TypeQualifier(KeychainSecretValue.Companion::class)) { KeychainSecretValue }
    single<Job>(named("keychainModuleCoroutines"), createdAtStart = true) {
        // handleSecrets is called on the injected CoroutineScope with the injected Keychain, and
        // the Job it returns is kept as a named single.
        get<CoroutineScope>().handleSecrets(get<Keychain>())
    }
}
