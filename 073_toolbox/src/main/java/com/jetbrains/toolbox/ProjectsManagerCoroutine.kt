package com.jetbrains.toolbox

internal suspend fun ProjectStateCoordinator.onProjectItem(item: UpdateReason) {
    reloadEntries(item)
}
