package com.jetbrains.toolbox.viewmodel.tools

/**
 * Only Tools holds a list; an empty list there is still distinct from StillLoading and LoadFailed.
 */
sealed interface DisplayedAvailable {
    data object WaitingForTbe : DisplayedAvailable

    data object StillLoading : DisplayedAvailable

    data object LoadFailed : DisplayedAvailable

    data object InstallationProhibited : DisplayedAvailable

    data class Tools(
        val tools: List<AvailableToolViewState>,
        val connectedToTbe: Boolean
    ) : DisplayedAvailable
}
