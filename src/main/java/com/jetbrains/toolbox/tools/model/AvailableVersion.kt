/*
 * Models one application version offered in a feed as a serializable value, pairing its name with
 * its quality and major version, plus an optional icon, release notes and licensing.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.RemoteFeedItemLicensing
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.image.internal.PersistentImageIdSerializer
import kotlinx.serialization.Serializable

/**
 * The icon's ImageId type carries its own annotation, so kotlinx.serialization encodes it through
 * PersistentImageIdSerializer; as a data class, equality and copy cover all six constructor
 * fields.
 */
@Serializable
data class AvailableVersion(
    val name: String,
    val quality: ApplicationQuality,
    val majorVersion: ApplicationMajorVersion,
    val icon: @Serializable(with = PersistentImageIdSerializer::class) ImageId?,
    val whatsNew: WhatsNew?,
    val licensing: RemoteFeedItemLicensing?
) {
    /**
     * Declares no members or state of its own and is reachable as AvailableVersion.Factory.
     */
    object Factory
}
