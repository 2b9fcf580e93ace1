/*
 * Extension functions map quality and product-overview records to model types, passing each text
 * field with its translated variant through l10nMaybe. FreshnessDateSerializer is registered for
 * the whole file.
 */
@file:UseSerializers(serializerClasses = [FreshnessPeriod.Companion.FreshnessDateSerializer::class])

package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.i18n.l10nMaybe
import kotlinx.serialization.UseSerializers

/**
 * Order is copied unchanged; only the text fields are localized.
 */
fun ApplicationQuality.toModel() = ApplicationManagerModelApplicationQuality(
  description = l10nMaybe(description, descriptionTranslated),
  name = l10nMaybe(this.name, nameTranslated),
  order = order,
)

/**
 * Each link keeps its type and list position, while its name and link are localized.
 */
fun ProductOverview.toModel() = ApplicationManagerModelProductOverview(
  description = l10nMaybe(htmlDescription, htmlDescriptionTranslated),
  additionalLinks = additionalLinks.map { additionalLink ->
    ApplicationManagerModelAdditionalLink(
      type = additionalLink.type,
      name = l10nMaybe(additionalLink.name, additionalLink.nameTranslated),
      link = l10nMaybe(additionalLink.link, additionalLink.linkTranslated),
    )
  },
)
