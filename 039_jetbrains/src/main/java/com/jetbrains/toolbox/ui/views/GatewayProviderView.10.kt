/*
 * Renders one remote environment entry and the hint entries shown beside it in a list. The
 * environment entry has a clickable header with an icon tinted by connection status and a
 * right-hand control chosen from that status. Under the header are the environment's message and
 * description. Below the header sits either a "No workspaces found" placeholder or a separator
 * followed by the project list. The same onClick callback serves the header, the Create Workspace
 * button and, in some states, the Configure button. Right-click only sets contextMenuExpandedState
 * to true. A hint entry shows an icon with disconnected status, its text and an Import button that
 * calls the hint's onAccept.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.ui.components.gateway.EnvironmentIcon
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewState
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * The content of an environment item: the clickable environment header followed either by
 * a placeholder (when there are no projects) or by the environment's projects.
 */
@Composable
private fun EnvironmentItemContent(
    environment: RemoteEnvironmentViewState,
    modifier: Modifier,
    onClick: (InputEvent?, Any?) -> Unit,
    projectListViewModel: ProjectListViewModel,
    contextMenuExpandedState: MutableState<Boolean>,
    actions: State<List<ContextActionListItem>>,
    onShowMoreInfo: () -> Unit,
    i18n: I18n,
    installedTools: State<Int?>,
    projectListState: State<ProjectListViewState>,
) {
    Column {
        // The status is derived once from both the environment and agent states and reused for the
        // test tag, the icon hue and the choice of right-hand control.
        val environmentStatus = getConnectionStatus(environment.environmentState, environment.agentState)
        // remember(onClick) rebuilds the click lambda only when onClick changes, and a header
        // click always passes null for both arguments. The test tag is attached only to active
        // environments, so tests can find them.
        VerticalZebra(indent = 0.25.unit, modifier = modifier
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = LocalIndication.current,
                onClick = remember(onClick) { { onClick(null, null) } },
            )
            .padding(start = 1.unit, top = 0.5.unit, end = 0.5.unit, bottom = 0.5.unit)
            .onRightClick(onClick = remember { { contextMenuExpandedState.value = true } })
            .then(if (environmentStatus.isActive()) Modifier.testTag("Environment.Active") else Modifier)
            .cursor(PointerIcon.Hand)) {
            // The left part of the header is a weighted column holding the icon row, a 1-unit
            // spacer and the message/description row.
            Column(modifier = Modifier.weight(1f)) {
                Row {
                    Column(modifier = Modifier.weight(1f)) {
                        Box(Modifier.size(2.unit)) {
                            // An active environment keeps hue offset 0.0; every other status,
                            // including transitioning and Unknown, is drawn with a 0.25 hue
                            // offset.
                            EnvironmentIcon(icon = environment.icon,
                                status = environmentStatus,
                                modifier = Modifier.size(2.unit),
                                overlaySize = 0.75.unit,
                                hueOffset = if (environmentStatus.isActive()) 0.0f else 0.25f)
                        }
                    }
                    Spacer(Modifier.weight(1f)) // Pushes next column to the end
                    // The minimum height of 2 units matches the icon, so the header keeps the same
                    // height whether it shows text, a spinner or a button.
                    Column(modifier = Modifier.heightIn(min = 2.unit), verticalArrangement = Arrangement.Center) {
                        // The branches are checked in order. A transitioning status gets the
                        // spinner only when the environment state is not Unknown, so an Unknown
                        // environment that reports transitioning falls through to the error-icon
                        // branch.
                        if (environmentStatus.isActive()) {
                            // The trailing lambda only forwards to onShowMoreInfo.
                            TextOrTimer(environment, actions.value, installedTools.value) {
                                onShowMoreInfo()
                            }

                        } else if (environmentStatus.isTransitioning() && (environment.environmentState !is RemoteEnvironmentState.Unknown)) {
                            CircularProgress(modifier = Modifier.size(2.unit), thickness = 2.px)
                        } else {
                            // The warning icon appears only for an Unknown environment state;
                            // other inactive states show just the button.
                            if (environment.environmentState is RemoteEnvironmentState.Unknown) {
                                // The tooltip body is 30 units wide and scrolls vertically, so
                                // long error text stays inside a fixed width.
                                val errorTooltip = createTooltip(modifier = Modifier.width(30.unit).padding(2.unit)) {
                                    val scrollState = rememberScrollState()
                                    val Body = LocalStyles.current.Body
                                    Box(Modifier.verticalScroll(scrollState)) {
                                        Text(environment.environmentState.data!!, style = Body, softWrap = true)
                                    }
                                }
                                Box(modifier = Modifier.size(2.unit)
                                    .onMouseEntered {
                                        // The state is re-checked when the mouse enters, and the
                                        // tooltip opens only if the Unknown state carries data.
                                        // Mouse exit always hides it.
                                        if ((environment.environmentState as? RemoteEnvironmentState.Unknown)?.data != null) {
                                            errorTooltip.show(it)
                                        }
                                    }
                                    .onMouseExited {
                                        errorTooltip.hide()
                                    }) {
                                    Image(icon = Icons.exclamationTriangle.color(tintColor = Color.Red))
                                }
                            }
                            // When both the environment and the agent are Unknown, the button
                            // reads "..." and is disabled. If only one of them is Unknown, it
                            // reads "Configure" and stays enabled.
                            Button(text = if ((environment.environmentState is RemoteEnvironmentState.Unknown) && (environment.agentState is RemoteEnvironmentState.Unknown)) "..." else i18n.tr("Configure"),
                                isSmall = true,
                                isEnabled = !((environment.environmentState is RemoteEnvironmentState.Unknown) && (environment.agentState is RemoteEnvironmentState.Unknown)),
                                onClick = {
                                if (environmentStatus.isActiveOrTransitioning() || (environment.environmentState is RemoteEnvironmentState.Unknown)) {
                                    onShowMoreInfo()
                                } else {
                                    // Only an environment that is inactive, not transitioning and
                                    // not Unknown takes the same path as a header click; every
                                    // other case opens more info.
                                    onClick(null, null)
                                }
                            })
                        }
                    }
                }
                Spacer(Modifier.height(1.unit).fillMaxWidth())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The message sits in a grey label at its natural width, and the description
                    // takes the remaining width of the row.
                    Text(text = environment.message, color = Colors.GreyColor, style = Styles.typography.Label)
                    Spacer(Modifier.width(1.unit) )
                    Text(
                        modifier = Modifier.weight(1f),
                        text = environment.description,
                        color = Color.Unspecified,
                        style = Styles.typography.H2Regular
                    )
                }
            }

        }
        // The branch depends on the current projectListState value, so it switches between the
        // placeholder and the list whenever that state changes.
        if(projectListState.value.environmentViewProjects().isEmpty()) {
            // Show a placeholder if there are no projects to show but the environment is active
            val status = getConnectionStatus(environment.environmentState, environment.agentState)
            // The placeholder fades in and out vertically as the environment becomes active. An
            // inactive environment with no projects shows nothing below the header.
            FadeInOut(isVisible = status.isActive(),
                expandTransition = defaultVerticalExpandTransition,
                shrinkTransition = defaultVerticalShrinkTransition) {
                val buttonShape = RoundedCornerShape(0.15.unit)
                Column {
                    Text(
                        text = i18n.tr("No workspaces found."),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 1.unit),
                    )
                    Spacer(Modifier.height(0.75.unit))
                    // Create Workspace calls the same onClick as the header, with both arguments
                    // null.
                    Button(text = i18n.tr("Create Workspace"),
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 1.unit),
                        style = LocalStyles.current.Label,
                        primary = true,
                        shape = buttonShape,
                        onClick = {
                            onClick(null, null)
                        })
                }
            }
        } else {
            // Show a separator between the environment header and the active projects
            ViewSeparator(padding = PaddingValues(0.unit, 0.75.unit))

            // Show the active projects
            EnvironmentProjects(environment, projectListViewModel)
        }
    }
}

