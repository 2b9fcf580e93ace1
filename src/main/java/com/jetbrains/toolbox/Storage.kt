/*
 * Holds the user's persisted preferences and bookkeeping as one serializable data class. Every
 * field has a default, so a new instance needs no arguments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import kotlinx.serialization.Serializable

/**
 * lastStartedVersion defaults to the running Build.version, so a fresh instance records the
 * current build.
 */
@Serializable
data class Storage(
    var compatibilityIssuesVersion: String? = null,
    var displayAvailableTools: Boolean = true,
    var displayManuallyInstalledTools: Boolean = true,
    var displayAutomaticallyInstalledTools: Boolean = true,
    var displayOnlineTools: Boolean = true,
    var firstRunDate: String? = null,
    var selectedMainPageTab: Tab = Tab.Tools,
    val acceptedLicenseAgreementHashes: List<String> = emptyList(),
    var lastStartedVersion: String = Build.version,
    var lastShownWhatsNewVersion: String? = null,
    var toolFreshness: Map<String, FreshnessPeriod> = emptyMap(),
)
