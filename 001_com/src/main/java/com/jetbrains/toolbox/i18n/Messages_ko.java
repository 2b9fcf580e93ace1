/*
 * Supplies Korean translations of message texts as a ResourceBundle whose keys are the English
 * message strings. A static initializer fills one Object array that acts as a fixed-size hash
 * table, and lookup probes it, so there are no per-instance maps. handleGetObject and getKeys both
 * read that shared array. The plural text for the one counted message sits in the table as a
 * one-element String array, and the English plural key and pluralEval sit beside it.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Instances hold no translation data of their own; every instance reads the one static table,
 * which is complete before any instance exists because the static initializer runs first.
 */
public class Messages_ko extends ResourceBundle {

    /**
     * Exposes the protected parent field of ResourceBundle, which the standard bundle loader sets
     * when it chains bundles; the result is null if no parent was set.
     */
    public ResourceBundle getParent() {
        return parent;
    }

    /**
     * 278 entries, treated as 139 key/value pairs: the key at even index i and its translation at
     * i + 1; a null key marks an empty pair and ends a probe sequence.
     */
    private static final Object[] table;

    static {
        // Most pairs stay null; lookup needs at least one null key slot so that a probe for an
        // absent key stops.
        Object[] table_obj = new Object[278];
        // The header entry is a normal key/value pair here, so it is found by lookup and listed by
        // getKeys like any message.
        table_obj[0] = "";
        table_obj[1] = """
                Project-Id-Version: toolbox-app
                Report-Msgid-Bugs-To:\s
                PO-Revision-Date: 2021-01-26 15:55
                Last-Translator:\s
                Language-Team: Korean
                Language: ko_KR
                MIME-Version: 1.0
                Content-Type: text/plain; charset=UTF-8
                Content-Transfer-Encoding: 8bit
                Plural-Forms: nplurals=1; plural=0;
                X-Crowdin-Project: toolbox-app
                X-Crowdin-Project-ID: 386131
                X-Crowdin-Language: ko
                X-Crowdin-File: /Messages/messages.pot
                X-Crowdin-File-ID: 277060
                """;
        table_obj[8] = "Update all action is running";
        table_obj[9] = "모두 업데이트 작업이 실행 중입니다";
        table_obj[12] = "Cannot download package description: {0}";
        table_obj[13] = "패키지 설명을 다운로드할 수 없습니다. {0}";
        table_obj[18] = "Cannot connect to server. Information may be outdated.";
        table_obj[19] = "서버에 연결할 수 없습니다. 정보가 오래되었을 수 있습니다.";
        table_obj[22] = "Registering {0} in the system…";
        table_obj[23] = "시스템에 {0} 등록 중…";
        table_obj[24] = "Downloading…";
        table_obj[25] = "다운로드 중…";
        table_obj[34] = "Update not found";
        table_obj[35] = "업데이트를 찾을 수 없습니다";
        table_obj[36] = "Removing {0}…";
        table_obj[37] = "{0} 제거 중…";
        table_obj[40] = "Failed to uninstall {0}. Another action is running for the same channel and application.";
        table_obj[41] = "{0}을(를) 제거하지 못했습니다. 동일한 채널 및 애플리케이션에 대해 다른 작업이 실행 중입니다.";
        table_obj[42] = "Failed to change applications directory";
        table_obj[43] = "애플리케이션 디렉터리를 변경하지 못했습니다";
        table_obj[44] = "Cannot update information";
        table_obj[45] = "정보를 업데이트할 수 없습니다";
        table_obj[46] = "The authorization request was rejected. You are not logged in";
        table_obj[47] = "권한 부여 요청이 거부되었습니다. 로그인되어 있지 않습니다";
        table_obj[58] = "Updating all…";
        table_obj[59] = "모두 업데이트 중…";
        table_obj[64] = "Wrong feedjet file format, expected exactly one item";
        table_obj[65] = "잘못된 feedjet 파일 형식입니다. 정확히 하나의 항목이 필요합니다";
        table_obj[68] = "Removing the older versions…";
        table_obj[69] = "이전 버전 제거 중…";
        table_obj[72] = "Removing {0} {1}…";
        table_obj[73] = "{0} {1} 제거 중…";
        table_obj[80] = "Failed to downgrade from {0} to {1}. Another action is running for the same channel and application.";
        table_obj[81] = "{0}에서 {1}(으)로 다운그레이드하지 못했습니다. 동일한 채널 및 애플리케이션에 대해 다른 작업이 실행 중입니다.";
        table_obj[82] = "Failed to rename application";
        table_obj[83] = "애플리케이션의 이름을 변경하지 못했습니다";
        table_obj[84] = "Internal mode enabled";
        table_obj[85] = "내부 모드가 활성화되었습니다";
        table_obj[86] = "Update failed: Cannot open {0}";
        table_obj[87] = "업데이트하지 못했습니다. {0}을(를) 열 수 없습니다";
        table_obj[92] = "Failed to log in. Please try again later";
        table_obj[93] = "로그인하지 못했습니다. 나중에 다시 시도하세요";
        table_obj[94] = "Removing {0} from the system…";
        table_obj[95] = "시스템에서 {0} 제거 중…";
        table_obj[96] = "Cannot uninstall the old version: {0}";
        table_obj[97] = "이전 버전을 제거할 수 없습니다. {0}";
        table_obj[104] = "Failed to re-install {0}. Another action is running for the same channel and application.";
        table_obj[105] = "{0}을(를) 재설치하지 못했습니다. 동일한 채널 및 애플리케이션에 대해 다른 작업이 실행 중입니다.";
        table_obj[108] = "Cancelling…";
        table_obj[109] = "취소 중…";
        table_obj[110] = "Failed to open project \"{0}\" because {1} is not installed";
        table_obj[111] = "{1}이(가) 설치되어 있지 않아 프로젝트 \"{0}\"을(를) 열지 못했습니다";
        table_obj[114] = "Failed to remove {0}. Another action is running for the same channel and application.";
        table_obj[115] = "{0}을(를) 제거하지 못했습니다. 동일한 채널 및 애플리케이션에 대해 다른 작업이 실행 중입니다.";
        table_obj[116] = "Internal mode disabled";
        table_obj[117] = "내부 모드가 비활성화되었습니다";
        table_obj[120] = "Uninstalling {0}…";
        table_obj[121] = "{0} 제거 중…";
        table_obj[126] = "Failed to rollback {0}. Another action is running for the same channel and application.";
        table_obj[127] = "{0}을(를) 롤백하지 못했습니다. 동일한 채널 및 애플리케이션에 대해 다른 작업이 실행 중입니다.";
        table_obj[128] = "Update available";
        // A plural entry is stored as a String array and not a String; Korean has one plural form,
        // so the array holds only index 0, which handleGetObject unwraps.
        table_obj[129] = new String[]{"{0,number,integer}개 업데이트 사용 가능"};
        table_obj[130] = "Project {0} doesn't exist";
        table_obj[131] = "프로젝트 {0}이(가) 없습니다";
        table_obj[136] = "Downgrading…";
        table_obj[137] = "다운그레이드 중…";
        table_obj[142] = "Failed to rollback application {0}: {1}";
        table_obj[143] = "애플리케이션 {0}을(를) 롤백하지 못했습니다. {1}";
        table_obj[144] = "Item to re-install not found";
        table_obj[145] = "재설치할 항목을 찾을 수 없습니다";
        table_obj[146] = "No updates available.";
        table_obj[147] = "사용 가능한 업데이트가 없습니다.";
        table_obj[150] = "Unknown error";
        table_obj[151] = "알 수 없는 오류";
        table_obj[154] = "No updates available. Please update Toolbox first.";
        table_obj[155] = "사용 가능한 업데이트가 없습니다. 먼저 Toolbox를 업데이트하세요.";
        table_obj[158] = "Item to update to not found";
        table_obj[159] = "업데이트할 항목을 찾을 수 없습니다";
        table_obj[164] = "Moving installed tools to {0}";
        table_obj[165] = "설치된 도구를 {0}(으)로 이동 중";
        table_obj[166] = "Adding…";
        table_obj[167] = "추가 중…";
        table_obj[170] = "Failed to downgrade application. {0} {1}";
        table_obj[171] = "애플리케이션을 다운그레이드하지 못했습니다. {0} {1}";
        table_obj[174] = "Not enough free space on target partition: needed {0}, available {1}";
        table_obj[175] = "대상 파티션에 충분한 여유 공간이 없습니다. 필요한 공간: {0}, 가용 공간: {1}";
        table_obj[176] = "Uninstalling…";
        table_obj[177] = "제거 중…";
        table_obj[178] = "Rollback…";
        table_obj[179] = "롤백…";
        table_obj[180] = "{0} installed";
        table_obj[181] = "{0} 설치 완료";
        table_obj[182] = "{0} added";
        table_obj[183] = "{0}이(가) 추가되었습니다";
        table_obj[188] = "Cannot start {0}: {1}";
        table_obj[189] = "{0}을(를) 시작할 수 없습니다. {1}";
        table_obj[192] = "Failed to find application for URL {0}: Invalid URL";
        table_obj[193] = "URL {0}에 대한 애플리케이션을 찾지 못했습니다. 잘못된 URL";
        table_obj[194] = "Installing…";
        table_obj[195] = "설치 중…";
        table_obj[198] = "Removing…";
        table_obj[199] = "제거 중…";
        table_obj[202] = "You are logged in as {0} ({1})";
        table_obj[203] = "{0}({1})(으)로 로그인했습니다";
        table_obj[208] = "{0} {1} installing…";
        table_obj[209] = "{0} {1} 설치 중…";
        table_obj[210] = "Updating…";
        table_obj[211] = "업데이트 중…";
        table_obj[212] = "Cannot find item to install";
        table_obj[213] = "설치할 항목을 찾을 수 없습니다";
        table_obj[214] = "{0} {1} adding…";
        table_obj[215] = "{0} {1} 추가 중…";
        table_obj[218] = "Item to downgrade to not found";
        table_obj[219] = "다운그레이드할 항목을 찾을 수 없습니다";
        table_obj[224] = "Failed to uninstall {0}";
        table_obj[225] = "{0}을(를) 제거하지 못했습니다";
        table_obj[228] = "Registering…";
        table_obj[229] = "등록 중…";
        table_obj[230] = "Removing older Toolbox updates";
        table_obj[231] = "이전 Toolbox 업데이트 제거 중";
        table_obj[234] = "Cannot uninstall current version: {0}";
        table_obj[235] = "현재 버전을 제거할 수 없습니다. {0}";
        table_obj[238] = "Cannot install requested item";
        table_obj[239] = "요청된 항목을 설치할 수 없습니다";
        table_obj[256] = "Applications directory changed";
        table_obj[257] = "애플리케이션 디렉터리가 변경되었습니다";
        table_obj[258] = "{0} (+{1} more)";
        table_obj[259] = "{0}(+{1}개)";
        table_obj[262] = "Failed to find application for URL {0}: {1}";
        table_obj[263] = "URL {0}에 대한 애플리케이션을 찾지 못했습니다. {1}";
        table_obj[264] = "{0} {1} downloading…";
        table_obj[265] = "{0} {1} 다운로드 중…";
        table_obj[270] = "Failed to update {0}. Another action is running for the same channel and application.";
        table_obj[271] = "{0}을(를) 업데이트하지 못했습니다. 동일한 채널 및 애플리케이션에 대해 다른 작업이 실행 중입니다.";
        table_obj[272] = "Cannot read package description";
        table_obj[273] = "패키지 설명을 읽을 수 없습니다";
        table_obj[274] = "Update failed: Incompatible application type";
        table_obj[275] = "업데이트하지 못했습니다. 호환되지 않는 애플리케이션 유형";
        // Published only once fully built; the array is never written after this.
        table = table_obj;
    }

