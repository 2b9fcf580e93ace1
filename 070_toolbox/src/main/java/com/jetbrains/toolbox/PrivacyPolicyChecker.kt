/*
 * Hands the shared flag and policy version to acceptVersion; the version cell must hold a String.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

class PrivacyPolicyChecker(
  private val outer: LicenseAcceptor,
  private val flag: Ref.BooleanRef,
  private val policyVersion: Ref.ObjectRef<*>,
) {
  suspend fun check() {
    outer.acceptVersion(flag.element, policyVersion.element as String)
  }
}
