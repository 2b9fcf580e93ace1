package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors

// This class is basically an analogy of [EnvironmentInfo],
// but it is denoted to be filled from settings UI part directly, bypassing agent requests
data class ProviderStaticData(private val providerId: DevEnvironmentProviderId,
                              val name: String, val backgroundColors: BackgroundColors)
