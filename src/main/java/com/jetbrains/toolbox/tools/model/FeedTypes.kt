/*
 * Re-exports the feed's model types and a few of its values into the tool model package, so
 * tool-model code can use them by these names without naming the feed package.
 */
package com.jetbrains.toolbox.tools.model

/*
 * The feed's model classes under the names the tool model uses for them.
 */

typealias ApplicationQuality = com.jetbrains.toolbox.feed.ApplicationQuality
typealias WhatsNew = com.jetbrains.toolbox.feed.WhatsNew
typealias WhatsNewLink = com.jetbrains.toolbox.feed.WhatsNewLink
typealias SupportedLanguage = com.jetbrains.toolbox.feed.SupportedLanguage
typealias Vendor = com.jetbrains.toolbox.feed.Vendor
typealias ProductOverview = com.jetbrains.toolbox.feed.ProductOverview
typealias ProductOverviewAdditionalLink = com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
typealias RevisionInfo = com.jetbrains.toolbox.feed.RevisionInfo
typealias RemoteChecksum = com.jetbrains.toolbox.feed.RemoteChecksum
typealias ReSharperData = com.jetbrains.toolbox.feed.ReSharperData

/**
 * A getter, so each read returns the feed's defaultApplicationQuality at that moment rather than a
 * copy stored here.
 */
val defaultApplicationQuality: ApplicationQuality
  get() = com.jetbrains.toolbox.feed.defaultApplicationQuality

val devToolboxQuality: ApplicationQuality
  get() = com.jetbrains.toolbox.feed.devToolboxQuality

/**
 * The type is given by its full feed name because no alias for ApplicationMajorVersion is declared
 * here.
 */
val maxApplicationMajorVersion: com.jetbrains.toolbox.feed.ApplicationMajorVersion
  get() = com.jetbrains.toolbox.feed.maxApplicationMajorVersion
