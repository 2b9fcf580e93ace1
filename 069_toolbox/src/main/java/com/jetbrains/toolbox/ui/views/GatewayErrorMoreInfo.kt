/*
 * Shows the error details for a development environment inside a gateway view, picking the
 * rendering from the thrown error's runtime type. Environment errors, including composite
 * connection errors unpacked into their parts, go to a scrollable list component. Any other
 * throwable shows its message with default actions. FixAction runs a suspend fix step, shows a
 * success or warning icon for its result, and then moves the navigator forward or calls the
 * restart callback. The navigator's stack is shared state: the fix can push screens, drop
 * non-closable ones and go back.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.theme.BackgroundColors
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.ErrorMessage
import com.jetbrains.toolbox.ui.components.MessageTextAndActions
import com.jetbrains.toolbox.ui.components.gateway.Bulletpoints
import com.jetbrains.toolbox.ui.components.gateway.CodeBlock
import com.jetbrains.toolbox.ui.components.layout.views.GatewayView
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.VerticalScrollableLayout

import kotlin.time.Duration.Companion.seconds

@Composable
fun GatewayErrorMoreInfo(
    devEnvironmentName: String,
    backgroundColors: BackgroundColors,
    error: Throwable,
    restartAction: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit = {}
) {
    // The environment name is wrapped with notr for the title, and the body delegates to
    // GatewayThrowableInfo with the same modifier, restart callback and extra row content.
    GatewayView(ViewTitle(devEnvironmentName.notr()), backgroundColors = backgroundColors) {
        GatewayThrowableInfo(error, modifier, restartAction, content)
    }
}

@Composable
fun GatewayThrowableInfo(
    t: Throwable,
    modifier: Modifier = Modifier,
    restartAction: () -> Unit,
    content: @Composable RowScope.() -> Unit = {}
) {
    // Only non-environment errors receive the extra content slot; the environment branch drops it.
    when (t) {
        is EnvironmentError -> {
            EnvironmentError(t, modifier, restartAction)
        }
        else -> {
            DefaultThrowableComponent(t, modifier, restartAction, content)
        }
    }
}

@Composable
private fun EnvironmentError(
    environmentError: EnvironmentError,
    modifier: Modifier = Modifier,
    restartAction: () -> Unit,
) {
    // Connection errors get their own handling so composites can be expanded; any other
    // environment error is shown as a one-element list.
    when (environmentError) {
        is ConnectionError -> {
            ConnectionErrorItem(environmentError, modifier, restartAction)
        }
        else -> {
            EnvironmentErrorComponent(listOf(environmentError), modifier, restartAction)
        }
    }
}

@Composable
private fun ConnectionErrorItem(
    error: ConnectionError,
    modifier: Modifier = Modifier,
    restartAction: () -> Unit,
) {
    // A CompositeError is unpacked one level into its errors list, and each entry is passed
    // through as it is.
    when (error) {
        is ConnectionError.CompositeError -> {
            ConnectionErrorItem(error.errors, modifier, restartAction)
        }
        else -> {
            EnvironmentErrorComponent(listOf(error), modifier, restartAction)
        }
    }
}

/**
 * This list overload lets a composite's entries reach the shared component as several errors
 * rather than one.
 */
@Composable
private fun ConnectionErrorItem(
    errors: List<ConnectionError>,
    modifier: Modifier = Modifier,
    restartAction: () -> Unit,
) {
    EnvironmentErrorComponent(errors, modifier, restartAction)
}

@Composable
private fun DefaultThrowableComponent(
    t: Throwable,
    modifier: Modifier = Modifier,
    restartAction: () -> Unit,
    content: @Composable RowScope.() -> Unit = {}
) {
    ErrorMessage(modifier) {
        Column {
            // If the message is null, the simple class name is shown instead, so an exception
            // thrown without a message still displays its type.
            val message = t.message ?: t.javaClass.simpleName
            MessageTextAndActions(message, actions = {
                DefaultThrowableComponentActions(
                    restartAction
                )
            })
            // Caller-supplied row content is placed below the message and its actions.
            content()
        }
    }
}

