/*
 * A cold mapping flow: each collect starts a new collection of the source account flow through
 * JBAccountViewModelImplMapCollector.
 */
package com.jetbrains.toolbox.viewmodel.jbaccount

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class JBAccountViewModelImplMapFlow(private val flow: Flow<JetBrainsAccount?>) : Flow<JBAccountViewState> {
    override suspend fun collect(collector: FlowCollector<JBAccountViewState>) {
        flow.collect(JBAccountViewModelImplMapCollector(collector))
    }
}
