/*
 * Installs an item as a zero-argument callback: invoke runs runAction, which gets a launcher for
 * the item from the manager's item store and installs from defaults. Success and failure each pass
 * a text built from the companion's messages array and the item, and failures also reach the user
 * through the manager's notifier.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import org.tinylog.a.W7

internal class ActionRunner2(private val manager: UpdateManager, private val project: AppItem) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() = runAction();

    fun runAction() {
        // The launcher is obtained outside the try, so a lookup failure propagates to the caller
        // and produces no error notification.
        val stateLauncher = manager.itemStore.launcherFor(project);
        try {
            stateLauncher.installFromDefaults();
            W7.i.b(messages[3] + project);
        } catch (t: Throwable) {
            W7.i.c(t, messages[4] + project + messages[1] + t.message);
            manager.notifier.showError(messages[0] + project.source.state + messages[2] + t.message);
        };
    }

      companion object {
        // decodes the length-prefixed chunks of two packed blocks, each block with its own key
        private val messages: kotlin.Array<String?> = run {
        val builder = arrayOfNulls<String>(5);
        var part = 0;
        var packed = "";
        var packedLength = packed.length;
        var chunkLength = 13;
        var offset = -1;
        var key = 43;
        var lastBlock = false;
        while (true) {
            // Offset starts at -1 so the first chunk begins at 0, and later this step skips the
            // length char: a 13-char chunk covers 0 to 12, the char at 13 gives the next length n,
            // and the next chunk spans 14 to 14+n.
            offset++;
            val bunch = packed.substring(offset, offset + chunkLength);
            builder[part++] = decryptString(key, toKeyChars(bunch));
            offset += chunkLength;
            if (offset < packedLength) {
                chunkLength = packed[offset].code;
                continue;
            }
            if (lastBlock) break;
            packed = "";
            packedLength = packed.length;
            chunkLength = 21;
            offset = -1;
            key = 15;
            lastBlock = true;
        };
        builder };

    private fun toKeyChars(messages: String) = messages.toCharArray().also { if (it.size < 2) it[0] = ((it[0].code) xor 0x22).toChar() }
    // XOR-decodes the chars in place with the given key and a 7-step key cycle
    private fun decryptString(keyString: Int, messages: CharArray): String {
        var key = keyString;
        var input = messages
        var counter = 0;
        while (counter < input.size) {
            input[counter] = (input[counter].code xor (key xor (when(counter % 7) {
            0 -> 0x38;
        1 -> 0x27;
        2 -> 0x1E;
        3 -> 0x65;
        4 -> 0x40;
        5 -> 0x3A;
        else -> 0x22;
        }))).toChar();
            counter ++;
        };
        return String(input).intern();
    };
    };
}
