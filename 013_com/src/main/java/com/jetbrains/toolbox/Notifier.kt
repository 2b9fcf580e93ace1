/*
 * Turns calls into events on one MessageSender, which the init block builds from two paths under a
 * cache directory plus the given environment and settings. Each send method passes a label and a
 * description to sender.sendEvent; most also pass a small object built by Utils.objectOf. The
 * labels and field keys are indexes into a companion string pool that is built once, before any
 * instance exists. After the sender is set, the init block subscribes a StateChangeReporter to the
 * settings' state updates.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga
import java.io.File

/**
 * cacheDir defaults to a child of AppPaths.getLogDirPath() named by pool entry 44, and the init
 * block creates it before anything resolves paths inside it.
 */
class Notifier(name: String, settings: SettingsStore2, environment: Environment, cacheDir: File = File(AppPaths.getLogDirPath(), strings[44])) {
    /**
     * Assigned only in init; every method below goes through it, so nothing here can run before
     * construction finishes.
     */
    private val sender: MessageSender

    /**
     * Returns the sender's cache path, not the name given to the constructor.
     */
    fun getName(): String {
        return sender.getCachePath()
    }

    /**
     * Only option and value reach the payload; cmdName becomes the event description.
     */
    fun sendOptionsCommand(cmdName: String, option: String, value: String, flag: Boolean, count: Int) {
        sender.sendEvent(
            strings[6],
            cmdName,
            Utils.objectOf(
                strings[16] to option,
                strings[47] to value
            )
        )
    }

    fun postSingleParam(type: String, value: String) {
        sender.sendEvent(
            strings[28],
            type,
            Utils.objectOf(strings[5] to value)
        )
    }

    /**
     * The label, the description and the first field's value are all fixed pool entries, so only
     * phantom varies between calls.
     */
    fun sendTarget(phantom: String) {
        sender.sendEvent(
            strings[7],
            strings[14],
            Utils.objectOf(
                strings[16] to strings[42],
                strings[47] to phantom
            )
        )
    }

    fun sendPairPayload(event: String, fst: String, snd: String) {
        sender.sendEvent(
            strings[53],
            event,
            Utils.objectOf(
                strings[30] to fst,
                strings[22] to snd
            )
        )
    }

    fun sendPairCommand(cmdName: String, fst: String, snd: String) {
        sender.sendEvent(
            strings[15],
            cmdName,
            Utils.objectOf(
                strings[16] to fst,
                strings[47] to snd
            )
        )
    }

    fun sendValue(name: String, value: String) {
        sender.sendEvent(
            strings[19],
            name,
            Utils.objectOf(strings[0] to value)
        )
    }

    fun sendKeyValue(key: String, value: String) {
        sender.sendEvent(
            strings[4],
            key,
            Utils.objectOf(strings[0] to value)
        )
    }

    fun sendTriplePayload(val1: String, val2: String, val3: String) {
        sender.sendEvent(
            strings[33],
            val1,
            Utils.objectOf(
                strings[16] to val2,
                strings[47] to val3
            )
        )
    }

    /**
     * Sends an empty object from Utils.buildObject() rather than omitting the payload, unlike
     * sendWithFlag.
     */
    fun sendQuery(type: String) {
        sender.sendEvent(
            strings[38],
            type,
            Utils.buildObject()
        )
    }

    fun sendNamedTarget(target: String) {
        sender.sendEvent(
            strings[46],
            strings[18],
            Utils.objectOf(
                strings[16] to strings[25],
                strings[47] to target
            )
        )
    }

    fun sendTripleCommand(cmdName: String, option: String, value: String) {
        sender.sendEvent(
            strings[31],
            cmdName,
            Utils.objectOf(
                strings[16] to option,
                strings[47] to value
            )
        )
    }

    fun sendPayload(name: String, value: String) {
        sender.sendEvent(
            strings[36],
            name,
            Utils.objectOf(strings[0] to value)
        )
    }

