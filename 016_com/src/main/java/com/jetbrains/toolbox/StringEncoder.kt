/*
 * Passes each string to RegistryReader.encode, with RegistryReader itself as the first argument.
 */
package com.jetbrains.toolbox

private object StringEncoder : (String) -> String {
  override fun invoke(src: String): String = RegistryReader.encode(RegistryReader, src)
}
