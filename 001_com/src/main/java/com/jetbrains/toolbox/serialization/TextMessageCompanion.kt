/*
 * Returns TextMessageSerializer whenever a BoolSetting serializer is requested.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj

internal object TextMessageCompanion {
    public fun serializer(): Gj<BoolSetting> {
        return TextMessageSerializer
    }
}
