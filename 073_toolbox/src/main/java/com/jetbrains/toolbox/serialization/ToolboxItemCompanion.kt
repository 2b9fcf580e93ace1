/*
 * Exposes ToolboxItemSerializer as ToolboxItem's serializer through a getter.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer

class ToolboxItemCompanion internal constructor() {
  val serializer: KSerializer<ToolboxItem>
    get() = ToolboxItemSerializer
}
