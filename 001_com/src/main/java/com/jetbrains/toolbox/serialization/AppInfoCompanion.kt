/*
 * Exposes AppInfoSerializer as the serializer for AppInfo.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj

object AppInfoCompanion {

    fun serializer(): Gj<AppInfo> = AppInfoSerializer

}
