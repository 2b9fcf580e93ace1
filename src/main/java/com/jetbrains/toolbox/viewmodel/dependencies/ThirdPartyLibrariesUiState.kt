package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary

/**
 * The libraries the app ships, as the third-party licences screen lists them.
 */
data class ThirdPartyLibrariesUiState(val thirdPartyLibraries: List<ThirdPartyLibrary>)
