/*
 * Carries six channel strings as a Guard subtype, serialized polymorphically by the inherited
 * encode().
 */
package com.jetbrains.toolbox

import c.b.Gq

@Gq
data class ConnectionDetails(
        val channelName: String,
        val channelVersion: String,
        val channelUrl: String,
        val channelKey: String,
        val channelOwner: String,
        val channelRegion: String
) : Guard()
