package com.jetbrains.toolbox

// integratedSuccessfully is accepted but not stored
class UpdateOutcome(
        val source: UpdateSource,
        val message: String = "",
        val status: PatchStatus = PatchStatus.NO_PATCHES,
        integratedSuccessfully: Boolean = true
)
