package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.platform.build.number.BuildNumber

/**
 * euaText is read-only here; acceptance changes only through accepted and lastAccepted.
 */
interface EndUserAgreementManager {
    val euaText: String
    var lastAccepted: BuildNumber
    var accepted: Boolean
}
