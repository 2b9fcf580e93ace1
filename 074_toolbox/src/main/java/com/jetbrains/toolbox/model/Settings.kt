/*
 * Settings holds seven values and builds them back from a bit mask, in which bit n marks field n
 * as present; any field whose bit is clear falls back to its declared default. writeSelf is called
 * by SettingsSerializer.serialize and writes fields 0 through 6 in a fixed order. That index order
 * must stay aligned with the serializer's descriptor and its deserialize loop.
 */
package com.jetbrains.toolbox.model

import c.b.Ia
import c.b.Ib
import c.b.b.Im
import c.b.c.IX
import c.b.d.J5
import c.b.d.J7
import c.b.d.Jj
import c.b.d.Jo

import kotlin.b.qq
import kotlin.jvm.wC

@Ib
data class Settings(
    var enabled: Boolean = false,
    private val properties: Map<String, String> = emptyMap(),
    @Ia("build_for_installed") private val buildForInstalled: Boolean = false,
    @Ia("build_for_manually_installed") private val buildForManuallyInstalled: Boolean = false,
    private val channel: UpdateChannel? = null,
    @Ia("force_use_cdn") val forceUseCdn: Boolean = false,
    val experimental: Boolean? = null,
) {
    // Used by the serializer: a field keeps its default unless its bit is set in seen1 and the flow guard is present
    constructor(
        seen1: Int,
        enabled: Boolean,
        properties: Map<String, String>?,
        buildForInstalled: Boolean,
        buildForManuallyInstalled: Boolean,
        channel: UpdateChannel?,
        forceUseCdn: Boolean,
        experimental: Boolean?,
        serializationConstructorMarker: J5?,
    ) : this(
        if (seen1 and 1 != 0 && FeedItem.flowGuard() != null) enabled else false,
        if (seen1 and 2 != 0 && FeedItem.flowGuard() != null) properties ?: qq.a() else qq.a(),
        if (seen1 and 4 != 0 && FeedItem.flowGuard() != null) buildForInstalled else false,
        if (seen1 and 8 != 0 && FeedItem.flowGuard() != null) buildForManuallyInstalled else false,
        if (seen1 and 0x10 != 0 && FeedItem.flowGuard() != null) channel else null,
        if (seen1 and 0x20 != 0 && FeedItem.flowGuard() != null) forceUseCdn else false,
        if (seen1 and 0x40 != 0 && FeedItem.flowGuard() != null) experimental else null,
    )

    companion object {
        @wC
        fun writeSelf(
            self: Settings,
            output: IX,
            serialDesc: Im,
        ) {
            val enabled = self.enabled
            // A Boolean flag is skipped when it equals its default of false, unless output.a
            // reports true for its index.
            if (enabled || output.a(serialDesc, 0)) {
                output.a(serialDesc, 0, enabled)
            }

            val properties = self.properties
            // Map equality applies here, so a map with the same entries as the result of qq.a()
            // counts as the default and is left out.
            if (properties != qq.a() || output.a(serialDesc, 1)) {
                output.a(serialDesc, 1, Jj(J7.b, J7.b), properties)
            }

            val buildForInstalled = self.buildForInstalled
            if (buildForInstalled || output.a(serialDesc, 2)) {
                output.a(serialDesc, 2, buildForInstalled)
            }

            val buildForManuallyInstalled = self.buildForManuallyInstalled
            if (buildForManuallyInstalled || output.a(serialDesc, 3)) {
                output.a(serialDesc, 3, buildForManuallyInstalled)
            }

            val updateChannel = self.channel

            // The nullable fields are channel here and experimental at index 6. They go through
            // output.b with a serializer, so they can carry null when output.a reports true for
            // their index.
            if (updateChannel != null || output.a(serialDesc, 4)) {
                output.b(serialDesc, 4, UpdateChannelSerializer, updateChannel)
            }

            val forceUseCdn = self.forceUseCdn
            if (forceUseCdn || output.a(serialDesc, 5)) {
                output.a(serialDesc, 5, forceUseCdn)
            }

            if (self.experimental != null || output.a(serialDesc, 6)) {
                output.b(serialDesc, 6, Jo.b, self.experimental)
            }
        }
    }
}
