/*
 * Describes one channel record as an immutable value that kotlinx.serialization can encode and
 * decode, linking a product feed entry with its settings, install configuration, update
 * candidates, open items and session. Properties marked with SerialName are read and written under
 * snake_case keys, while the others keep their Kotlin names, such as autoUpdate and selectedBuild.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only isDefault and progress have default values, so code that constructs a Channel directly must
 * supply every other property, including the nullable ones.
 */
@Serializable
public data class Channel(
    val id: String,
    @SerialName("feed_item") val product: ProductInfo2,
    val isDefault: Boolean = true,
    val progress: ProgressState? = null,
    @SerialName("display_path") val displayPath: String,
    @SerialName("full_path") val fullPath: String,
    val visible: Boolean,
    val autoUpdate: Boolean,
    @SerialName("buy_url") val buyUrl: String,
    @SerialName("settings_model") val settingsModel: AppSettings2,
    val showInMenu: Boolean,
    val hidden: Boolean,
    val locked: Boolean,
    val installConfig: InstallConfig?,
    @SerialName("channel") val channel: String,
    val mode: ModeOption,
    @SerialName("instant_rollback") val instantRollback: TimedFeedItem?,
    @SerialName("default_update") val defaultUpdate: TimedFeedItem?,
    @SerialName("skipped_update") val skippedUpdate: TimedFeedItem?,
    val selectedBuild: AppDescriptor?,
    @SerialName("skipped_after_last_update") val skippedAfterLastUpdate: List<StringPair3>,
    val session: Session,
    @SerialName("default_open_item") val defaultOpenItem: PageItem?,
    @SerialName("open_items") val openItems: List<PageItem>,
    @SerialName("custom_open_items") val customOpenItems: Map<String, PageItem>
)
