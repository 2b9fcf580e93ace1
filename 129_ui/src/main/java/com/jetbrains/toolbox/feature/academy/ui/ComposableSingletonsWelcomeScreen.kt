/*
 * Keeps fixed composable lambdas for the welcome screen: the full screen, a catalog button, two
 * headers and a sized illustration, and a plain text for each tag. Each lambda is one shared
 * object value, so every composition that uses it gets the same instance.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feature.academy.ui.data.Tag
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.ui.images.uiImage
import org.jetbrains.crystal.Image

object `ComposableSingletons$WelcomeScreenKt` {

  internal val `lambda$62129764`: @Composable () -> Unit = {
    WelcomeScreen()
  }

  internal val `lambda$794063626`: @Composable RowScope.() -> Unit = {
    OpenCourseCatalogButton(title = trl("All courses"))
  }

  /**
   * The illustration header gets WelcomeScreenHeaderPaddings around it.
   */
  internal val `lambda$733692675`: @Composable () -> Unit = {
    WelcomeScreenIllustrationHeader(Modifier.padding(WelcomeScreenHeaderPaddings))
  }

  internal val `lambda$22031972`: @Composable () -> Unit = {
    CourseTitleHeader()
  }

  /**
   * The shown size comes from IllustrationSize through the modifier.
   */
  internal val `lambda$-1707214485`: @Composable () -> Unit = {
    Image(
      image = AcademyImageKeys.Illustration.uiImage,
      modifier = Modifier.size(IllustrationSize),
    )
  }

  /**
   * Shows only tag.value; no other part of the tag is read.
   */
  internal val `lambda$222251276`: @Composable (Tag) -> Unit = { tag: Tag ->
    Text(text = tag.value)
  }
}