    /**
     * No payload at all; the boolean only picks which of two event labels is sent.
     */
    fun sendWithFlag(type: String, value: Boolean) {
        sender.sendEvent(
            if (value) strings[49] else strings[45],
            type
        )
    }

    /**
     * variant picks the event label, and flag independently picks which of two pool strings fills
     * the first field, giving four combinations.
     */
    fun sendWithTwoFlags(name: String, value: String, flag: Boolean, variant: Boolean) {
        sender.sendEvent(
            if (variant) strings[50] else strings[26],
            name,
            Utils.objectOf(
                strings[9] to (if (flag) strings[39] else strings[32]),
                strings[37] to value
            )
        )
    }

    /**
     * Written through putBoolean under a fixed key, not sent as an event.
     */
    fun setEnabled(isOn: Boolean) {
        sender.putBoolean(strings[52], isOn)
    }

    /**
     * Forwards caller-built details unchanged, for events that the fixed-shape methods above do
     * not cover.
     */
    fun sendWithPayload(eventName: String, description: String, details: Zga) {
        sender.sendEvent(eventName, description, details)
    }

    fun sendPair(src: SettingsStore, dst: SettingsStore) {
        sender.reportChanges(src, dst)
    }

    /**
     * flush always runs first; installListener is called afterwards only when flag is true.
     */
    fun close(flag: Boolean) {
        sender.flush()
        if (flag) sender.installListener()
    }

    companion object {
        /**
         * Built once when the companion initializes; every index used in this class must stay
         * below 54 or the lookup throws.
         */
        private val strings: Array<String> = decryptPool(54)

        // The pool is stored as two masked blocks of length-prefixed segments, each block with its own key.
        private fun decryptPool(constantCount: Int): Array<String> {
            // Segments after the first in a block are each preceded by one character whose code
            // gives their length, while a block's first length is fixed at 5 or 50. When a block
            // runs out, reading switches to the second block with its own key, and it stops after
            // that.
            val pool = arrayOfNulls<String>(constantCount)
            var currentIndex = 0
            var encryptedData = ""
            var key = 126
            var segmentLength = 5
            var position = 0
            var secondBlock = false
            while (true) {
                pool[currentIndex++] = decode(key, Cipher126(encryptedData.substring(position, position + segmentLength)))
                position += segmentLength
                if (position < encryptedData.length) {
                    segmentLength = encryptedData[position].toInt()
                    position++
                } else if (!secondBlock) {
                    secondBlock = true
                    encryptedData = ""
                    key = 96
                    segmentLength = 50
                    position = 0
                } else {
                    break
                }
            }
            @Suppress("UNCHECKED_CAST")
            return pool as Array<String>
        }

        /**
         * Only a one-character segment gets an extra xor with 73 before decode; longer segments
         * pass through unchanged.
         */
        private fun Cipher126(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 73).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The per-position key repeats every 7 characters: index 8 gives 8 % 7 = 1, so
                // that character is xored with key xor 81.
                val k = when (i % 7) {
                    0 -> 121
                    1 -> 81
                    2 -> 58
                    3 -> 1
                    4 -> 61
                    5 -> 7
                    else -> 73
                }
                chars[i] = (chars[i].toInt() xor (key xor k)).toChar()
            }
            // intern() returns the canonical instance, so equal pool entries share one String
            // object.
            return String(chars).intern()
        }
    }

    init {
        // The return value of mkdirs is ignored, so a directory that already exists is fine; it
        // must exist before the canonical paths are resolved.
        cacheDir.mkdirs()
        sender = MessageSender(
            name,
            FileUtils.child(cacheDir, strings[29]).canonicalPath,
            FileUtils.child(cacheDir, strings[17]).canonicalPath,
            environment,
            settings
        )
        // Subscribed last, after sender is assigned, so any reporter call that goes back through
        // this instance finds the sender already set.
        settings.getStateUpdates().subscribe(StateChangeReporter(this, settings))
    }
}
