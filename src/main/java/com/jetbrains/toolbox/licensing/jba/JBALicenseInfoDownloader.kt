package com.jetbrains.toolbox.licensing.jba

/**
 * Fetches the licenses of the signed-in JetBrains Account from the license server. The license
 * server is not available to this build: nothing is fetched and no license is ever handed out,
 * so the JetBrains Account source adds none.
 */
class JBALicenseInfoDownloader
