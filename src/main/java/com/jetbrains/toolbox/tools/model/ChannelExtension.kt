package com.jetbrains.toolbox.tools.model

/**
 * Data that one feature keeps with a [Channel]. Each feature registers the serializers of its
 * extensions through an [ExtensionRegistrar], so the list serializes polymorphically.
 */
interface ChannelExtension
