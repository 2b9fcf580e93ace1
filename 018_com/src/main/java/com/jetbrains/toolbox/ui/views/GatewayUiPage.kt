package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.ui.components.ImageFromData
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

// Submit callback of the enclosing form, or null when none is provided.
internal val LocalSubmitFunction: ProvidableCompositionLocal<(() -> Unit)?> = compositionLocalOf { null }

@Composable
internal fun GatewayUiFormIcon(
    icon: ImageData,
    modifier: Modifier = Modifier
) {
    icon.ImageFromData(modifier.size(8.unit))
}

@Composable
internal fun GatewayUiFormDescription(
    text: String,
    modifier: Modifier = Modifier
) {
    // The description takes at most 80% of the available width.
    Row(
        modifier = modifier.fillMaxWidth(fraction = 0.8f),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        SecondaryText(text)
    }
}

@Composable
internal fun GatewayUiFormFields(
    fields: List<UiField>,
    modifier: Modifier = Modifier,
) {
    VerticalZebra(
        1.5.unit,
        modifier = modifier
    ) {
        // Fields render in list order; an empty list renders no fields.
        for (field in fields) {
            GatewayUiFormField(field)
        }
    }
}

@Composable
fun GatewayUiFormField(field: UiField) {
    // Visibility is observed as state, so toggling it at runtime recomposes only this field;
    // hidden fields stay in the list and are animated out rather than removed.
    val isVisible by field.visibility.collectAsState()
    // The expand and shrink transitions collapse the field's height, so the fields below move up
    // instead of leaving a gap.
    FadeInOut(
        visible = isVisible,
        enterTransition = fastVerticalExpandTransition,
        exitTransition = fastVerticalShrinkTransition
    ) {
        GatewayUiFormFieldBody(field)
    }
}
