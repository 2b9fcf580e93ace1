package com.jetbrains.toolbox.datamodel

/**
 * One update the user skipped, as ApplicationManagerModelLocalEntryModel.skippedUpdates lists them; an update is
 * skipped by its version string, as UpdateFilter.skipped keeps it. No caller reads more than the list.
 */
data class SkippedUpdateInfo(val version: String)
