/*
 * Saves acceptance through LicenseManager using getStrings.a and filePath.element, cast to String.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.yY

fun PrivacyPolicyAcceptor(licenseManager: LicenseManager, getStrings: yY, filePath: Ref.ObjectRef<*>) {
	licenseManager.saveAcceptanceFor(getStrings.a, filePath.element as String)
}