@Composable
private fun EnvironmentErrorComponent(
    errors: List<EnvironmentError>,
    modifier: Modifier = Modifier,
    restartAction: () -> Unit
) {
    ErrorMessage(modifier) {
        val i18n = LocalI18n.current
        // A header exists only for exactly one error whose localized value is non-null; an empty
        // list or two or more errors both yield null from singleOrNull.
        val headerText = errors.singleOrNull()?.localized?.let { localize(it, i18n) }
        // Scrolling keeps long lists of errors reachable within the error panel.
        VerticalScrollableLayout(Modifier.fillMaxWidth()) {
            EnvironmentErrorComponentContent(headerText, i18n, errors, restartAction)
        }
    }
}

@Composable
private fun RenderDescriptionTree(tree: DescriptionTree, restartAction: () -> Unit) {
    val i18n = LocalI18n.current
    // Each tree variant maps to one widget; text and bullet points are localized, while code is
    // shown verbatim.
    when (tree) {
        is DescriptionTree.Text -> {
            Text(localize(tree.text, i18n))
        }
        is DescriptionTree.Code -> {
            CodeBlock(tree.text)
        }
        is DescriptionTree.Bulletpoints -> {
            Bulletpoints(tree.bulletpoints.map { localize(it, i18n) })
        }
        is DescriptionTree.Action -> {
            val s = localize(tree.text, i18n)
            // Remembering the lambda keyed on tree keeps it the same object across recompositions,
            // so the onClick remember in FixAction is not rebuilt each time.
            FixAction(s, remember(tree) {
                suspend {
                    tree.action.execute()
                }
            }, restartAction)
        }
    }
}

@Composable
private fun FixAction(text: String, action: suspend () -> Boolean, restartAction: () -> Unit) {
    val navigator = LocalNavigator.current
    // The screen observed here is compared after back() to detect that navigation left the user
    // where they started.
    val currentScreen = navigator.current.collectAsState()
    // started is set on the first click and never reset here, so the link works once for as long
    // as this composition lives.
    val started = remember { mutableStateOf(false) }
    // null means no attempt has finished and no icon is shown; true shows a checkmark and false a
    // warning.
    val result = remember { mutableStateOf<Boolean?>(null) }
    val scope = rememberCoroutineScope()
    val icon = when (result.value) {
        true -> GenericImageKeys.Checkmark
        false -> GenericImageKeys.Warning
        else -> null
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        icon?.let {
            Icon(it)
        }
        Link(text,
            enabled = !started.value,
            onClick = remember(scope, action, text, currentScreen, navigator, restartAction) {
                {
                    scope.launch(Dispatchers.IO) {
                        // Allow this coroutine to execute after it might have been cancelled
                        withContext(NonCancellable) {
                            started.value = true
                            // nav pushes the next screen and then removes every non-closable
                            // screen from the stack.
                            fun nav(screen: Screen) {
                                navigator.navigateTo(screen)
                                navigator.removeIf { !it.closeability.isClosable }
                                // If we just removed the current screen, we need to leave this one, too
                                if (!navigator.current.value.closeability.isClosable) {
                                    navigator.back()
                                    // If the request was invalid, and we didn't navigate, or closed, restart
                                    if (currentScreen.value === navigator.current.value) {
                                        restartAction()
                                    }
                                }
                            }
                            // Any throwable from the action or the navigation is caught below
                            // rather than left to crash the IO coroutine.
                            try {
                                val success = action()
                                result.value = success
                                // The one-second pause lets the result icon show before the screen
                                // changes.
                                delay(1.seconds)
                                if (success) {
                                    // On success the flow advances one step. An SshConfigScreen
                                    // leads to a ConnectionScreen carrying its errors and restart
                                    // flag, and a ConnectionScreen leads to ConnectStep with its
                                    // reset and restart. Any other screen restarts.
                                    when (val screen = navigator.current.value) {
                                        is SshConfigScreen -> nav(
                                            ConnectionScreen(
                                                *screen.errors.toTypedArray(),
                                                restart = screen.restart
                                            )
                                        )
                                        is ConnectionScreen -> nav(
                                            ConnectStep(
                                                reset = screen.reset,
                                                restart = screen.restart
                                            )
                                        )
                                        else -> restartAction()
                                    }
                                } else {
                                    // A false result from the fix is handled by restarting.
                                    restartAction()
                                }
                            } catch (t: Throwable) {
                                // ensureActive throws if this context's job is no longer active,
                                // and in that case the error is not shown through the navigator.
                                coroutineContext.ensureActive()
                                // On error, bubble up in the UI. Should in theory not happen.
                                navigator.error(t, restartAction)
                            }
                        }
                    }
                }
            }
        )
    }
}
