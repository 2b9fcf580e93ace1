/*
 * Builds a standard screen frame: a header with a back link and the current screen title, a body
 * that either scrolls or stays fixed, and an optional footer that slides in and out. View stacks
 * ViewHeader, ViewBody and ViewFooter in one Column. The header reads the navigator and the
 * settings from composition locals. When the settings' window mode is on, the strip above the
 * header becomes an area that drags the window through DragHandler. The padding values and
 * ViewDelimiter give shared defaults for these pieces.
 */
package components.layout

import androidx.compose.animation.slideIn
import androidx.compose.animation.slideOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.LocalApplicationWindow
import com.jetbrains.toolbox.ui.LocalSettingsManager

import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultEnterTransition
import org.jetbrains.crystal.animations.defaultExitTransition
import org.jetbrains.crystal.animations.defaultTween
import compose.components.decorations.focusableOnClick

import org.jetbrains.crystal.theme.CrystalTheme as JewelTheme
import org.jetbrains.crystal.geometry.unit
import jewel.icons.Icon
import jewel.icons.icon.Expand as expand

import navigation.getBackLabel
import com.jetbrains.toolbox.ui.navigation.LocalNavigator as localNavigator

import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import org.jetbrains.crystal.DIVIDER_COLOR
import com.jetbrains.toolbox.ui.HEADER_BACKGROUND

/**
 * Both defaults use the same app paddings; the footer value is applied to the footer's inner row,
 * not to the whole animated footer.
 */
val DefaultViewContentPaddings = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = APP_VERTICAL_PADDING)
val DefaultViewFooterPaddings = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = APP_VERTICAL_PADDING)

val ViewDelimiterDefaultPadding = PaddingValues(horizontal = 0.unit, vertical = 2.5.unit)

@Composable
fun View(
    footerModifier: Modifier = Modifier,
    footerVisible:Boolean = true,
    footerPaddings: PaddingValues = DefaultViewFooterPaddings,
    footerContent: (@Composable () -> Unit)? = null,
    onFooterAnimationEnd:((Boolean) -> Unit)? = null,
    contentPaddings: PaddingValues = DefaultViewContentPaddings,
    contentScrollable: Boolean = true,
    content: @Composable () -> Unit
) {
    Column(modifier = Modifier.focusableOnClick()) {
        ViewHeader()

        // weight(1f) gives the body all the height left after the header and footer, so the footer
        // stays pinned at the bottom however tall the content is.
        ViewBody(
            contentPaddings,
            Modifier.weight(1f),
            contentScrollable,
            content
        )

        // Without footerContent no footer or divider is composed at all; with footerVisible false
        // the footer is still composed and its visibility is driven by the animation.
        if (footerContent != null) {
            ViewFooter(footerModifier.padding(footerPaddings), footerVisible, onFooterAnimationEnd, footerContent)
        }
    }
}

@Composable
fun ViewTopSpacer(draggable:Boolean = false) {
    // The draggable branch is used only in window mode, so the top strip can move the window;
    // otherwise it is a plain spacer of the same height and background.
    if (draggable) {
        WindowDraggableArea {
            Spacer(modifier = Modifier.background(HEADER_BACKGROUND).fillMaxWidth().height(APP_VERTICAL_PADDING))
        }
    } else {
        Row(modifier = Modifier.background(HEADER_BACKGROUND).fillMaxWidth(),horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Spacer(modifier = Modifier.height(APP_VERTICAL_PADDING))
        }
    }
}

@Composable
fun WindowDraggableArea(modifier:Modifier = Modifier, content: @Composable () -> Unit = { Box(modifier = Modifier.fillMaxSize()) }) {
    // The safe cast yields null for any window that is not a ComposeWindow; content is then shown
    // without drag handling.
    val localWindow = LocalApplicationWindow.current.window as? ComposeWindow
    if(localWindow != null) {
        // remember keeps one DragHandler for this window across recompositions instead of creating
        // a new one each time.
        val dragHandler = remember { DragHandler(localWindow) }
        // The Unit key keeps the gesture coroutine running across recompositions; forEachGesture
        // calls handle once for each gesture, one after another.
        Box(modifier.pointerInput(Unit) {
            forEachGesture {
                dragHandler.handle()
            }
        }) {
            content()
        }
    } else {
        content()
    }
}

@Composable
fun ViewHeader() {
    val navigator = localNavigator.current
    val settingsManager = LocalSettingsManager.current
    // collectAsState recomposes the header when settings change, so switching window mode swaps
    // the top spacer at once.
    val settings by settingsManager.settings.collectAsState()

    Column {
        ViewTopSpacer(settings.ui.windowMode)

        Box(modifier = Modifier.background(HEADER_BACKGROUND)) {
            Column {
                JewelTheme(true) {
                    Link(
                        navigator.getBackLabel(),
                        Modifier.padding(start = 15.dp),
                        icon = Icon.expand,
                        iconSize = 12.dp, iconModifier = Modifier.offset(x = 6.dp, 0.dp)
                            .rotate(-180f),
                        textStyle = MaterialTheme.typography.body2,
                        onClick = { navigator.back() }
                    )
                }

                Spacer(Modifier.height(1.unit))
                Text(
                    text = navigator.current.value.getTitle(),
                    modifier = Modifier.padding(
                        start = APP_HORIZONTAL_PADDING,
                        top = 0.unit,
                        end = APP_HORIZONTAL_PADDING,
                        bottom = APP_VERTICAL_PADDING
                    ).fillMaxWidth(),
                    color = Color.White,
                    style = MaterialTheme.typography.h1,
                )
            }
        }
    }
}

@Composable
fun ViewFooter(
    modifier: Modifier = Modifier,
    visible:Boolean = true,
    onAnimationEnd:((Boolean) -> Unit)? = null,
    content: @Composable () -> Unit
) {
    FadeInOut(
        visible,
        defaultEnterTransition + slideIn(defaultTween()) { IntOffset(0, it.height) },
        defaultExitTransition + slideOut(defaultTween()) { IntOffset(0, it.height) },
        onAnimationEnd
    ) {
        Column {
            Divider()

            // The footer padding sits on this Row, so the Divider above it spans the full width
            // while only the content is inset.
            Row(modifier=modifier) {
                content()
            }
        }
    }
}

@Composable
fun ViewBody(
    paddingValues: PaddingValues,
    modifier: Modifier = Modifier,
    contentScrollable: Boolean = true,
    content: @Composable () -> Unit
) {
    // In the scrollable case the padding goes to ScrollableColumn as its own argument; in the
    // fixed case it is added to the modifier after the weight.
    if (contentScrollable) {
        ScrollableColumn(
            modifier,
            paddingValues,
            content = content
        )
    } else {
        Column(
            modifier.padding(paddingValues)
        ) {
            content()
        }
    }
}

@Composable
fun ViewDelimiter(padding:PaddingValues = ViewDelimiterDefaultPadding) {
    // The divider colour is read from the DIVIDER_COLOR composition local at each composition.
    Divider(Modifier.padding(padding),color = DIVIDER_COLOR.current)
}
