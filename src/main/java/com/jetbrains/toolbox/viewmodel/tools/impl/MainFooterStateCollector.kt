/*
 * Turns each license-agreement request into a footer state and emits it. It then waits until that
 * state is accepted and emits null to clear the footer.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.enterprise.tools.ShowLicenseAgreement
import kotlinx.coroutines.flow.FlowCollector

internal class MainFooterStateCollector(private val flow: FlowCollector<MainFooterState?>) : FlowCollector<ShowLicenseAgreement> {
    override suspend fun emit(value: ShowLicenseAgreement) {
        val mainFooterState = MainFooterState(
            toolName = value.toolName,
            licenseAgreement = value.licenseAgreement,
            value.continuation
        )
        flow.emit(mainFooterState)
        // Suspending here holds the upstream flow, so a later request waits until this one is
        // accepted.
        mainFooterState.isEuaAccepted.await()
        flow.emit(null)
    }
}
