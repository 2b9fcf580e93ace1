package com.jetbrains.toolbox.clitools

/**
 * What the installer scripts have reported in their output.
 */
data class InstallerReport(
    /** The user profile file the script has modified. */
    val profileFile: String?,
    /** Whether the script has modified user-level PATH environment variable. */
    val userPathChanged: Boolean,
    /** The error message emitted by the script. */
    val lastError: String?
) {
    companion object {
        // Lines that the installer scripts emit
        // whenever they modify one of the PATH environment variables.

        private val UNIX_PROFILE_LINE = """^Added .+ to PATH in (.+?)\.?$""".toRegex()
        private val WINDOWS_PATH_LINE = """^Added .+ to User PATH\.?$""".toRegex()

        /**
         * Parse the output of the installer.
         */
        fun parse(lines: List<String>): InstallerReport {
            var profileFile: String? = null
            var userPathChanged = false
            var lastError: String? = null

            // Trimming lets the anchored patterns match lines that have indentation or a trailing
            // carriage return.
            for (line in lines.map { it.trim() }) {
                val profileLine = UNIX_PROFILE_LINE.matchEntire(line)
                if (profileLine != null) {
                    // The lazy group leaves out one final period, so "Added foo to PATH in
                    // ~/.zshrc." gives "~/.zshrc". A later match replaces an earlier one.
                    profileFile = profileLine.groupValues[1]
                }

                if (WINDOWS_PATH_LINE.matches(line)) {
                    userPathChanged = true
                }

                // Only the last ERROR line is kept.
                if (line.startsWith("ERROR: ")) {
                    lastError = line.removePrefix("ERROR: ").trim().takeIf { it.isNotEmpty() }
                }
            }

            return InstallerReport(profileFile, userPathChanged, lastError)
        }
    }
}
