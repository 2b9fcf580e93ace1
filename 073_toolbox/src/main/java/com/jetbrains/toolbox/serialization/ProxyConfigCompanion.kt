/*
 * Returns ProxyConfigSerializer from serializer(); being open, it serves as the base that
 * ProxyConfig's companion extends through the marker constructor.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

public open class ProxyConfigCompanion private constructor() {
    public constructor(marker: DefaultConstructorMarker?) : this()

    public fun serializer(): KSerializer<ProxyConfig> = ProxyConfigSerializer
}