    /**
     * Returns the English plural form of the counted message; its singular form is the key at slot
     * 128. A new array is built on each call, so callers may modify it.
     */
    public static final String[] get_msgid_plural_table() {
        return new String[]{
                "{0,number,integer} updates available",
        };
    }


    // Open-addressing hash table with double hashing; keys at even slots, values at the following odd slot.
    public Object lookup(String msgid) {
        // Each step below must stay in step with how the static initializer placed entries;
        // changing 139, 137 or 278 alone would make existing keys unreachable.
        int index = msgid.hashCode();
        // Clears the sign bit so that both remainders below are non-negative even for negative
        // hash codes.
        index = index & 0x7FFFFFFF;
        // Home pair is hash mod 139, doubled to land on an even key index; for a masked hash of
        // 1000, 1000 % 139 = 27, so probing starts at index 54.
        int idx = (index % 139) << 1;
        Object found = table[idx];
        if (found == null)
            return null;
        if (msgid.equals(found))
            return table[idx + 1];
        // Step is (hash mod 137) + 1 pairs, always between 1 and 137 and never zero; since 139 is
        // prime, any such step visits all 139 pairs before repeating. For hash 1000 the step is
        // (41 + 1) * 2 = 84, probing 138, 222, then 306 - 278 = 28.
        int incr = ((index % 137) + 1) << 1;
        for (; ; ) {
            idx += incr;
            // A single subtraction suffices because idx < 278 and incr <= 274 before the add.
            if (idx >= 278)
                idx -= 278;
            found = table[idx];
            // An empty key slot means the key was never inserted, since insertion would have
            // filled the first empty slot on this same probe path.
            if (found == null)
                return null;
            if (msgid.equals(found))
                return table[idx + 1];
        }
    }

