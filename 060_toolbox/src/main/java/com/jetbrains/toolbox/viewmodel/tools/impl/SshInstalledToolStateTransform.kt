/*
 * Turns the selected environment into a flow of SSH installed-tool states and forwards all of that
 * flow to the collector.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import org.tinylog.kotlin.Logger

internal suspend fun InstallToolViewModelImpl.transformSshInstalledToolState(collector: FlowCollector<SshInstalledToolState?>, env: DevEnvironment?) {
    val flow: Flow<SshInstalledToolState?> = if (env == null) {
        // When no environment is selected, a single null state is emitted.
        flowOf(null)
    } else {
        Logger.debug("SSH environment selected: ${env.name.value}, subscribing to rawInterfaces")
        // transformLatest cancels the previous transform whenever rawInterfaces emits again, so
        // only the newest interface produces states.
        env.rawInterfaces.transformLatest(sshInstalledToolStateFlatMapLambda(env, this))
    }
    collector.emitAll(flow)
}
