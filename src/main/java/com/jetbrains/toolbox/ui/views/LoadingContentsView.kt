package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit

/**
 * The screen shown while the view model of a screen is still loading: the name of what is being
 * loaded ([contentsName]) as its title, and a loader in the middle of the remaining space.
 */
@Composable
fun LoadingContentsView(contentsName: LocalizableString) {
    val i18n = LocalI18n.current
    Column(Modifier.fillMaxSize().padding(2.5.unit)) {
        Text(contentsName.localize(i18n), style = MaterialTheme.typography.h6)
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Loader()
        }
    }
}
