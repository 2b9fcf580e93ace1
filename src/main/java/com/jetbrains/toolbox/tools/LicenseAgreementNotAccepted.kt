package com.jetbrains.toolbox.tools

/**
 * Thrown when a tool would be installed although the user has not accepted its license agreement.
 */
class LicenseAgreementNotAccepted : IllegalStateException("The license agreement of the tool is not accepted")
