/*
 * Holds one feed entry as an immutable record that kotlinx.serialization can encode and decode. It
 * keeps the entry's product descriptor, paths, channel and status flags together with its update
 * actions, skipped updates and open items. Properties marked with SerialName use snake_case keys
 * in the encoded form, and the rest use their own property names.
 */
package com.jetbrains.toolbox.model

/**
 * Only enabled (default true) and pendingUpdate (default null) may be missing from the input,
 * because they have default values. Every other property has no default, so decoding needs a value
 * for it. Equality compares every property, including the lists and the map.
 */
@kotlinx.serialization.Serializable
data class FeedEntry(
    val name: String,
    @kotlinx.serialization.SerialName("feed_item")
    val feedItem: com.jetbrains.toolbox.model.ProductDescriptor,
    val enabled: Boolean = true,
    val pendingUpdate: com.jetbrains.toolbox.model.ProgressRequest? = null,
    @kotlinx.serialization.SerialName("display_path")
    val displayPath: String,
    @kotlinx.serialization.SerialName("full_path")
    val fullPath: String,
    val trial: Boolean,
    val hidden: Boolean,
    @kotlinx.serialization.SerialName("buy_url")
    val buyUrl: String,
    @kotlinx.serialization.SerialName("settings_model")
    val settingsModel: com.jetbrains.toolbox.model.SettingsModel,
    val preview: Boolean,
    val urgent: Boolean,
    val silent: Boolean,
    val tag: com.jetbrains.toolbox.model.ChannelSettings?,
    @kotlinx.serialization.SerialName("channel")
    val channel: String,
    val platform: com.jetbrains.toolbox.model.StatusContainer,
    @kotlinx.serialization.SerialName("instant_rollback")
    val instantRollback: com.jetbrains.toolbox.model.ItemAction?,
    @kotlinx.serialization.SerialName("default_update")
    val defaultUpdate: com.jetbrains.toolbox.model.ItemAction?,
    @kotlinx.serialization.SerialName("skipped_update")
    val skippedUpdate: com.jetbrains.toolbox.model.ItemAction?,
    val state: com.jetbrains.toolbox.model.ToolboxItem?,
    @kotlinx.serialization.SerialName("skipped_after_last_update")
    val skippedAfterLastUpdate: List<com.jetbrains.toolbox.model.FeedEntry2>,
    val meta: com.jetbrains.toolbox.model.StateBundle,
    @kotlinx.serialization.SerialName("default_open_item")
    val defaultOpenItem: com.jetbrains.toolbox.model.ItemRow?,
    @kotlinx.serialization.SerialName("open_items")
    val openItems: List<com.jetbrains.toolbox.model.ItemRow>,
    @kotlinx.serialization.SerialName("custom_open_items")
    val customOpenItems: Map<String, com.jetbrains.toolbox.model.ItemRow>
)
