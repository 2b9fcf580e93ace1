/*
 * Koin module that registers the indexing progress entity type and the project indexer, building
 * the indexer from bindings defined elsewhere in the container.
 */
package com.jetbrains.toolbox.embark

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthManager
import com.jetbrains.toolbox.accounts.JBAIAccountProvider
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.project.ProjectIndexer
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

val embarkModule =
    module {
        // The entity type is qualified by the companion's class type, so several EntityType
        // singles can sit in the container without clashing.
        single<EntityType<*>>(TypeQualifier(IndexingProgressEntity.Companion::class)) { IndexingProgressEntity }
        // The first three unqualified get() calls resolve by constructor parameter type, and the
        // last two take the bindings named "jbai".
        single<ProjectIndexer> {
            EmbArkProjectIndexer(
                get(),
                get(),
                get(),
                get<AccountManager>(),
                get<LicenseInfoProvider>(),
                get<AuthManager>(named("jbai")),
                get<JBAIAccountProvider>(named("jbai")),
            )
        }
    }
