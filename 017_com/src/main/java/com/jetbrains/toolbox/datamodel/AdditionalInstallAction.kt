/*
 * Serializable holder for a list of additional install steps.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * The empty-list default lets serialized input omit the steps field.
 */
@Serializable
data class AdditionalInstallAction(
    val steps: List<AdditionalInstallStep> = listOf(),
)
