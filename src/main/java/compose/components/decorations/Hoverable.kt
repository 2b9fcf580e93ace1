package compose.components.decorations

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerMoveFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.HOVER_BACKGROUND

/**
 * Pointer hover indication
 * @param modifier: Current modifier
 * @param hoveredState: Hover state
 * @param color: Color this composable must have. If composable is hovered and enabled - [HOVER_BACKGROUND] color will be applied
 * @param enabled: Flag whether indication must be shown when hovered
 * @return [Modifier.background] modifier
 */
@Composable
fun Modifier.hoverable(
	hoveredState: MutableState<Boolean> = remember { mutableStateOf(false) },
	color: Color = Color.Transparent,
	enabled: Boolean = true,
	hoverColor: Color = HOVER_BACKGROUND.current,
): Modifier {
	val backgroundModifier = pointerMoveFilter(
		onExit = { hoveredState.value = false; false },
		onEnter = { hoveredState.value = true; false },
	)

	val backgroundColor = if (hoveredState.value && enabled) hoverColor else color

	return backgroundModifier.background(backgroundColor)
}

/**
 * Emits a press interaction on [interactionSource] while the pointer hovers the component
 * and releases it when the pointer leaves.
 */
@Composable
fun Modifier.hoverIndication(
	interactionSource: MutableInteractionSource,
	enabled: Boolean,
): Modifier = composed {
	if (enabled) {
		val scope: CoroutineScope = rememberCoroutineScope()

		val hoverInteraction = remember { mutableStateOf<PressInteraction.Press?>(null) }

		DisposableEffect(interactionSource) {
			onDispose {
				hoverInteraction.value?.let { innerPress ->
					interactionSource.tryEmit(PressInteraction.Cancel(innerPress))

					hoverInteraction.value = null
				}
			}
		}

		Modifier.pointerMoveFilter(
			onExit = {
				hoverInteraction.value?.let {
					scope.launch {
						interactionSource.emit(PressInteraction.Release(it))

						hoverInteraction.value = null
					}
				}

				false
			},
			onEnter = {
				scope.launch {
					val innerPress: PressInteraction.Press = PressInteraction.Press(Offset.Unspecified)

					interactionSource.emit(innerPress)

					hoverInteraction.value = innerPress
				}

				false
			},
		)
	} else {
		this
	}
}
