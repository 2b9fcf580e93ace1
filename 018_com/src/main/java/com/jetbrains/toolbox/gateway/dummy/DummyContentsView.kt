/*
 * Supplies a manual environment view whose IDE and project lists are fixed and already loaded,
 * with one stub each, while all port-forwarding members are delegated to the given forwarder.
 */
package com.jetbrains.toolbox.gateway.dummy

import com.jetbrains.toolbox.api.core.util.LoadableState
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.environments.CachedIdeStub
import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.PortForwardingCapableEnvironmentContentsView
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import kotlinx.coroutines.flow.Flow

class DummyContentsView(dummyForwarder: PortForwardingCapableEnvironmentContentsView) :
    ManualEnvironmentContentsView,
    PortForwardingCapableEnvironmentContentsView by dummyForwarder {

    /**
     * Wrapped as a LoadableState.Value in SingleStateFlow, so collectors get a loaded list at once
     * rather than a loading state.
     */
    override val ideListState: Flow<LoadableState<List<CachedIdeStub>>> = SingleStateFlow(
        LoadableState.Value(
            listOf(DummyIdeStub())
        )
    )

    /**
     * Same pattern as the IDE list, holding one project stub.
     */
    override val projectListState: Flow<LoadableState<List<CachedProjectStub>>> = SingleStateFlow(
        LoadableState.Value(
            listOf(DummyProjectStub())
        )
    )
}
