/*
 * Holds application settings as thirteen serializable fields, each with a default, and moves them
 * to and from kotlinx.serialization. Callers build an instance from any mix of arguments or none.
 * Deserialization instead uses the bitmask constructor, which fills every field absent from the
 * input with the same default. writeSelf writes the base class part first, then each field in
 * declaration order, and skips a field equal to its default unless the encoder asks for defaults.
 * equals and hashCode cover the same thirteen fields, and toString takes its labels from a string
 * table the companion builds once when it is initialized.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.DownloadConfig
import com.jetbrains.toolbox.serialization.DownloadSettings
import com.jetbrains.toolbox.serialization.DownloadSettingsSerializer
import com.jetbrains.toolbox.serialization.EntrySerializer2
import com.jetbrains.toolbox.serialization.FlagHolder
import com.jetbrains.toolbox.serialization.FlagHolderSerializer
import com.jetbrains.toolbox.serialization.ItemGroup
import com.jetbrains.toolbox.serialization.ItemGroupSerializer
import com.jetbrains.toolbox.serialization.ProxyConfig
import com.jetbrains.toolbox.serialization.ProxyConfigSerializer
import com.jetbrains.toolbox.serialization.StatusSerializer
import com.jetbrains.toolbox.serialization.ToggleSettings
import com.jetbrains.toolbox.serialization.UiSettings
import com.jetbrains.toolbox.serialization.UiSettingsSerializer
import com.jetbrains.toolbox.serialization.UpdatePreferences
import com.jetbrains.toolbox.serialization.UpdatePreferencesSerializer
import com.jetbrains.toolbox.serialization.UpdateSettings
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.StringSerializer

@Serializable
class AppSettings : EncodableBase {
    /**
     * Field order sets the element indices 0 to 12 used by writeSelf and the bitmask constructor,
     * so reordering fields means updating both.
     */
    private var general: DownloadSettings
    private var autoUpdate: Boolean
    private var label: String?
    @SerialName("channel_rollback_max_history")
    private var historyLimit: Int
    private var proxy: ProxyConfig
    @SerialName("shell_scripts")
    private var updates: ToggleSettings
    private var telemetry: FlagHolder
    private var cache: DownloadConfig
    private var shell: UiSettings
    private var notifications: UpdatePreferences
    private var license: UpdateSettings
    @SerialName("jetbrains_account")
    private var account: ItemGroup
    private val extra: ItemState

    /**
     * Every parameter has a default, so callers may pass any subset by name. The defaults here
     * must match those in the no-argument constructor, the bitmask constructor and the skip tests
     * in writeSelf; change all four together.
     */
    constructor(
        general: DownloadSettings = DownloadSettings(),
        autoUpdate: Boolean = true,
        label: String? = null,
        historyLimit: Int = 2,
        proxy: ProxyConfig = ProxyConfig(),
        updates: ToggleSettings = ToggleSettings(),
        telemetry: FlagHolder = FlagHolder(),
        cache: DownloadConfig = DownloadConfig(),
        shell: UiSettings = UiSettings(),
        notifications: UpdatePreferences = UpdatePreferences(),
        license: UpdateSettings = UpdateSettings(),
        account: ItemGroup = ItemGroup(),
        extra: ItemState = ItemState()
    ) : super() {
        this.general = general
        this.autoUpdate = autoUpdate
        this.label = label
        this.historyLimit = historyLimit
        this.proxy = proxy
        this.updates = updates
        this.telemetry = telemetry
        this.cache = cache
        this.shell = shell
        this.notifications = notifications
        this.license = license
        this.account = account
        this.extra = extra
    }

    /**
     * Delegates to the main constructor with the same defaults spelled out in parameter order.
     */
    constructor() : this(
        DownloadSettings(),
        true,
        null,
        2,
        ProxyConfig(),
        ToggleSettings(),
        FlagHolder(),
        DownloadConfig(),
        UiSettings(),
        UpdatePreferences(),
        UpdateSettings(),
        ItemGroup(),
        ItemState()
    )

    @Deprecated(
        level = DeprecationLevel.HIDDEN,
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(
            expression = "",
            imports = []
        )
    )
    /**
     * Bit n of seen1 is set when element n was read from the input. For example, seen1 = 0x9 sets
     * bits 0 and 3, so general and historyLimit come from the arguments and every other field gets
     * its default. A set bit paired with a null argument for a non-null field throws through !!.
     * seen1 is also passed on to the base class.
     */
    constructor(
        seen1: Int,
        general: DownloadSettings?,
        autoUpdate: Boolean,
        label: String?,
        historyLimit: Int,
        proxy: ProxyConfig?,
        updates: ToggleSettings?,
        telemetry: FlagHolder?,
        cache: DownloadConfig?,
        shell: UiSettings?,
        notifications: UpdatePreferences?,
        license: UpdateSettings?,
        account: ItemGroup?,
        extra: ItemState?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : super(seen1, null) {
        this.general = if (seen1 and 0x1 != 0) general!! else DownloadSettings()
        this.autoUpdate = if (seen1 and 0x2 != 0) autoUpdate else true
        this.label = if (seen1 and 0x4 != 0) label else null
        // The default of 2 here matches the skip test in writeSelf, so a limit of 2 is left out on
        // write and read back as 2.
        this.historyLimit = if (seen1 and 0x8 != 0) historyLimit else 2
        this.proxy = if (seen1 and 0x10 != 0) proxy!! else ProxyConfig()
        this.updates = if (seen1 and 0x20 != 0) updates!! else ToggleSettings()
        this.telemetry = if (seen1 and 0x40 != 0) telemetry!! else FlagHolder()
        this.cache = if (seen1 and 0x80 != 0) cache!! else DownloadConfig()
        this.shell = if (seen1 and 0x100 != 0) shell!! else UiSettings()
        this.notifications = if (seen1 and 0x200 != 0) notifications!! else UpdatePreferences()
        this.license = if (seen1 and 0x400 != 0) license!! else UpdateSettings()
        this.account = if (seen1 and 0x800 != 0) account!! else ItemGroup()
        this.extra = if (seen1 and 0x1000 != 0) extra!! else ItemState()
    }

    /**
     * Labels come from the companion's string table, picked by index and out of order, so changing
     * the table's size or order changes this output.
     */
    override fun toString() =
        "${strings[0]}$general${strings[8]}$autoUpdate${strings[24]}$label${strings[22]}$historyLimit${strings[6]}$proxy${strings[25]}$updates${strings[1]}$telemetry${strings[15]}$cache${strings[17]}$shell${strings[13]}$notifications${strings[9]}$license${strings[21]}$account${strings[2]}$extra"

    /**
     * Folds all thirteen fields in declaration order with the multiply-by-31 step. For example, if
     * general hashes to h and autoUpdate is true, the running value becomes 31*h + 1 before the
     * next field. A null label adds 0.
     */
    override fun hashCode(): Int {
        var result = general.hashCode()
        result = 31 * result + (if (autoUpdate) 1 else 0)
        result = 31 * result + (label?.hashCode() ?: 0)
        result = 31 * result + historyLimit.hashCode()
        result = 31 * result + proxy.hashCode()
        result = 31 * result + updates.hashCode()
        result = 31 * result + telemetry.hashCode()
        result = 31 * result + cache.hashCode()
        result = 31 * result + shell.hashCode()
        result = 31 * result + notifications.hashCode()
        result = 31 * result + license.hashCode()
        result = 31 * result + account.hashCode()
        result = 31 * result + extra.hashCode()
        return result
    }

    /**
     * Compares the same thirteen fields that hashCode uses and returns at the first difference, so
     * equal instances hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppSettings) return false

        if (general != other.general) return false
        if (autoUpdate != other.autoUpdate) return false
        if (label != other.label) return false
        if (historyLimit != other.historyLimit) return false
        if (proxy != other.proxy) return false
        if (updates != other.updates) return false
        if (telemetry != other.telemetry) return false
        if (cache != other.cache) return false
        if (shell != other.shell) return false
        if (notifications != other.notifications) return false
        if (license != other.license) return false
        if (account != other.account) return false
        if (extra != other.extra) return false

        return true
    }

    companion object {
        private val strings: Array<String>

        // Decodes the class's string table.
        init {
            // Fills a 26-slot table. Each pass takes a run of chunk characters from data, turns it
            // into text with prepare and then decode under the current key, and reads the next
            // run's length from the character after the run. When data runs out, the loop switches
            // once to a second block with its own first run length and key, then stops after that
            // block.
            val decoded = Array(26) { "" }
            var count = 0
            var data = ""
            var length = "".length
            var chunk = 0x16
            var index = -1
            var key = 21
            var lastPart = false
            while (true) {
                index++
                val part = data.substring(index, index + chunk)
                decoded[count++] = decode(key, prepare(part))
                index += chunk
                if (index < length) {
                    chunk = data[index].code
                } else if (!lastPart) {
                    data = ""
                    length = "".length
                    chunk = 0x13
                    index = -1
                    key = 20
                    lastPart = true
                } else {
                    break
                }
            }
            strings = decoded
        }

        /**
         * Each element is skipped when it equals a freshly built default, unless
         * shouldEncodeElementDefault returns true for that index. The default tests must match the
         * constructors' defaults, or an omitted field would read back as a different value.
         */
        @JvmStatic
        fun writeSelf(self: AppSettings, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            EncodableBase.writeSelf(self, output, serialDesc)
            if (self.general != DownloadSettings() || output.shouldEncodeElementDefault(serialDesc, 0))
                output.encodeSerializableElement(serialDesc, 0, `DownloadSettingsSerializer`, self.general)
            if (!self.autoUpdate || output.shouldEncodeElementDefault(serialDesc, 1))
                output.encodeBooleanElement(serialDesc, 1, self.autoUpdate)
            // label goes through a nullable serializer, so a null label is still written, as null,
            // when the encoder keeps defaults.
            if (self.label != null || output.shouldEncodeElementDefault(serialDesc, 2))
                output.encodeNullableSerializableElement(serialDesc, 2, StringSerializer, self.label)
            if (self.historyLimit != 2 || output.shouldEncodeElementDefault(serialDesc, 3))
                output.encodeIntElement(serialDesc, 3, self.historyLimit)
            if (self.proxy != ProxyConfig() || output.shouldEncodeElementDefault(serialDesc, 4))
                output.encodeSerializableElement(serialDesc, 4, `ProxyConfigSerializer`, self.proxy)
            if (self.updates != ToggleSettings() || output.shouldEncodeElementDefault(serialDesc, 5))
                output.encodeSerializableElement(serialDesc, 5, `FlaggedValueSerializer`, self.updates)
            if (self.telemetry != FlagHolder() || output.shouldEncodeElementDefault(serialDesc, 6))
                output.encodeSerializableElement(serialDesc, 6, `FlagHolderSerializer`, self.telemetry)
            if (self.cache != DownloadConfig() || output.shouldEncodeElementDefault(serialDesc, 7))
                output.encodeSerializableElement(serialDesc, 7, `EntrySerializer2`, self.cache)
            if (self.shell != UiSettings() || output.shouldEncodeElementDefault(serialDesc, 8))
                output.encodeSerializableElement(serialDesc, 8, `UiSettingsSerializer`, self.shell)
            if (self.notifications != UpdatePreferences() || output.shouldEncodeElementDefault(serialDesc, 9))
                output.encodeSerializableElement(serialDesc, 9, `UpdatePreferencesSerializer`, self.notifications)
            if (self.license != UpdateSettings() || output.shouldEncodeElementDefault(serialDesc, 10))
                output.encodeSerializableElement(serialDesc, 10, `StatusSerializer`, self.license)
            if (self.account != ItemGroup() || output.shouldEncodeElementDefault(serialDesc, 11))
                output.encodeSerializableElement(serialDesc, 11, `ItemGroupSerializer`, self.account)
            if (self.extra != ItemState() || output.shouldEncodeElementDefault(serialDesc, 12))
                output.encodeSerializableElement(serialDesc, 12, `ItemStateSerializer`, self.extra)
        }

        /**
         * Returns the characters as a mutable array. Only a one-character string is changed here,
         * by XOR with 0x7A, before decode applies its own mask.
         */
        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7A).toChar()
            }
            return chars
        }

        /**
         * XORs each character in place with c XOR a constant chosen by its position modulo 7, so
         * the mask repeats every seven characters; character 8, for instance, uses the position-1
         * constant. The result is interned, so repeated texts share one String.
         */
        private fun decode(c: Int, os: CharArray): String {
            for (i in os.indices) {
                val j = os[i].code
                val h = c xor when (i % 7) {
                    0 -> 0x1F
                    1 -> 0x42
                    2 -> 0x61
                    3 -> 0x73
                    4 -> 0x08
                    5 -> 0x78
                    else -> 0x7A
                }
                os[i] = (h xor j).toChar()
            }
            return String(os).intern()
        }
    }
}