/**
 * A hint item (which is rendered differently)
 */
@Composable
private fun EnvironmentHintItem(hint: EnvironmentHintViewState, modifier: Modifier, i18n: I18n) {
    // The hint row uses the same zebra indent as environment headers, with its own padding inside
    // and outside.
    VerticalZebra(modifier = modifier.fillMaxWidth().padding(1.unit, 0.5.unit) , indent = 0.25.unit) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 1.unit, vertical = 0.5.unit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(2.unit)) {
                // The hint icon gets the same 2-unit box as an environment icon, so hint rows line
                // up with environment rows.
                EnvironmentHintIcon(icon = hint.icon)
            }
            Spacer(Modifier.width(1.unit))
            Text(
                modifier = Modifier.weight(1f),
                text = hint.text,
                color = Color.Unspecified,
                style = Typography.BodyRegular
            )
            Spacer(Modifier.width(1.unit))
            EnvironmentHintImportButton(i18n, hint)
        }
    }
}

/**
 * The hint icon always passes Disconnected status and an overlay offset of 0.25 unit, and it never
 * changes with any state.
 */
@Composable
private fun EnvironmentHintIcon(
    icon: Image
) {
    EnvironmentIcon(icon, ConnectionStatus.Disconnected, modifier = Modifier.size(2.unit), overlaySize = 0.75.unit, overlayOffset = 0.25.unit)
}

@Composable
private fun EnvironmentHintImportButton(
    i18n: I18n,
    hint: EnvironmentHintViewState
){
    // remember(hint) rebuilds the click lambda only when a different hint is passed; each click
    // calls that hint's onAccept.
    Button(
        text = i18n.tr("Import"),
        primary = true,
        onClick = remember(hint) { { hint.onAccept() } },
    )
}
