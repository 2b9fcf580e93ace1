/*
 * Supplies the single UiSettingsSerializer object as the serializer for UiSettings.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj

object DialogResultCompanion {
    fun serializer() : Gj<UiSettings> {
        return UiSettingsSerializer
    }
}
