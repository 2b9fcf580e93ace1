package org.jetbrains.crystal

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The warning sign, in the warning colour, as screens put it beside a warning text.
 */
@Composable
fun WarningIcon(modifier: Modifier = Modifier, size: Dp = DefaultIconSize) =
    Icon(GenericImageKeys.Warning, size = size, modifier = modifier, tint = CrystalPalette.Statuses.yellow.current)
