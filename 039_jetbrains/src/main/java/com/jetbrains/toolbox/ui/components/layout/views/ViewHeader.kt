package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.NavigateBackLink
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import org.jetbrains.crystal.geometry.unit

/**
 * A screen's header: the top spacer, the back link (none when [backLink] is null), the title,
 * which is also given to the navigator, and the [subtitle] under it.
 */
@Composable
fun ViewHeader(title: ViewTitle, backLink: (@Composable () -> Unit)? = { NavigateBackLink() }, subtitle: (@Composable () -> Unit)? = null) {
    ViewTitleEffect(title)
    Column {
        ViewTopSpacer()
        if (backLink != null) {
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                backLink()
            }
        }
        Row(Modifier.padding(start = APP_HORIZONTAL_PADDING, end = APP_HORIZONTAL_PADDING, bottom = APP_VERTICAL_PADDING), verticalAlignment = Alignment.CenterVertically) {
            title.icon?.invoke(Modifier.padding(end = 1.unit))
            Text(title.title.localize(LocalI18n.current), style = MaterialTheme.typography.h1)
        }
        if (subtitle != null) {
            Box(Modifier.padding(start = APP_HORIZONTAL_PADDING, end = APP_HORIZONTAL_PADDING, bottom = APP_VERTICAL_PADDING)) { subtitle() }
        }
    }
}
