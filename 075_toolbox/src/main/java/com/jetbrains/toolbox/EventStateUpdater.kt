/*
 * Reacts to feed events by refreshing the manager's tracker from one snapshot of the current state
 * and then publishing the current path. Every branch of onEvent ends by publishing
 * manager.currentPath to pathSubject, so subscribers see the path after each event of any kind.
 * The flag array from AppItem.controlFlags decides whether extra entries are reported, and a user
 * request also sends a message to the notifier.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class EventStateUpdater(private val manager: UpdateManager) : Lambda<Unit>(1), Function1<FeedEvent, Unit> {
    override fun invoke(event: FeedEvent) = onEvent(event);

    fun onEvent(event: FeedEvent) {
        // a null flag array takes the full tracker refresh path
        val states = AppItem.controlFlags();
        // One snapshot taken before tracker.update serves the whole when, so all reports for a
        // single event read the same entries.
        val stateHolder = manager.stateHolder.current();
        manager.tracker.update();
        when(event) {
            FeedEvent.PROJECTS_DETECTED -> {
                manager.tracker.reportRecords(stateHolder.projectEntries);
                manager.pathSubject.publish(manager.currentPath);
            }
            FeedEvent.LOCAL_FEED_UPDATED -> {
                manager.tracker.reportEvents(stateHolder.localEntries);
                // When flags are present, only local events are reported for this event and
                // project records are skipped.
                if (states == null) {
                    manager.tracker.reportRecords(stateHolder.projectEntries);
                }
                manager.pathSubject.publish(manager.currentPath);
            }
            FeedEvent.USER_REQUEST -> {
                // Example: a count of 3 gives "3" followed by messages[2] and messages[1], while a
                // count of 0 takes the else branch.
                val count = stateHolder.countFound();
                var joined = "";
                if (count > 0) {
                    joined = "" + count + messages[2] + (if (count > 1) "" else "") + messages[1];
                } else {
                    joined = messages[4].toString();
                    val acceptedEvents = stateHolder.localEntries;
                    // The suffix messages[3] is added only when there are local entries and the OS
                    // info is enabled; otherwise nothing is appended to messages[4].
                    val prefix = if (!acceptedEvents.isEmpty() && manager.osInfo.isEnabled()) messages[3] else "";
                    joined += prefix;
                };
                val message = joined;
                manager.notifier.showMessage(message);
                if (states == null) {
                    manager.tracker.reportEvents(stateHolder.localEntries);
                    manager.tracker.reportRecords(stateHolder.projectEntries);
                };
                manager.pathSubject.publish(manager.currentPath);
            }
            else -> manager.pathSubject.publish(manager.currentPath);
        };
    }

      companion object {
        // decodes the length-prefixed chunks of two packed blocks, each block with its own key
        private val messages: kotlin.Array<String?> = run {
        val builder = arrayOfNulls<String>(5);
        var part = 0;
        var packed = "";
        var packedLength = packed.length;
        var chunkLength = 6;
        var offset = -1;
        var key = 72;
        var lastBlock = false;
        while (true) {
            offset++;
            val bunch = packed.substring(offset, offset + chunkLength);
            builder[part++] = decryptString(key, toKeyChars(bunch));
            offset += chunkLength;
            // Each chunk's length comes from the char just past the previous chunk; when the first
            // block runs out, the second restarts at offset -1 with length 30 and key 33.
            if (offset < packedLength) {
                chunkLength = packed[offset].code;
                continue;
            }
            if (lastBlock) break;
            packed = "";
            packedLength = packed.length;
            chunkLength = 30;
            offset = -1;
            key = 33;
            lastBlock = true;
        };
        builder };

    private fun toKeyChars(messages: String) = messages.toCharArray().also { if (it.size < 2) it[0] = ((it[0].code) xor 0x58).toChar() }
    // XOR-decodes the chars in place with the given key and a 7-step key cycle
    private fun decryptString(keyString: Int, messages: CharArray): String {
        var key = keyString;
        var input = messages
        var counter = 0;
        while (counter < input.size) {
            // With the first block's key 72, index 0 uses the mask 72 xor 0x4A = 0x02, and index 7
            // wraps back to slot 0.
            input[counter] = (input[counter].code xor (key xor (when(counter % 7) {
            0 -> 0x4A;
        1 -> 0x1;
        2 -> 0xF;
        3 -> 0x77;
        4 -> 0x17;
        5 -> 0x6B;
        else -> 0x58;
        }))).toChar();
            counter ++;
        };
        return String(input).intern();
    };
    };
}
