/*
 * Immutable value keyed by a release UUID, carrying optional what's-new HTML and an optional
 * what's-new URL.
 */
package com.jetbrains.toolbox.platform.tools.available

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
data class AvailableReleaseDetails(
    val releaseId: Uuid,
    val whatsNewHtml: String?,
    val whatsNewUrl: String?
)
