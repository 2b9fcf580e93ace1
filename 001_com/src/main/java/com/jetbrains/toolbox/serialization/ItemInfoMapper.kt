/*
 * Maps a ProductInfo3 to a ServiceEndpoint, passing description and name with their i18n variants
 * through l10nMaybe.
 */
package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.l10nMaybe

public fun ProductInfo3.toItemInfo(): ServiceEndpoint =
    ServiceEndpoint(
        description = l10nMaybe(description, descriptionI18n),
        displayName = l10nMaybe(displayName, nameI18n),
        order = order
    )
