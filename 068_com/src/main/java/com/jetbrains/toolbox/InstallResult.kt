package com.jetbrains.toolbox

/**
 * Holds an install outcome, an error string defaulting to empty, and a patch outcome defaulting to
 * NO_PATCHES.
 */
class InstallResult(val details: InstallOutcome, val errorString: String = "", val patchDetails: PatchOutcome = PatchOutcome.NO_PATCHES)
