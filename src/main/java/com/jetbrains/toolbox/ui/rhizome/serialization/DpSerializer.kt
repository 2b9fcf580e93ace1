/*
 * Writes a Dp as one string: NaN and both infinities get word tokens, and every other value is
 * written as the float's decimal text.
 */
package com.jetbrains.toolbox.ui.rhizome.serialization

import androidx.compose.ui.unit.Dp
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal object DpSerializer : KSerializer<Dp> {
    override val descriptor = PrimitiveSerialDescriptor("androidx.compose.ui.unit.Dp", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Dp): Unit = with(value) {
        // Every NaN Dp, not only Unspecified, is written as "unspecified". A finite value such as
        // 12.5.dp becomes "12.5".
        val str = when {
            this == Dp.Hairline -> "hairline"
            value.value.isNaN() -> "unspecified"
            value.value.isInfinite() -> if (value.value > 0f) "infinity" else "-infinity"
            else -> value.value.toString()
        }
        encoder.encodeString(str)
    }

    /**
     * Any other string goes to String.toFloat, which throws on text such as "12dp".
     */
    override fun deserialize(decoder: Decoder) = when (val str = decoder.decodeString()) {
        "unspecified" -> Dp.Unspecified
        "hairline" -> Dp.Hairline
        "infinity" -> Dp.Infinity
        "-infinity" -> Dp(Float.NEGATIVE_INFINITY)
        else -> Dp(str.toFloat())
    }
}
