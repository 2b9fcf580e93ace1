/*
 * Keeps the UI region as a StateFlow backed by Java preferences, and writes or removes the
 * IntelliJ user id and id token. The region starts as NOT_SPECIFIED. The stored value replaces it
 * asynchronously at construction and on each refreshRegion call. updateRegion sets the flow at
 * once and then persists the value in the scope.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.i18n.UIRegion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class IntellijPreferenceManager(private val coroutineScope: CoroutineScope) {

  private val _region = MutableStateFlow(UIRegion.NOT_SPECIFIED)
  val region: StateFlow<UIRegion> = _region.asStateFlow()

  init {
    // The read is launched rather than awaited, so region stays NOT_SPECIFIED until that coroutine
    // completes.
    doRefreshRegion()
  }

  fun setIntelliJUserId(accountUid: String, idToken: String) {
    JavaPreferences.writeEncodedJavaPreference(JavaPreferences.userIdKeyName, accountUid)
    JavaPreferences.writeEncodedJavaPreference(JavaPreferences.idTokenKeyName, idToken)
  }

  fun removeIntelliJUserId() {
    JavaPreferences.removeEncodedJavaPreference(JavaPreferences.userIdKeyName)
    JavaPreferences.removeEncodedJavaPreference(JavaPreferences.idTokenKeyName)
  }

  fun updateRegion(region: UIRegion) {
    _region.value = region
    // The flow changes before the write, so collectors see the new region before it is persisted.
    coroutineScope.launch {
      writeRegion(region)
    }
  }

  fun refreshRegion() {
    doRefreshRegion()
  }

  private fun doRefreshRegion() {
    coroutineScope.launch {
      _region.value = readRegion()
    }
  }

  private fun readRegion(): UIRegion {
    return UIRegion.fromCode(JavaPreferences.read("region", "code"))
  }

  private fun writeRegion(region: UIRegion) {
    // Choosing NOT_SPECIFIED clears the stored code instead of writing a code.
    if (region == UIRegion.NOT_SPECIFIED) {
      JavaPreferences.remove("region", "code")
    } else {
      JavaPreferences.write("region", "code", region.regionCode)
    }
  }

}
