/*
 * Builds an OrderEntry from the localized title and description plus the source's order.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.l10nMaybe

fun ProductDescriptorSource.toLocalizedInfo(): OrderEntry = OrderEntry(
    l10nMaybe(title(), titleKey()),
    l10nMaybe(description(), descriptionKey()),
    order()
)