    /**
     * Returns null for an unknown key, which ResourceBundle.getObject treats as absent, falling
     * back to the parent bundle and throwing MissingResourceException if none has it.
     */
    @Override
    public Object handleGetObject(String msgid)
            throws MissingResourceException {
        Object value = lookup(msgid);
        // Plural entries come back as their single form, so callers of getString see a plain
        // String for every key.
        if (value instanceof String[])
            value = ((String[]) value)[0];
        return value;
    }

    /**
     * Enumerates the English keys in table order rather than insertion order, including the header
     * key.
     */
    @Override
    public Enumeration getKeys() {
        return new Enumeration() {
            // Always points at a non-null key slot, or at 278 once the table is exhausted.
            private int idx = 0;

            {
                // Moves past leading empty pairs so the first hasMoreElements call is already
                // accurate.
                while (idx < 278 && table[idx] == null)
                    idx += 2;
            }

            @Override
            public boolean hasMoreElements() {
                // Reaching 278 ends the walk; idx is only ever even, so it equals 278 exactly.
                return (idx < 278);
            }

            @Override
            public Object nextElement() {
                Object key = table[idx];
                // Advances before returning so hasMoreElements reflects whether another key
                // exists; called after the end, the table read above throws
                // ArrayIndexOutOfBoundsException.
                do idx += 2; while (idx < 278 && table[idx] == null);
                return key;
            }
        };
    }

    // Korean has a single plural form.
    public static long pluralEval(long n) {
        // The result indexes plural String arrays such as the one at slot 129, so 0 is the only
        // valid index for any n, including zero and negatives.
        return 0L;
    }
}
