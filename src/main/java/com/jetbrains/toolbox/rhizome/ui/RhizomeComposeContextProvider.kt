package com.jetbrains.toolbox.rhizome.ui

import fleet.kernel.DbSource
import fleet.kernel.transactor
import fleet.kernel.rete.Rete
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

/**
 * Provides a rhizome coroutine context enriched with a [RhizomeDataSource] for use by composable
 * UI.
 */
class RhizomeComposeContextProvider(
    rawRhizomeContext: CoroutineContext,
    coroutineScope: CoroutineScope,
) {
    /**
     * The transactor and Rete of the provided [rawRhizomeContext], combined with a [DbSource]
     * backed by the installed [RhizomeDataSource].
     */
    val rhizomeContext: Deferred<CoroutineContext>

    init {
        val completable = CompletableDeferred<CoroutineContext>()
        // Assigned before the launch so the property is set when construction returns; callers
        // await until the data source is installed.
        rhizomeContext = completable
        coroutineScope.launch {
            rawRhizomeContext.transactor.installRhizomeDataSource { rhizomeDataSource ->
                val context =
                    rawRhizomeContext.transactor +
                        DbSource.ContextElement(rhizomeDataSource.dbSource)
                // This context should always contain a Rete element in practice.
                val baseReteContext = rawRhizomeContext[Rete]!!
                // Completed only inside the installRhizomeDataSource callback, adding the raw
                // context's Rete to the transactor and DbSource.
                completable.complete(context + baseReteContext)
            }
        }
    }
}
