/*
 * Builds an internal showcase screen of UI components, grouped into tabs that a TabSwitch shows
 * one at a time. KitchenSink pairs each fixed tab title with a content lambda, appends tabs built
 * from KitchenSinkTabEntity.all(), and keeps the selected index in remembered state. Each tab body
 * is a private composable that stacks demo rows through VerticalZebra and Component. The Daemon
 * tab shares one remembered StatusResponse state between a status checker and a kill button. The
 * kill button is enabled only after a successful check has stored a response, and clicking it
 * clears that response.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.jetbrains.app.daemon.client.ktor.model.StatusResponse
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.platform.fileType.images.FileTypeImageKeys
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.allKeys
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.platform.images.internal.allKeys
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.TabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.services.TrayIconManager
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun KitchenSink(viewmodel: KitchenSinkViewModel, trayIconManager: TrayIconManager) {
    View(ViewTitle(notr("Kitchen Sink"))) {
        // Indexes the combined tab list, where the seven fixed tabs take indices 0 to 6 and entity
        // tabs start at 7; the value survives recomposition but resets when the view leaves
        // composition.
        var selectedTabIndex by remember { mutableStateOf(0) }

        // Read on every recomposition of this lambda, so the tabs it yields always reflect the
        // current query result and follow the fixed tabs in the order returned.
        val tabsFromRhizome = KitchenSinkTabEntity.all()
        val impls = listOf(
            TabSwitchItemTitleImpl("Toolbox App", closable = false, contentPadding = PaddingValues()) {
                ToolboxAppComponents(viewmodel, trayIconManager)
            },
            TabSwitchItemTitleImpl("Gateway", closable = false, contentPadding = PaddingValues()) {
                GatewayComponents(viewmodel.dialogManager)
            },
            TabSwitchItemTitleImpl("Station", closable = false, contentPadding = PaddingValues()) {
                StationComponents(viewmodel)
            },
            TabSwitchItemTitleImpl("IDE Services", closable = false, contentPadding = PaddingValues()) {
                IdeServicesComponents(viewmodel)
            },
            TabSwitchItemTitleImpl("Utils", closable = false, contentPadding = PaddingValues()) { UtilsComponents() },
            TabSwitchItemTitleImpl("Icons", closable = false, contentPadding = PaddingValues()) { IconExplorer() },
            TabSwitchItemTitleImpl("Daemon", closable = false, contentPadding = PaddingValues()) { DaemonComponents() })

        // The fixed tabs are concatenated first, so the entity tabs keep their relative order
        // after them; onItemSelect ignores its second argument and only stores the index.
        TabSwitch(
            tabs = impls + tabsFromRhizome.map {
                TabSwitchItemTitleImpl(it.name, closable = false, contentPadding = PaddingValues()) {
                    tabEntityContent(it)
                }
            },
            selectedTabIndex = selectedTabIndex,
            onItemSelect = { index, _ -> selectedTabIndex = index },
        )
    }
}

/**
 * Wraps each demo in a full-width Row; the caller's modifier is applied before fillMaxWidth, so it
 * sits earlier in the modifier chain.
 */
@Composable
private fun Component(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(modifier.fillMaxWidth(), content = content)
}

