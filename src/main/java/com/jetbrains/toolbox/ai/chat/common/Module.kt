/*
 * Koin module that registers six chat entity types as EntityType singletons, each under a
 * TypeQualifier of its companion class, so the same binding type can be defined several times
 * without one overriding another; chatModule pulls these in through includes.
 */
package com.jetbrains.toolbox.ai.chat.common

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.ai.chat.entities.ChatCommonStateEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatLoadMarkerEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatMigrationEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatSessionEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.entities.ChatTransientStateEntity
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

/** The chat's entity types that both the chat worker (chatModule) and the chat screens (chatUiModule) use. */
val aiChatCommonModule = module {
    // A lookup must use the same companion-class qualifier to get this entity type.
    single<EntityType<*>>(TypeQualifier(ChatCommonStateEntity.Companion::class)) { ChatCommonStateEntity }
    single<EntityType<*>>(TypeQualifier(ChatTransientStateEntity.Companion::class)) { ChatTransientStateEntity }
    single<EntityType<*>>(TypeQualifier(ChatSessionEntity.Companion::class)) { ChatSessionEntity }
    single<EntityType<*>>(TypeQualifier(ChatStorageEntity.Companion::class)) { ChatStorageEntity }
    single<EntityType<*>>(TypeQualifier(ChatLoadMarkerEntity.Companion::class)) { ChatLoadMarkerEntity }
    single<EntityType<*>>(TypeQualifier(ChatMigrationEntity.Companion::class)) { ChatMigrationEntity }
}
