/*
 * Holds a release's name with its feed requests, app manifests and update infos, plus result
 * metadata.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.UpdateInfo

data class ReleaseInfo(
        val name: String,
        val items: List<FeedRequest>,
        val features: List<AppManifest>,
        val notices: List<UpdateInfo>,
        val settings: ResultMeta,
)
