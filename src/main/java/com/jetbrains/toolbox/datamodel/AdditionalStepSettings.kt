package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class AdditionalStepSettings(val enabled: Boolean = true)
