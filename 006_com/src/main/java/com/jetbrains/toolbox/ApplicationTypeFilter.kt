package com.jetbrains.toolbox

class ApplicationTypeFilter : Installer() {

    // Accepts every application type that the matcher does not match.
    override fun acceptsType(applicationType: String): Boolean = !Clock.typeMatcher.matches(applicationType)
}
