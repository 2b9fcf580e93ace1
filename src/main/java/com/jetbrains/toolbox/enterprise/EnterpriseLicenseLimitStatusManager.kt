package com.jetbrains.toolbox.enterprise

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.tinylog.kotlin.Logger

/**
 * Whether the organization's license limits keep this user from working with its tools, as its
 * server last said.
 */
interface EnterpriseLicenseLimitStatusProvider {
  val userIsDisabledByLimits: StateFlow<Boolean>
}

/**
 * Keeps the license limit status the server reports with the tool settings; it is false until the
 * server says otherwise and again after the machine leaves the organization.
 */
class EnterpriseLicenseLimitStatusManager : EnterpriseLicenseLimitStatusProvider {
  private val _userIsDisabledByLimits = MutableStateFlow(false)
  override val userIsDisabledByLimits: StateFlow<Boolean> = _userIsDisabledByLimits.asStateFlow()

  fun updateLicenseLimitStatus(userIsDisabledByLimits: Boolean) {
    if (_userIsDisabledByLimits.value != userIsDisabledByLimits) {
      Logger.info("License limit status changed: the user is ${if (userIsDisabledByLimits) "" else "not "}disabled by the organization's limits")
    }
    _userIsDisabledByLimits.value = userIsDisabledByLimits
  }
}
