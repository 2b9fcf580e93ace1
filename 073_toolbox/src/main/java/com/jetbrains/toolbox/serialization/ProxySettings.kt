/*
 * Holds proxy settings with a default for every property. It also supplies the two hooks
 * ProxySettingsSerializer relies on: a bit-mask constructor that rebuilds an instance from decoded
 * values, and write, which emits each property under element indices 0 to 4. Bit n of the mask and
 * element index n refer to the same property, so both have to change together.
 */
package com.jetbrains.toolbox.serialization

import c.b.SerialName
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.SerializationConstructorMarker

@Serializable
public data class ProxySettings(
  public val mode: ProxyMode = ProxyMode.DISABLED,
  @SerialName("config_url")
  public val configUrl: String = "",
  public val username: String = "",
  public val password: String = "",

  public val credentials: KeyValueEntry = KeyValueEntry()
) {
    // Used by ProxySettingsSerializer: each set bit of seen0 marks a decoded property, the others keep their defaults.
    public constructor(
        seen0: Int,
        mode: ProxyMode?,
        configUrl: String?,
        username: String?,
        password: String?,
        credentials: KeyValueEntry?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        if ((seen0 and 0x1) != 0 && mode != null) mode else ProxyMode.DISABLED,
        if ((seen0 and 0x2) != 0 && configUrl != null) configUrl else "",
        if ((seen0 and 0x4) != 0 && username != null) username else "",
        if ((seen0 and 0x8) != 0 && password != null) password else "",
        if ((seen0 and 0x10) != 0 && credentials != null) credentials else KeyValueEntry()
    )

    companion object {
        @JvmStatic
        public fun write(self: ProxySettings, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // A property equal to its default is left out unless the encoder asks for defaults.
            // For example, mode DISABLED with defaults off writes nothing for element 0, and
            // decoding later restores DISABLED through the cleared bit.
            if (self.mode != ProxyMode.DISABLED || output.shouldEncodeElementDefault(serialDesc, 0)) output.encodeSerializableElement(serialDesc, 0, ProxyModeSerializer, self.mode)
            if (self.configUrl != "" || output.shouldEncodeElementDefault(serialDesc, 1)) output.encodeStringElement(serialDesc, 1, self.configUrl)
            if (self.username != "" || output.shouldEncodeElementDefault(serialDesc, 2)) output.encodeStringElement(serialDesc, 2, self.username)
            if (self.password != "" || output.shouldEncodeElementDefault(serialDesc, 3)) output.encodeStringElement(serialDesc, 3, self.password)
            // The default check compares with a fresh KeyValueEntry(), so it depends on
            // KeyValueEntry's equality.
            if (self.credentials != KeyValueEntry() || output.shouldEncodeElementDefault(serialDesc, 4)) output.encodeSerializableElement(serialDesc, 4, KeyValueEntrySerializer, self.credentials)
        }
    }
}
