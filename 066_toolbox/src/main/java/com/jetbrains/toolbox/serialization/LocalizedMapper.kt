/*
 * Builds a LocalizedText from settings by passing each label id with its plain label to l10nMaybe,
 * and copies the tag unchanged.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.l10nMaybe

public fun AppSettings.toLocalized(): LocalizedText {
    return LocalizedText(
        displayNameText = l10nMaybe(this.getDisplayNameLabelId(), this.getDisplayNameLabel()),
        descriptionText = l10nMaybe(this.getDescriptionLabelId(), this.getDescriptionLabel()),
        tag = this.getTag()
    )
}
