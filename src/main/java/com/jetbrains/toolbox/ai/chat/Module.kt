/*
 * Declares a Koin module that pulls in the common chat definitions, binds two entity types as
 * `EntityType` singletons, and builds one eagerly created `ChatWorkerImpl` from container-resolved
 * dependencies.
 */
package com.jetbrains.toolbox.ai.chat

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ai.chat.common.aiChatCommonModule
import com.jetbrains.toolbox.ai.chat.entities.ChatInternalStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatRecordEntity
import org.koin.core.qualifier.named
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val chatModule = module {
    // Included definitions join this module's container, so the `get()` calls below can resolve
    // them.
    includes(aiChatCommonModule)

    // Entity types are registered under a qualifier of their companion class
    single<EntityType<*>>(TypeQualifier(ChatInternalStateEntity.Companion::class)) { ChatInternalStateEntity }

    single<EntityType<*>>(TypeQualifier(ChatRecordEntity.Companion::class)) { ChatRecordEntity }


    // With `createdAtStart = true`, Koin builds the worker when the container starts, so any
    // unresolvable dependency fails at startup.
    single<ChatWorkerImpl>(createdAtStart = true) {
        // Named qualifiers ("jbai", "enterprise", "rhizome") choose among several bindings of the
        // same type.
        ChatWorkerImpl(
            i18n = get(),
            jbAiAuth = get(named("jbai")),
            jbAiProvider = get(named("jbai")),
            jbLicensing = get(),
            accountManager = get(),
            enterpriseAuth = get(named("enterprise")),
            enterpriseOptionsProvider = get(),
            clock = get(),
            rhizomeRootPath = get(named("rhizome")),
            scope = get()
        )
    }
}
