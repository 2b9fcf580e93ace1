/*
 * Implements SelfUpdateViewModel without any self-update capability. Its state is one constant
 * value, the what's-new query always yields null, and both update actions throw.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate.remote

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import kotlinx.coroutines.flow.StateFlow

class RemoteSelfUpdateViewModel : SelfUpdateViewModel {

    /**
     * Built once from false, zero, empty and null fields, and never replaced in this class.
     */
    override val state: StateFlow<SelfUpdateViewState> = SingleStateFlow(
        SelfUpdateViewState(false, false, null, false, false, "", "", null, emptyList(), InstalledToolSettingsViewState.UpdateOption(0, "", "", false, false), 0, emptyList(), false)
    )

    override suspend fun getWhatsNewInCurrentBuild(): WhatsNew? = null

    /**
     * The Nothing return type tells callers that this call never completes normally.
     */
    override fun update(force: Boolean): Nothing {
        methodIsNotSupported()
    }

    override fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption): Nothing {
        methodIsNotSupported()
    }

    /**
     * error throws IllegalStateException with this message, which is why the return type is
     * Nothing.
     */
    private fun methodIsNotSupported(): Nothing = error("method is not supported")
}
