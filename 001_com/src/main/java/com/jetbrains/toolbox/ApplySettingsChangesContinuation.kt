/*
 * Reacts to a change from old to new settings, given as a pair, in several steps. It first sends a
 * signal through apiSignalInternal with the current state, then re-applies the hotkey, autostart
 * and notifications, each only when that preference differs between the two settings. Before each
 * awaited call it saves the pair and both settings in fields and sets label, so a resume with that
 * label skips the steps already done. create binds a fresh instance to the pair, and invoke starts
 * it.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.ShellLaunchersKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.DebugMetadata
import kotlin.coroutines.jvm.internal.SuspendLambda

@DebugMetadata(
    f = "SelfApi.kt",
    l = [113, 116, 120, 124],
    i = [0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3],
    s = ["L$0", "L$1", "L$2", "L$0", "L$1", "L$2", "L$0", "L$1", "L$2", "L$0", "L$1", "L$2"],
    n = [
        "\$dstr\$oldSettings\$newSettings", "oldSettings", "newSettings",
        "\$dstr\$oldSettings\$newSettings", "oldSettings", "newSettings",
        "\$dstr\$oldSettings\$newSettings", "oldSettings", "newSettings",
        "\$dstr\$oldSettings\$newSettings", "oldSettings", "newSettings"
    ],
    m = "invokeSuspend",
    c = "com.jetbrains.toolbox.t0"
)
internal class ApplySettingsChangesContinuation(
    val that: SelfApi,
    completion: Continuation<Any?>
) : SuspendLambda(2, completion),
    Function2<Pair<out ShellLaunchersKey, out ShellLaunchersKey>, Continuation<in Unit>, Any?> {

    /**
     * The argument set by create; it is read only on the first run, in state 0.
     */
    private var settingsPair: Pair<out ShellLaunchersKey, out ShellLaunchersKey>? = null
    /**
     * These three fields carry the locals across a suspension and are restored in the 1..4 branch.
     */
    var savedSettingsPair: Any? = null
    var oldSettings: Any? = null
    var newSettings: Any? = null
    /**
     * 0 means a fresh run; 1 to 4 name the awaited step that suspended.
     */
    var label: Int = 0

    public override fun invokeSuspend(
        result: Result<Any?>
    ): Any? {
        val suspended = COROUTINE_SUSPENDED
        // The state resumed from decides which of the settings checks below still have to run.
        val resumeLabel = label
        val pair: Any?
        val oldSettings: ShellLaunchersKey
        val newSettings: ShellLaunchersKey
        when (resumeLabel) {
            0 -> {
                // Rethrows a failure handed to the first run before any step starts.
                result.getOrThrow()
                val settings = settingsPair!!
                pair = settings
                oldSettings = settings.first
                newSettings = settings.second
                val selfApi = that
                val signalName = STRINGS[2]
                // A null value passes this cast, but a non-null value that is not a Guard throws
                // ClassCastException before any signal is sent.
                val args = SelfApi.stateHolder(that).current() as Guard?
                savedSettingsPair = pair
                this.oldSettings = oldSettings
                this.newSettings = newSettings
                label = 1
                // When the call suspends, the marker is returned so the caller suspends too;
                // otherwise execution falls straight through to the hotkey check in the same call.
                if (selfApi.apiSignalInternal(signalName, args, this) === suspended) {
                    return suspended
                }
            }
            // On resume, the locals are restored from the fields, and getOrThrow rethrows a
            // failure of the awaited step, so no later step runs.
            1, 2, 3, 4 -> {
                newSettings = this.newSettings as ShellLaunchersKey
                oldSettings = this.oldSettings as ShellLaunchersKey
                pair = savedSettingsPair
                result.getOrThrow()
            }
            else -> throw IllegalStateException(STRINGS[1])
        }
        // Example: a resume with label 3, where the autostart step suspended, skips this block and
        // the autostart block and runs only the notifications check and the appearance comparison.
        // A resume with label 1 runs all three checks.
        if (resumeLabel <= 1) {
            if (oldSettings.preferences().hotkey() != newSettings.preferences().hotkey()) {
                val selfApi = that
                savedSettingsPair = pair
                this.oldSettings = oldSettings
                this.newSettings = newSettings
                // label is set before the call, so a resume lands after the hotkey step rather
                // than repeating it.
                label = 2
                if (SelfApi.`access$100`(selfApi, newSettings, false, this, 2, null) === suspended) {
                    return suspended
                }
            }
        }
        if (resumeLabel <= 2) {
            if (oldSettings.preferences().autostart() != newSettings.preferences().autostart()) {
                val selfApi = that
                savedSettingsPair = pair
                this.oldSettings = oldSettings
                this.newSettings = newSettings
                // Autostart is reapplied only when the flag changed; otherwise the run goes
                // straight on to notifications.
                label = 3
                if (selfApi.applyAutostart(newSettings, this) === suspended) {
                    return suspended
                }
            }
        }
        if (resumeLabel <= 3) {
            if (oldSettings.preferences().notifications() != newSettings.preferences().notifications()) {
                val selfApi = that
                savedSettingsPair = pair
                this.oldSettings = oldSettings
                this.newSettings = newSettings
                // This is the last awaited step; after it resumes, only the appearance comparison
                // and the return remain.
                label = 4
                if (selfApi.applyNotifications(newSettings, this) === suspended) {
                    return suspended
                }
            }
        }
        // A change of this value needs no action here.
        if (oldSettings.preferences().appearance() != newSettings.preferences().appearance()) {
        }
        return Unit
    }

    /**
     * Each invocation gets its own instance, so concurrent runs do not share label or the saved
     * fields.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val continuation = ApplySettingsChangesContinuation(that, completion as Continuation<Any?>)
        @Suppress("UNCHECKED_CAST")
        continuation.settingsPair = value as Pair<out ShellLaunchersKey, out ShellLaunchersKey>?
        return continuation
    }

    override fun invoke(
        p1: Pair<out ShellLaunchersKey, out ShellLaunchersKey>,
        p2: Continuation<in Unit>
    ): Any? {
        // It starts with a successful Unit result, so the getOrThrow in state 0 passes.
        return (create(p1, p2) as ApplySettingsChangesContinuation).invokeSuspend(Result.success(Unit))
    }

    private companion object {
        /**
         * Three entries: index 2 is the signal name, and index 1 is the message for an unknown
         * label.
         */
        private val STRINGS: Array<String?>

        /**
         * Each pass decodes one chunk with key 25. The character just after a chunk gives the next
         * chunk's length, and the loop stops once the position reaches the end of the data.
         * Example: the first chunk spans positions 0 to 9, data[10] gives the next length, and
         * that chunk starts at 11.
         */
        init {
            val decoded = arrayOfNulls<String>(3)
            var index = 0
            val data = ""
            val length = ""
                .length
            var chunk = 10
            var position = -1
            while (true) {
                position++
                decoded[index++] = decode(25, toChars(data.substring(position, position + chunk)))
                position += chunk
                if (position >= length) {
                    break
                }
                chunk = data[position].code
            }
            STRINGS = decoded
        }

        /**
         * A single-character chunk gets an extra XOR here, so its only character passes through
         * two XOR layers.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with key xor a mask chosen by index % 7; for example, index 8
         * uses the mask listed for 1. The result is interned, so equal strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 77
                    1 -> 114
                    2 -> 37
                    3 -> 82
                    4 -> 55
                    5 -> 28
                    else -> 25
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