@Composable
private fun IconExplorer() {
    // Built once per composition and reused; each pair is a section heading and the key list
    // rendered under it.
    val packs = remember {
        listOf(
            "Generic icons" to allKeys(GenericImageKeys),
            "JB icons" to allKeys(JetBrainsImageKeys),
            "Third party icons" to allKeys(ThirdPartyImageKeys),
            "File type icons" to allKeys(FileTypeImageKeys),
        )
    }
    var tint by remember { mutableStateOf(false) }

    Checkbox("Tint", tint) { tint = it }

    // With tinting off, Color.Unspecified is passed, so the icon gets no explicit tint color.
    val tintColor = if (tint) CrystalPalette.General.primaryIcon.current else Color.Unspecified
    // Zoom is a multiplier shown as a truncated percentage, for example 1.2f displays as 120%.
    var zoom by remember { mutableStateOf(1f) }

    HorizontalZebra(0.75.unit) {
        Text("Zoom ${(zoom * 100).toInt()}%", modifier = Modifier.alignByBaseline())
        Button("+", Modifier.alignByBaseline()) {
            // Has no upper bound, so repeated clicks keep enlarging the icons.
            zoom += 0.2f
        }
        Button("-", Modifier.alignByBaseline()) {
            // The guard stops shrinking near 0.2: 1.0 steps to 0.8, 0.6, 0.4 and then about 0.2,
            // which is not above 0.3, so further clicks do nothing.
            if (zoom > 0.3f) zoom -= 0.2f
        }
    }

    for ((text, keys) in packs) {
        Column {
            Text(text, modifier = Modifier.padding(top = 1.5.unit, bottom = 0.75.unit))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(1.unit),
                verticalArrangement = Arrangement.spacedBy(1.unit),
            ) {
                // Every key in the pack gets its own tooltip, whose text is built from the key's
                // string with '.' passed to breakable.
                keys.forEach { key ->
                    TooltipArea(breakable(key.toString(), '.')) {
                        // Scale the icon by overriding the density for its subtree
                        CompositionLocalProvider(
                            LocalDensity provides Density(LocalDensity.current.density * zoom)
                        ) {
                            // Inside the overridden density, density-dependent sizes such as
                            // 3.unit resolve to more pixels, so at zoom 1.2 the icon and its box
                            // draw 1.2 times larger than at zoom 1.
                            Icon(key, size = 3.unit, tint = tintColor, boxSize = 4.unit)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ToolboxAppComponents(viewmodel: KitchenSinkViewModel, trayIconManager: TrayIconManager) {
    // Each Component below is one row demonstrating a layout or control case, separated by 3.unit
    // of spacing.
    VerticalZebra(3.unit) {
        Component {
            Text("parent")
            Spacer(Modifier.width(32.unit))
            // In a Row, an unweighted child measures against the width still left after earlier
            // children, so this text gets a quarter of what remains after the first text and the
            // 32.unit spacer.
            Text(text = "child with modifier", modifier = Modifier.fillMaxWidth(0.25F))
        }
        Component {
            BoxWithConstraints {
                // Prints the incoming constraints in pixels, in the order min width, min height,
                // max width, max height.
                Text("child with constraints ${constraints.minWidth} ${constraints.minHeight} ${constraints.maxWidth} ${constraints.maxHeight}")
            }
        }
        Component {
            // Box stacks children at the same position, so the two texts overlap.
            Box {
                Text("text", softWrap = false)
                Text("-", softWrap = false)
            }
        }
        Component {
            Box {
                Text("short", softWrap = false)
            }
        }
        Component {
            // The box is only 1.unit wide while softWrap=false keeps the text on one line, so the
            // text does not fit the space it is given.
            Box(Modifier.width(1.unit)) {
                Text("long", softWrap = false)
            }
        }
        Component {
            HorizontalZebra(0.25.unit) {
                repeat(6) { Button("button") {} }
            }
        }
        Component {
            HorizontalZebra(0.25.unit) {
                // Both flags are remembered inside this row's lambda, so they belong to this row
                // alone.
                var active by remember { mutableStateOf(false) }
                var disabled by remember { mutableStateOf(false) }
                Checkbox("active", active) { active = it }
                Checkbox("disabled", disabled) { disabled = it }
            }
        }
        Component {
            Button("normalHeight") { }
        }
        Component {
            Button("actionButtonHeight") { }
        }
        Component {
            Column {
                Text("text")
                Text("text text")
            }
        }
        Component {
            Column {
                // The fixed heights either leave spare room or cut the text short; the third text
                // is given just 1.unit, less than one line.
                Text("text\ntext", modifier = Modifier.height(5.unit))
                Text("text\ntext", modifier = Modifier.height(10.unit))
                Text("text", modifier = Modifier.height(1.unit))
            }
        }
        Component {
            Column(modifier = Modifier.padding(vertical = 0.25.unit)) {
                Text("normal")
                Box(modifier = Modifier.height(3.unit)) {
                    Text("too large for the space")
                }
            }
        }
        Component {
            Box(modifier = Modifier.padding(horizontal = 0.5.unit).height(3.unit)) {
                Text("padded")
            }
        }
        Component {
            Column {
                // absoluteOffset moves where the text draws without changing its measured size, so
                // the Column's layout stays as if it were unshifted.
                Text("manually positioned", modifier = Modifier.absoluteOffset(0.5.unit, 0.unit))
                Text("-> too large for the space")
            }
        }
        Component {
            alignedByBaseline {
                Text("text")
            }
        }
        Component {
            var hover by remember { mutableStateOf(false) }
            Checkbox("Hover me to align the column above", hover) { hover = it }
            Text(if (hover) "aligned to top" else "aligned to bottom")
        }
        Component {
            Box(Modifier.background(Color.Blue)) {
                Text("child 1")
            }
        }
        Component {
            HorizontalZebra(0.25.unit) {
                listOf("off", "left", "center", "right").forEachIndexed { index, text ->
                    var state by remember { mutableStateOf(index != 0) }
                    Checkbox(text, state) { state = it }
                }
            }
        }
        Component {
            TooltipArea("hover it") {
                Text("hover it")
            }
        }
        Component {
            HorizontalZebra(0.25.unit) {
                listOf("actual", "virtual").forEach { name ->
                    TooltipArea(name) {
                        Text(name)
                    }
                }
            }
        }
        Component {
            HorizontalZebra(0.25.unit) {
                for (i in 1..3) {
                    // The loop count is fixed at three, so each iteration keeps its own remembered
                    // flag, and each button only flips its own label.
                    var active by remember { mutableStateOf(false) }
                    TooltipArea("tooltip $i") {
                        Button("button ${if (active) "on" else "off"}") { active = !active }
                    }
                }
            }
        }
        Component {
            TooltipArea("A\nB\nmulti\nline") {
                Text("multilevel")
            }
        }
        Component {
            Box(Modifier.size(4.unit).border(1.dp, color = Color.Black))
        }
        Component {
            Box(Modifier.size(24.unit).border(1.dp, color = Color.Black))
        }
        Component {
            Box(Modifier.size(6.unit).background(Color.Red))
        }
        Component {
            Text("info", modifier = Modifier.fillMaxWidth())
        }
        Component {
            Text("normal", modifier = Modifier.fillMaxWidth())
        }
        Component {
            Text("error", modifier = Modifier.fillMaxWidth())
        }
        Component {
            Row(Modifier.background(Color.Red)) {
                Row(Modifier.background(Color.Green)) {
                    // Rows wrap their content, so around a zero-size child both colored rows also
                    // measure zero and neither color shows.
                    Row(modifier = Modifier.size(0.unit), content = {})
                }
            }
        }
        Component {
            Row(Modifier.background(Color.Blue)) {
                Row(Modifier.size(1.unit)) {}
            }
        }
        Component {
            BoxWithConstraints {
                Text("text")
            }
        }
        Component { DetectIndicator() }
        Component { ImageRenderer() }
        Component { Kill() }
        Component { ErrorAlert() }
        Component { WarningAlert() }
        Component {
            // Padding comes before background, so the green fill covers only the inner 1.unit
            // square and leaves an uncolored 1.unit gap at the start.
            Row(Modifier.padding(start = 1.unit).background(Color.Green)) {
                Row(Modifier.size(1.unit)) {}
            }
        }
        Component {
            // Same as above with the gap at the end.
            Row(Modifier.padding(end = 1.unit).background(Color.Green)) {
                Row(Modifier.size(1.unit)) {}
            }
        }
        Component {
            Button("Throw exception") { viewmodel.throwException() }
        }
        Component { SuccessAlert() }
        Component {
            // The gap appears on both horizontal sides.
            Row(Modifier.padding(horizontal = 1.unit).background(Color.Green)) {
                Row(Modifier.size(1.unit)) {}
            }
        }
        Component {
            Button("Show notification") { viewmodel.showNotification() }
        }
        Component {
            Button("Update tray icon") { trayIconManager.updateIcon() }
        }
    }
}

@Composable
private fun GatewayComponents(dialogManager: DialogManager) {
    VerticalZebra(3.unit) {
        Component { AddConfigurationButton() }
        Component { AddVMButton() }
        Component { HealthCheckFixAll() }
        Component { OpenLastUsedConfig() }
        Component { OpenRemoteHost() }
        Component { rdctlConfigWithMissingConfig() }
        Component { PasteConfig() }
        Component { RemoveConfiguration() }
        Component { SettingsAction() }
        Component { UninstallGatewayAction() }
        // This scope is shared by the dialog demos below and is cancelled when this tab leaves
        // composition, which also cancels any coroutine still running in it.
        val uiCoroutineScope = rememberCoroutineScope()
        Component { OpenIDEDialog(uiCoroutineScope, dialogManager) }
        Component { TerminateVMDialog(uiCoroutineScope, dialogManager) }
        Component { CannotStopIDEDialog(uiCoroutineScope, dialogManager) }
        Component { WebViewDemo(uiCoroutineScope, dialogManager) }
        Component { CustomMarkdown(uiCoroutineScope, dialogManager) }
        Component { HtmlInfoDialog(uiCoroutineScope, dialogManager) }
        Component { ConfirmationDialog(uiCoroutineScope, dialogManager) }
    }
}

@Composable
private fun StationComponents(viewmodel: KitchenSinkViewModel) {
    // Several actions receive the view model; the rest take no arguments.
    VerticalZebra(2.unit) {
        Component { CreateFileAction(viewmodel) }
        Component { CreateFolderAction(viewmodel) }
        Component { ReadFileAction(viewmodel) }
        Component { ExecuteUniversalCommandAction(viewmodel) }
        Component { OpenDirectory() }
        Component { CreateSymLinkAction(viewmodel) }
        Component { ExecuteLoginCommandAction(viewmodel) }
        Component { RemoveFileOrDirectoryAction() }
    }
}

@Composable
private fun IdeServicesComponents(viewmodel: KitchenSinkViewModel) {
    VerticalZebra(2.unit) {
        Component { DeleteIdeSettingsAction(viewmodel) }
    }
}

@Composable
private fun DaemonComponents() {
    VerticalZebra(3.unit) {
        // All three values are remembered, so the client holder and the shared status survive
        // recomposition but are recreated when the tab is reopened.
        val cs = rememberCoroutineScope()
        val clientHolder = remember { DaemonClientHolder() }
        val statusState = remember { mutableStateOf<StatusResponse?>(null) }
        // Both children read and write the same statusState, which is how a successful check
        // enables the kill button.
        CheckDaemonStatus(cs, clientHolder, statusState)
        KillDaemonButton(cs, statusState)
    }
}

@Composable
private fun CheckDaemonStatus(cs: CoroutineScope, clientHolder: DaemonClientHolder, statusState: MutableState<StatusResponse?>) {
    // The delegate writes through to the shared MutableState, so an assignment here recomposes
    // KillDaemonButton too.
    var status by statusState
    var checkStatusMessage by remember { mutableStateOf<String?>(null) }
    Row {
        alignedByBaseline {
            Button(
                onClick = {
                    checkStatusMessage = "Checking..."
                    cs.launch {
                        // The try expression yields null on success, which hides the message and
                        // re-enables the button. A failure shows the exception message, and if
                        // that message is null nothing is shown and the button is enabled again.
                        checkStatusMessage = try {
                            // If getStatus throws, this assignment never runs, so status keeps its
                            // earlier value.
                            status = clientHolder.getStatus()
                            null
                        } catch (e: Exception) {
                            e.message
                        }
                    }
                },
                enabled = checkStatusMessage != "Checking...",
                actionButton = true,
            ) {
                Text("Check Daemon Status")
            }
            checkStatusMessage?.let {
                Spacer(Modifier.width(1.unit))
                Text(it)
            }
        }
    }
}

@Composable
private fun KillDaemonButton(cs: CoroutineScope, statusState: MutableState<StatusResponse?>) {
    // Holds the same shared state that CheckDaemonStatus fills.
    var status by statusState
    var killStatusMessage by remember { mutableStateOf<String?>(null) }

    Row {
        alignedByBaseline {
            Button(
                onClick = {
                    val response = status
                    if (response != null) {
                        // The pid is captured before status is cleared, so the launched coroutine
                        // still has it after the shared state becomes null.
                        val pid = response.pid
                        // Clearing status makes the enabled condition false, so a new status check
                        // is needed before another kill can start.
                        status = null
                        killStatusMessage = "Terminating..."

                        cs.launch {
                            // The result is the same as for the status check: null clears the
                            // message and a failure shows the exception text.
                            killStatusMessage = try {
                                killProcess(pid)
                                null
                            } catch (e: Exception) {
                                e.message
                            }
                        }
                    }
                },
                enabled = status != null && killStatusMessage != "Terminating...",
                actionButton = true,
            ) {
                Text("Kill Daemon")
            }
            killStatusMessage?.let {
                Spacer(Modifier.width(1.unit))
                Text(it)
            }
        }
    }
}

@Composable
private fun UtilsComponents() {
    // Holds two action rows with 3.unit of spacing.
    VerticalZebra(3.unit) {
        Component { InvalidateStateAction() }
        Component { StartProgressAction() }
    }
}
