/*
 * Builds the internal settings section inside a collapsible panel. It contains toggles bound to
 * fields of the settings manager's state, buttons that open the debugger screen and flush or
 * export statistics, and a text field whose token is handed to the account manager. Each toggle
 * writes back through settingsManager.update using nested copy calls, and the displayed values
 * follow the collected settings state. A separate helper lists the graphics APIs offered on the
 * current operating system.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.analytics.Counters
import com.jetbrains.toolbox.analytics.EventAction
import com.jetbrains.toolbox.analytics.EventSection
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings as defaultFieldPaddings
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator as localNavigator

@Composable
fun InternalSection() {
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val navigator = localNavigator.current
    val snackbarManager = LocalSnackbarManager.current
    val accountManager = LocalAccountManager.current
    // Collecting the settings as state makes this composable recompose whenever the manager
    // publishes new settings, so every switch and preference below reads the current values.
    val settings by settingsManager.settings.collectAsState()

    CollapsibleSection(
        title = i18n.tr(localization.Strings.sectionInternalTitle),
        onExpand = { generator ->
            statisticsManager.event(
                Counters.UI.SelfSettings,
                EventAction.ExpandSection + generator + EventSection.Internal,
            )
        },
    ) {
        // This field resolves the default paddings for left-to-right layout only and replaces the
        // bottom with one unit, while the debugger field further down resolves them against the
        // actual layout direction.
        Field(
            spacing = PaddingValues(
                start = defaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = defaultFieldPaddings.calculateTopPadding(),
                end = defaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = 1.unit,
            ),
            trailing = {
                Switch(
                    checked = settings.internal.startInternalMode,
                    onCheckedChange = { value -> settingsManager.update { settings -> settings.copy(internal = settings.internal.copy(startInternalMode = value)) } },
                )
            },
        ) {
            i18n.text(localization.Strings.sectionInternalStartInternalModeLabel)
        }
        BooleanPreference(
            label = i18n.tr(localization.Strings.sectionInternalWindowModeLabel),
            state = settings.ui.windowMode,
            onValueChange = { value -> settingsManager.update { settings -> settings.copy(ui = settings.ui.copy(windowMode = value)) } },
        )
        BooleanPreference(
            label = i18n.tr(localization.Strings.sectionInternalShowInstalledBuildsLabel),
            state = settings.internal.showInstalledBuild,
            onValueChange = { value -> settingsManager.update { settings -> settings.copy(internal = settings.internal.copy(showInstalledBuild = value)) } },
        )
        BooleanPreference(
            label = i18n.tr(localization.Strings.sectionInternalShowManuallyInstalledBuildsLabel),
            state = settings.internal.showManuallyInstalledBuild,
            onValueChange = { value -> settingsManager.update { settings -> settings.copy(internal = settings.internal.copy(showManuallyInstalledBuild = value)) } },
        )
        // Reading the layout direction here lets the debugger field's start and end paddings swap
        // under right-to-left layouts; its top stays a fixed 13 dp.
        val layoutDirection = LocalLayoutDirection.current
        Field(
            spacing = PaddingValues(
                start = defaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 13.dp,
                end = defaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = defaultFieldPaddings.calculateBottomPadding(),
            ),
        ) {
            OutlinedButton(
                onClick = { -> navigator.replace(Screen.Debugger) },
            ) { i18n.text(localization.Strings.sectionInternalDebuggerButton) }
        }
        Field {
            FilledButton(onClick = { -> statisticsManager.flush() }) {
                i18n.text(localization.Strings.sectionInternalFlushStatisticsButton)
            }
        }
        Field {
            // The feedback text is translated during composition, so the click handler only shows
            // a string that is already resolved.
            val exportFeedback = i18n.tr(localization.Strings.sectionInternalFeedback)
            OutlinedButton(
                onClick = { ->
                    statisticsManager.flush(true)
                    snackbarManager += Snackbar(exportFeedback)
                },
            ) { i18n.text(localization.Strings.sectionInternalExportStatisticsButton) }
        }
        // The token is held in remembered local state, so it survives recomposition but is never
        // written into the settings; it starts empty.
        val token = remember { mutableStateOf("") }
        Field {
            TextInput(
                state = token.value,
                onValueChanged = { value -> token.value = value },
                modifier = Modifier.fillMaxWidth(),
                placeholder = i18n.tr(localization.Strings.sectionInternalTokenLabel),
                label = "",
            )
        }
        Field {
            // The handler reads token.value at click time, so it passes whatever was typed at that
            // moment, with no check on the text.
            val onClick =
                {
                    -> accountManager.addToken(
                    token.value
                )
                }
            OutlinedButton(onClick = onClick) {
                i18n.text(localization.Strings.sectionInternalTokenAddButton)
            }
        }
    }
}

/**
 * 获取系统支持的渲染接口。
 *
 * @return [List] [GraphicsApi] 渲染接口。
 */
fun getAvailableGraphicsApi(): List<GraphicsApi> = buildList {
    // Default is always first and Software always last. Windows adds Direct3D, macOS adds Metal,
    // and every non-Mac system adds OpenGL, so on Windows the list is Default, Direct3D, OpenGL,
    // Software.
    add(GraphicsApi.Default)
    if (OS.isWindows) {
        add(GraphicsApi.Direct3D)
    }
    if (OS.isMac) {
        add(GraphicsApi.Metal)
    } else {
        add(GraphicsApi.OpenGL)
    }
    add(GraphicsApi.Software)
}
