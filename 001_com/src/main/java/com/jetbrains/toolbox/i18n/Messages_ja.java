/*
 * Supplies Japanese translations through the ResourceBundle API. English message keys and their
 * Japanese strings sit in one static open-addressed hash table. handleGetObject and getKeys both
 * read that table, handleGetObject through lookup and getKeys by scanning its slots. An entry with
 * plural forms holds a String array, and pluralEval gives the index of the form to use. The table
 * is filled once in the static initializer, and no code here writes to it afterwards.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ja extends ResourceBundle {
	// English plural forms of the keys that have plural translations
	public static final String[] get_msgid_plural_table() {
		// The array has one entry, which matches the only String[] value stored in the table.
		return new String[] {
			"{0,number,integer} updates available"
		};
	}

	// Open-addressing lookup with double hashing; keys at even slots, values at the following odd slots
	public Object lookup(String key) {
		// Clearing the sign bit keeps the remainders below non-negative, so a negative hashCode
		// still gives a valid index.
		int hash_val = key.hashCode() & 0x7fffffff;
		// Taking the remainder by 139 picks one of 139 key/value pairs, and doubling it lands on
		// the even key slot; for example, a hash of 300 gives 300 % 139 = 22, so idx is 44.
		int idx = (hash_val % 139) << 1;
		{
			Object found = table[idx];
			// An empty key slot ends the probe chain, so the key is absent and null is returned.
			if (found == null)
				return null;
			if (key.equals(found))
				return table[idx + 1];
		}
		// The step is between 1 and 137 pairs, so it is never zero. Because 139 is prime, the
		// probe visits every pair before it repeats. For a hash of 300 the step is (26 + 1) * 2 =
		// 54, so the probe continues at slot 98.
		int incr = ((hash_val % 137) + 1) << 1;
		for (;;) {
			idx += incr;
			// Wraps the index back into the 278-entry array; this is correct because a step is
			// always shorter than the table.
			if (idx >= 278) idx -= 278;
			// The table has many empty slots and every pair is reached, so the loop always ends at
			// a match or an empty slot.
			Object found = table[idx];
			if (found == null)
				return null;
			if (key.equals(found))
				return table[idx + 1];
		}
	}

	@Override
	public Object handleGetObject(String key) throws MissingResourceException {
		Object found = lookup(key);
		// A plural entry stores its forms as a String[]. The single-key lookup returns the first
		// form, which is the only form Japanese has.
		if (found instanceof String[]) {
			String msgstrs[] = (String[])found;
			return msgstrs[0];
		}
		else
			return found;
	}

	@Override
	public Enumeration getKeys() {
		return new Enumeration() {
			// Walks only the even key slots and skips empty ones, so keys come out in table order
			// rather than sorted order.
			private int idx = 0;
			{
				// Moves to the first occupied key slot, so hasMoreElements is already false when
				// the table has no keys.
				while (idx < 278 && table[idx] == null)
					idx += 2;
			}

			@Override
			public boolean hasMoreElements() {
				return (idx < 278);
			}

			@Override
			public Object nextElement() {
				Object key = table[idx];
				// Reads the current key, then moves on to the next occupied key slot before
				// returning it.
				do idx += 2; while (idx < 278 && table[idx] == null);
				return key;
			}
		};
	}

	public ResourceBundle getParent() {
		// Gives outside code access to the protected parent bundle that lookup falls back to.
		return parent;
	}

	/**
	 * Holds 278 entries shared by all instances, with keys at even indices and values at the odd
	 * index that follows.
	 */
	private static final Object[] table;
	static {
		// Each key's index must equal the position that lookup's probe sequence reaches for it. If
		// an entry is moved, its key can no longer be found.
		Object[] data = new Object[278];
		// Slot 0 holds the catalog header entry, and its value follows at slot 1.
		data[0] = "";
		data[1] = "Project-Id-Version: toolbox-app\n" + "Report-Msgid-Bugs-To: \n" + "PO-Revision-Date: 2021-01-26 15:55\n" + "Last-Translator: \n" + "Language-Team: Japanese\n" + "Language: ja_JP\n" + "MIME-Version: 1.0\n" + "Content-Type: text/plain; charset=UTF-8\n" + "Content-Transfer-Encoding: 8bit\n" + "Plural-Forms: nplurals=1; plural=0;\n" + "X-Crowdin-Project: toolbox-app\n" + "X-Crowdin-Project-ID: 386131\n" + "X-Crowdin-Language: ja\n" + "X-Crowdin-File: /Messages/messages.pot\n" + "X-Crowdin-File-ID: 277060\n";
		data[8] = "Update all action is running";
		data[9] = "すべて更新アクションを実行中";
		data[12] = "Cannot download package description: {0}";
		data[13] = "パッケージの説明をダウンロードできません: {0}";
		data[18] = "Cannot connect to server. Information may be outdated.";
		data[19] = "サーバーに接続できません。情報が古い可能性があります。";
		data[22] = "Registering {0} in the system…";
		data[23] = "システムに {0} を登録中…";
		data[24] = "Downloading…";
		data[25] = "ダウンロード中…";
		data[34] = "Update not found";
		data[35] = "更新が見つかりません";
		data[36] = "Removing {0}…";
		data[37] = "{0} を除去中…";
		data[40] = "Failed to uninstall {0}. Another action is running for the same channel and application.";
		data[41] = "{0} のアンインストールに失敗しました。同じチャンネルとアプリケーションに対して別のアクションが実行されています。";
		data[42] = "Failed to change applications directory";
		data[43] = "アプリケーションディレクトリの変更に失敗しました";
		data[44] = "Cannot update information";
		data[45] = "情報を更新できません";
		data[46] = "The authorization request was rejected. You are not logged in";
		data[47] = "認証要求が拒否されました。ログインしていません";
		data[58] = "Updating all…";
		data[59] = "すべて更新中…";
		data[64] = "Wrong feedjet file format, expected exactly one item";
		data[65] = "不正な feedjet ファイル形式です、1 項目のみが必要です";
		data[68] = "Removing the older versions…";
		data[69] = "古いバージョンを除去中…";
		data[72] = "Removing {0} {1}…";
		data[73] = "{0} {1} を除去中…";
		data[80] = "Failed to downgrade from {0} to {1}. Another action is running for the same channel and application.";
		data[81] = "{0} から {1} へのダウングレードに失敗しました。同じチャンネルとアプリケーションに対して別のアクションが実行されています。";
		data[82] = "Failed to rename application";
		data[83] = "アプリケーションの名前変更に失敗しました。";
		data[84] = "Internal mode enabled";
		data[85] = "内部モードが有効です";
		data[86] = "Update failed: Cannot open {0}";
		data[87] = "更新に失敗しました: {0} を開けません";
		data[92] = "Failed to log in. Please try again later";
		data[93] = "ログインに失敗しました。後でもう一度やり直してください";
		data[94] = "Removing {0} from the system…";
		data[95] = "システムから {0} を除去中…";
		data[96] = "Cannot uninstall the old version: {0}";
		data[97] = "古いバージョンをアンインストールできません: {0}";
		data[104] = "Failed to re-install {0}. Another action is running for the same channel and application.";
		data[105] = "{0} の再インストールに失敗しました。同じチャンネルとアプリケーションに対して別のアクションが実行されています。";
		data[108] = "Cancelling…";
		data[109] = "キャンセル中…";
		data[110] = "Failed to open project \"{0}\" because {1} is not installed";
		data[111] = "{1} がインストールされていないため、プロジェクト \"{0}\" を開けませんでした";
		data[114] = "Failed to remove {0}. Another action is running for the same channel and application.";
		data[115] = "{0} の除去に失敗しました。同じチャンネルとアプリケーションに対して別のアクションが実行されています。";
		data[116] = "Internal mode disabled";
		data[117] = "内部モードが無効です";
		data[120] = "Uninstalling {0}…";
		data[121] = "{0} をアンインストール中…";
		data[126] = "Failed to rollback {0}. Another action is running for the same channel and application.";
		data[127] = "{0} のロールバックに失敗しました。同じチャンネルとアプリケーションに対して別のアクションが実行されています。";
		data[128] = "Update available";
		// A plural value is stored as an array indexed by pluralEval, so it has a single element.
		data[129] = new String[] {"{0,number,integer} 件の更新が利用可能"};
		data[130] = "Project {0} doesn't exist";
		data[131] = "プロジェクト {0} は存在しません";
		data[136] = "Downgrading…";
		data[137] = "ダウングレード中…";
		data[142] = "Failed to rollback application {0}: {1}";
		data[143] = "アプリケーション {0} のロールバックに失敗しました: {1}";
		data[144] = "Item to re-install not found";
		data[145] = "再インストールする項目が見つかりません";
		data[146] = "No updates available.";
		data[147] = "利用可能な更新がありません。";
		data[150] = "Unknown error";
		data[151] = "不明なエラー";
		data[154] = "No updates available. Please update Toolbox first.";
		data[155] = "利用可能な更新がありません。Toolbox を先に更新してください。";
		data[158] = "Item to update to not found";
		data[159] = "更新する項目が見つかりません";
		data[164] = "Moving installed tools to {0}";
		data[165] = "インストール済みのツールを {0} に移動中";
		data[166] = "Adding…";
		data[167] = "追加中…";
		data[170] = "Failed to downgrade application. {0} {1}";
		data[171] = "アプリケーションのダウングレードに失敗しました。{0} {1}";
		data[174] = "Not enough free space on target partition: needed {0}, available {1}";
		data[175] = "ターゲットパーティションに十分な空き容量がありません。{0} が必要ですが、空き容量は {1} です";
		data[176] = "Uninstalling…";
		data[177] = "アンインストール中…";
		data[178] = "Rollback…";
		data[179] = "ロールバック…";
		data[180] = "{0} installed";
		data[181] = "{0} がインストールされました";
		data[182] = "{0} added";
		data[183] = "{0} が追加されました";
		data[188] = "Cannot start {0}: {1}";
		data[189] = "{0} を開始できません: {1}";
		data[192] = "Failed to find application for URL {0}: Invalid URL";
		data[193] = "URL {0} のアプリケーション検出に失敗しました: URL が無効です";
		data[194] = "Installing…";
		data[195] = "インストール中…";
		data[198] = "Removing…";
		data[199] = "除去中…";
		data[202] = "You are logged in as {0} ({1})";
		data[203] = "{0} でログイン中 ({1})";
		data[208] = "{0} {1} installing…";
		data[209] = "{0} {1} をインストール中…";
		data[210] = "Updating…";
		data[211] = "更新中…";
		data[212] = "Cannot find item to install";
		data[213] = "インストールする項目が見つかりません";
		data[214] = "{0} {1} adding…";
		data[215] = "{0} {1} を追加中…";
		data[218] = "Item to downgrade to not found";
		data[219] = "ダウングレードする項目が見つかりません";
		data[224] = "Failed to uninstall {0}";
		data[225] = "{0} のアンインストールに失敗しました";
		data[228] = "Registering…";
		data[229] = "登録中…";
		data[230] = "Removing older Toolbox updates";
		data[231] = "古い Toolbox の更新を除去中";
		data[234] = "Cannot uninstall current version: {0}";
		data[235] = "現在のバージョンをアンインストールできません: {0}";
		data[238] = "Cannot install requested item";
		data[239] = "要求された項目をインストールできません";
		data[256] = "Applications directory changed";
		data[257] = "アプリケーションディレクトリが変更されました";
		data[258] = "{0} (+{1} more)";
		data[259] = "{0} (ほか {1} 件)";
		data[262] = "Failed to find application for URL {0}: {1}";
		data[263] = "URL {0} のアプリケーション検出に失敗しました: {1}";
		data[264] = "{0} {1} downloading…";
		data[265] = "{0} {1} をダウンロード中…";
		data[270] = "Failed to update {0}. Another action is running for the same channel and application.";
		data[271] = "{0} の更新に失敗しました。同じチャンネルとアプリケーションに対して別のアクションが実行されています。";
		data[272] = "Cannot read package description";
		data[273] = "パッケージの説明を読み取れません";
		data[274] = "Update failed: Incompatible application type";
		data[275] = "更新に失敗しました: 互換性のないアプリケーションのタイプです";
		table = data;
	}

	// Japanese has a single plural form
	public static long pluralEval(long n) {
		// Every count maps to form 0, which matches the one-element plural arrays in the table.
		return (long)0;
	}
}
