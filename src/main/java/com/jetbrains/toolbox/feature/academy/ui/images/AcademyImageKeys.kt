/*
 * Collects the academy feature's image keys; each is built by imageKey from this object's class
 * plus a distinct name, giving five fixed keys created once with the object.
 */
package com.jetbrains.toolbox.feature.academy.ui.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

object AcademyImageKeys {
  val Filter: ImageKey = imageKey(AcademyImageKeys::class, "filter")
  val Learn: ImageKey = imageKey(AcademyImageKeys::class, "learn")
  val Rocket: ImageKey = imageKey(AcademyImageKeys::class, "rocket")
  val Academy: ImageKey = imageKey(AcademyImageKeys::class, "academy")
  val Illustration: ImageKey = imageKey(AcademyImageKeys::class, "illustration")
}
