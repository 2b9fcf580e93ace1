package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/** The licence status a tool entry shows (LicenseInfo.status); UNKNOWN until a status is known. */
@Serializable
enum class LicenseState {
    UNKNOWN
}
