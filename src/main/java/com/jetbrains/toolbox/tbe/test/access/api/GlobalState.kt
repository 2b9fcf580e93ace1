package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

/**
 * The app's modal state as the test access reports it: the two states it names, any other by its class name.
 */
@Serializable
sealed class GlobalState {
    @Serializable
    data object Normal : GlobalState()

    @Serializable
    data object CandidateEnterpriseConfig : GlobalState()

    @Serializable
    data class Other(val name: String) : GlobalState()
}
