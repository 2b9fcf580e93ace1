/*
 * Builds Image values from resources, a shared id or light/dark id pairs, returning Empty when
 * both ids are null.
 */
package com.jetbrains.toolbox.platform.image.internal

import com.jetbrains.toolbox.platform.image.ImageResource

val ImageResource.image: Image
  get() = Image.ResourceImage(this)


/**
 * The one id serves both light and dark variants.
 */
val String.image: Image
  get() = Image.IdImage(lightImageId = this, darkId = this)

fun image(lightImageId: String?, darkImageId: String?): Image {
  return if (lightImageId == null && darkImageId == null) Image.Empty
  else Image.IdImage(lightImageId = lightImageId, darkId = darkImageId)
}
