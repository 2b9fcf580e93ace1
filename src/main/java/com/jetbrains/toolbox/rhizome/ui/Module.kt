/*
 * Registers one shared RhizomeComposeContextProvider with Koin, built from the coroutine context
 * qualified as "rhizome" and the unqualified CoroutineScope.
 */
package com.jetbrains.toolbox.rhizome.ui

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Provides the [RhizomeComposeContextProvider] singleton. */
val rhizomeComposeModule = module {
    single<RhizomeComposeContextProvider> {
        RhizomeComposeContextProvider(
            get<CoroutineContext>(named("rhizome")),
            get<CoroutineScope>(),
        )
    }
}
