/*
 * Holds one remote feed application entry in model form, and its companion converts a raw
 * RemoteFeedItem into it. Most fields are copied as they are. Description and home URL are each
 * built by l10nMaybe from a plain and a translated value, the launch date is parsed into an
 * Instant, and quality and product overview go through toModel.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.i18n.l10nMaybe
import java.time.Instant

/**
 * Only applicationType, name, version, majorVersion, build, quality and package must be given;
 * every other property defaults to an empty string, zero or null.
 */
data class ApplicationManagerModelRemoteFeedItem(
    val applicationType: String,
    val name: String,
    val vendor: Vendor? = null,
    val description: String = "",
    val orderValue: Int = 0,
    val expires: String = "",
    val released: String = "",
    val launched: Instant? = null,
    val iconUrl: String = "",
    val homeUrl: String = "",
    val version: String,
    val majorVersion: ApplicationMajorVersion,
    val build: String,
    val quality: ApplicationManagerModelApplicationQuality,
    val whatsNew: WhatsNew? = null,
    val licensing: RemoteFeedItemLicensing? = null,
    val licenseAgreement: LicenseAgreement? = null,
    val `package`: ApplicationPackage,
    val intelliJPlatform: IntelliJPlatformData? = null,
    val resharper: ReSharperData? = null,
    val productOverview: ApplicationManagerModelProductOverview? = null,
) {
    /**
     * Computed on each read and not a constructor property, so equals, hashCode and copy ignore
     * it; name "Foo" with version "1.2" gives "Foo 1.2".
     */
    @Suppress("unused")
    val nameAndVersion: String
        get() = "$name $version"

    companion object {



        /**
         * An empty launched string becomes null instead of being parsed, and a null
         * productOverview stays null through the safe call.
         */
        fun fromFeedItem(
            feedItem: RemoteFeedItem,
        ): ApplicationManagerModelRemoteFeedItem =
            ApplicationManagerModelRemoteFeedItem(
                applicationType = feedItem.applicationType,
                name = feedItem.name,
                vendor = feedItem.vendor,
                description = l10nMaybe(feedItem.description, feedItem.descriptionTranslated),
                orderValue = feedItem.orderValue,
                expires = feedItem.expires,
                released = feedItem.released,
                launched = if (feedItem.launched.isEmpty()) null else FreshnessPeriod.parseFreshnessDate(
                    feedItem.launched
                ),
                iconUrl = feedItem.iconUrl,
                homeUrl = l10nMaybe(feedItem.homeUrl, feedItem.homeUrlTranslated),
                version = feedItem.version,
                majorVersion = feedItem.majorVersion,
                build = feedItem.build,
                quality = feedItem.quality.toModel(),
                whatsNew = feedItem.whatsNew,
                licensing = feedItem.licensing,
                licenseAgreement = feedItem.licenseAgreement,
                `package` = feedItem.`package`,
                intelliJPlatform = feedItem.intelliJPlatform,
                resharper = feedItem.resharper,
                productOverview = feedItem.productOverview?.toModel(),
            )
    }
}
