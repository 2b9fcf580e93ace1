/*
 * Builds the reset, zoom-in and zoom-out actions for the UI scale kept in settings. Each action
 * reads the current scale from `settingsManager.settings.value` to decide whether it is enabled.
 * Its callback then writes a new scale through `updateSettings`, copying the `ui` settings. Zoom
 * in and out ask `ZoomScales` for the neighbouring step, and a null answer means there is no
 * further step.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.platform.actions.CommonTrigger
import com.jetbrains.toolbox.platform.ui.ZoomScales
import com.jetbrains.toolbox.settings.SettingsManager

fun zoomResetAction(settingsManager: SettingsManager): Action {
    return buildAction(
        key = UIActions.zoomReset,
        title = trl("Actual Size"),
    ) {
        shortcut(CommonTrigger.ResetZoom)
        dynamic {
            // Reset is disabled while the scale already equals `ZoomScales.defaultScale`.
            setEnabled((settingsManager.settings.value.ui.scale) != ZoomScales.defaultScale)
            callback {
                settingsManager.updateSettings {
                    // The nested `copy` changes only `scale` and keeps every other setting as it
                    // was.
                    it.copy(ui = it.ui.copy(scale = ZoomScales.defaultScale))
                }
            }
        }
    }
}

fun zoomInAction(settingsManager: SettingsManager): Action {
    return buildAction(
        key = UIActions.zoomIn,
        title = trl("Zoom In"),
    ) {
        shortcut(CommonTrigger.ZoomIn)
        dynamic {
            // A null from `nextScale` means the current scale is already the largest step, so the
            // action is disabled.
            setEnabled((ZoomScales.nextScale(settingsManager.settings.value.ui.scale)) != null)
            callback {
                // The next step is computed again when the callback runs, and nothing is written
                // if it is null.
                ZoomScales.nextScale(settingsManager.settings.value.ui.scale)?.let { newScale ->
                    settingsManager.updateSettings {
                        it.copy(ui = it.ui.copy(scale = newScale))
                    }
                }
            }
        }
    }
}

fun zoomOutAction(settingsManager: SettingsManager): Action {
    return buildAction(
        key = UIActions.zoomOut,
        title = trl("Zoom Out"),
    ) {
        shortcut(CommonTrigger.ZoomOut)
        dynamic {
            // A null from `previousScale` means the current scale is already the smallest step.
            setEnabled(ZoomScales.previousScale(settingsManager.settings.value.ui.scale) != null)
            callback {
                ZoomScales.previousScale(
                    settingsManager.settings.value.ui.scale
                )?.let { scale ->
                    settingsManager.updateSettings {
                        it.copy(ui = it.ui.copy(scale = scale))
                    }
                }
            }
        }
    }
}
