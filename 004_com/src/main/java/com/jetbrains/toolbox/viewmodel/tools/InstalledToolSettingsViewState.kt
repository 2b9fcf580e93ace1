package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.feed.ApplicationQuality

/**
 * Returns list of quality options that should be displayed in the UI. In case the selected quality is outside
 * the provided list of options a custom option is created and returned as the selected option.
 */
fun List<InstalledToolSettingsViewState.UpdateOption>.normalizeQualityOptions(
    selectedQuality: ApplicationQuality
): Pair<List<InstalledToolSettingsViewState.UpdateOption>, InstalledToolSettingsViewState.UpdateOption> {
    // Options match the selected quality by order only. If none matches, a custom option is
    // appended and the list is re-sorted by order: options 1 and 3 with selected 2 give 1, 2, 3.
    return find { it.order == selectedQuality.order }?.let {
        this to it
    } ?: InstalledToolSettingsViewState.UpdateOption(
        selectedQuality.order,
        selectedQuality.name,
        selectedQuality.description,
        false,
        selectedQuality.avoidBetterQualities,
        true
    ).let { customOption ->
        (this + customOption).sortedBy { it.order } to customOption
    }
}
