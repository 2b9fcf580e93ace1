/*
 * Builds a polymorphic serializer for UserInfo that covers three account types, pairing each
 * subclass with its generated serializer under one serial name computed when the object
 * initializes.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer

internal object CachedSerializerFactory : () -> KSerializer<UserInfo> {
    /**
     * Computed once and interned, so every serializer that invoke returns shares this name.
     */
    private val serialName = "".toXorChars().decodeXorStr(117).intern()

    override fun invoke(): KSerializer<UserInfo> {

        // The subclasses and serializers arrays must list the same types in the same order,
        // because SealedClassSerializer pairs them by position.
        val subclasses = arrayOf(
            JetBrainsAccountInfo::class,
            SpaceAccountInfo::class,
            ToolboxEnterpriseAccountInfo::class,
        )
        val baseClass = UserInfo::class

        val serializers = arrayOf<KSerializer<out UserInfo>>(
            JetBrainsAccountInfo.serializer(),
            SpaceAccountInfo.serializer(),
            ToolboxEnterpriseAccountInfo.serializer(),
        )

        return SealedClassSerializer(serialName, baseClass, subclasses, serializers)
    }
}

@Suppress("SpellCheckingInspection")
private fun String.toXorChars() = this.toCharArray().apply { if (this.size < 2) this[0] = (this[0].code xor 11).toChar() }

private fun CharArray.decodeXorStr(magic: Int): String = mapIndexed { index, c ->
    (c.code xor (magic xor when (index % 7) {
        0 -> 40
        1 -> 87
        2 -> 73
        3 -> 55
        4 -> 40
        5 -> 94
        else -> 11
    })).toChar()
}.joinToString(separator = "", prefix = "", postfix = "")
