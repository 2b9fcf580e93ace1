package com.jetbrains.toolbox.ai.chat

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ai.chat.common.aiChatCommonModule
import com.jetbrains.toolbox.ai.chat.entities.ChatInternalStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatRecordEntity
import org.koin.core.qualifier.named
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val chatModule = module {
    // Loading chatModule also loads every definition in aiChatCommonModule.
    includes(aiChatCommonModule)

    // Entity types are registered under a qualifier of their companion class
    single<EntityType<*>>(TypeQualifier(ChatInternalStateEntity.Companion::class)) { ChatInternalStateEntity }

    single<EntityType<*>>(TypeQualifier(ChatRecordEntity.Companion::class)) { ChatRecordEntity }


    // createdAtStart makes Koin build the worker when the application starts, so a missing or
    // mismatched named definition below fails at startup rather than on first use.
    single<ChatWorkerImpl>(createdAtStart = true) {
        ChatWorkerImpl(
            i18n = get(),
            jbAuthManager = get(named("jbai")),
            jbaiProvider = get(named("jbai")),
            jbtLicenseInfoProvider = get(),
            accountManager = get(),
            enterpriseAuthManager = get(named("enterprise")),
            enterprisePreferenceProvider = get(),
            fileSystem = get(),
            clock = get(),
            rhizomePath = get(named("rhizome")),
            coroutineScope = get()
        )
    }
}
