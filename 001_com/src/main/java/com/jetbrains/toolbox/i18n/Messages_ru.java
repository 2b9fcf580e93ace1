/*
 * Supplies Russian translations as a ResourceBundle whose entries live in one fixed static array,
 * filled once when the class loads. Keys and values share the array in pairs, placed by double
 * hashing. lookup probes the same sequence that placement used and stops at the first empty key
 * slot. handleGetObject serves ordinary lookups and reduces the one plural entry to its first
 * form. lookup returns that entry's full String[], and pluralEval gives the index into it.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_ru extends ResourceBundle {
	/** Open-addressing hash table: each key sits at an even index, its translation at the next odd index. */
	private static final Object[] table;
	static {
		// The 278 slots hold 139 key/value pairs. Because 139 is prime, the probe step in lookup
		// can reach every pair. Slots never assigned stay null and end a probe chain, and many
		// remain null, so every search terminates.
		Object[] o = new Object[278];
		// Slot 0 holds the empty key. Its value in slot 1 is the gettext catalog header, which
		// carries language and plural-rule metadata rather than a user message.
		o[0] = "";
		o[1] = "Project-Id-Version: toolbox-app\nReport-Msgid-Bugs-To: \nPO-Revision-Date: 2021-01-29 08:30\nLast-Translator: \nLanguage-Team: Russian\nLanguage: ru_RU\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=4; plural=((n%10==1 && n%100!=11) ? 0 : ((n%10 >= 2 && n%10 <=4 && (n%100 < 12 || n%100 > 14)) ? 1 : ((n%10 == 0 || (n%10 >= 5 && n%10 <=9)) || (n%100 >= 11 && n%100 <= 14)) ? 2 : 3));\nX-Crowdin-Project: toolbox-app\nX-Crowdin-Project-ID: 386131\nX-Crowdin-Language: ru\nX-Crowdin-File: /Messages/messages.pot\nX-Crowdin-File-ID: 277060\n";
		o[8] = "Update all action is running";
		o[9] = "Выполняется обновление всех инструментов";
		o[12] = "Cannot download package description: {0}";
		o[13] = "Не удалось загрузить описание пакета: {0}";
		o[18] = "Cannot connect to server. Information may be outdated.";
		o[19] = "Не удается установить соединение с сервером. Информация может быть устаревшей.";
		o[22] = "Registering {0} in the system…";
		o[23] = "Регистрация {0} в системе…";
		o[24] = "Downloading…";
		o[25] = "Загрузка…";
		o[34] = "Update not found";
		o[35] = "Обновление не найдено";
		o[36] = "Removing {0}…";
		o[37] = "Удаление {0}…";
		o[40] = "Failed to uninstall {0}. Another action is running for the same channel and application.";
		o[41] = "Не удалось удалить {0}. Для данного экземпляра приложения выполняется другое действие.";
		o[42] = "Failed to change applications directory";
		o[43] = "Не удалось изменить место хранения приложений";
		o[44] = "Cannot update information";
		o[45] = "Не удалось обновить информацию";
		o[46] = "The authorization request was rejected. You are not logged in";
		o[47] = "Запрос на авторизацию был отклонен. Вход в систему не выполнен";
		o[58] = "Updating all…";
		o[59] = "Обновление всех инструментов…";
		o[64] = "Wrong feedjet file format, expected exactly one item";
		o[65] = "Неверный формат файла feedjet, ожидается один элемент";
		o[68] = "Removing the older versions…";
		o[69] = "Удаление старых версий…";
		o[72] = "Removing {0} {1}…";
		o[73] = "Удаление {0} {1}…";
		o[80] = "Failed to downgrade from {0} to {1}. Another action is running for the same channel and application.";
		o[81] = "Не удалось понизить версию с {0} до {1}. Для данного экземпляра приложения выполняется другое действие.";
		o[82] = "Failed to rename application";
		o[83] = "Не удалось переименовать приложение";
		o[84] = "Internal mode enabled";
		o[85] = "Внутренний режим включен";
		o[86] = "Update failed: Cannot open {0}";
		o[87] = "Ошибка обновления: не удалось открыть {0}";
		o[92] = "Failed to log in. Please try again later";
		o[93] = "Не удалось войти. Пожалуйста, повторите попытку позже";
		o[94] = "Removing {0} from the system…";
		o[95] = "Удаление {0} из системы…";
		o[96] = "Cannot uninstall the old version: {0}";
		o[97] = "Невозможно удалить старую версию: {0}";
		o[104] = "Failed to re-install {0}. Another action is running for the same channel and application.";
		o[105] = "Не удалось переустановить {0}. Для данного экземпляра приложения выполняется другое действие.";
		o[108] = "Cancelling…";
		o[109] = "Отмена…";
		o[110] = "Failed to open project \"{0}\" because {1} is not installed";
		o[111] = "Не удалось открыть проект \"{0}\", необходимо установить {1}";
		o[114] = "Failed to remove {0}. Another action is running for the same channel and application.";
		o[115] = "Не удалось удалить {0}. Для данного экземпляра приложения выполняется другое действие.";
		o[116] = "Internal mode disabled";
		o[117] = "Внутренний режим выключен";
		o[120] = "Uninstalling {0}…";
		o[121] = "Удаление {0}…";
		o[126] = "Failed to rollback {0}. Another action is running for the same channel and application.";
		o[127] = "Не удалось установить предыдущую версию {0}. Для данного экземпляра приложения выполняется другое действие.";
		o[128] = "Update available";
		// This value is a String[] of four plural forms indexed by pluralEval, not a single
		// string. Form 0 carries no {0} placeholder.
		o[129] = new String[] {
			"Доступно обновление",
			"Доступно {0,number,integer} обновления",
			"Доступно {0,number,integer} обновлений",
			"Доступно {0,number,integer} обновления",
		};
		o[130] = "Project {0} doesn't exist";
		o[131] = "Проект {0} не существует";
		o[136] = "Downgrading…";
		o[137] = "Понижение версии…";
		o[142] = "Failed to rollback application {0}: {1}";
		o[143] = "Не удалось установить предыдущую версию {0}: {1}";
		o[144] = "Item to re-install not found";
		o[145] = "Элемент для повторной установки не найден";
		o[146] = "No updates available.";
		o[147] = "Нет доступных обновлений.";
		o[150] = "Unknown error";
		o[151] = "Неизвестная ошибка";
		o[154] = "No updates available. Please update Toolbox first.";
		o[155] = "Нет доступных обновлений. Пожалуйста, обновите Toolbox.";
		o[158] = "Item to update to not found";
		o[159] = "Элемент для обновления не найден";
		o[164] = "Moving installed tools to {0}";
		o[165] = "Перемещение установленных инструментов в {0}";
		o[166] = "Adding…";
		o[167] = "Добавление…";
		o[170] = "Failed to downgrade application. {0} {1}";
		o[171] = "Не удалось понизить версию приложения. {0} {1}";
		o[174] = "Not enough free space on target partition: needed {0}, available {1}";
		o[175] = "Недостаточно свободного места на целевом разделе диска: требуется {0}, доступно {1}";
		o[176] = "Uninstalling…";
		o[177] = "Удаление…";
		o[178] = "Rollback…";
		o[179] = "Возвращение к предыдущей версии…";
		o[180] = "{0} installed";
		o[181] = "Установка {0} завершена";
		o[182] = "{0} added";
		o[183] = "Добавление {0} завершено";
		o[188] = "Cannot start {0}: {1}";
		o[189] = "Не удалось запустить {0}: {1}";
		o[192] = "Failed to find application for URL {0}: Invalid URL";
		o[193] = "Не удалось найти приложение по URL {0}: неверная ссылка";
		o[194] = "Installing…";
		o[195] = "Установка…";
		o[198] = "Removing…";
		o[199] = "Удаление…";
		o[202] = "You are logged in as {0} ({1})";
		o[203] = "Вы вошли в систему под именем {0} ({1})";
		o[208] = "{0} {1} installing…";
		o[209] = "Установка {0} {1}…";
		o[210] = "Updating…";
		o[211] = "Обновление…";
		o[212] = "Cannot find item to install";
		o[213] = "Не удалось найти элемент для установки";
		o[214] = "{0} {1} adding…";
		o[215] = "Добавление {0} {1}…";
		o[218] = "Item to downgrade to not found";
		o[219] = "Элемент для понижения версии не найден";
		o[224] = "Failed to uninstall {0}";
		o[225] = "Не удалось удалить {0}";
		o[228] = "Registering…";
		o[229] = "Регистрация…";
		o[230] = "Removing older Toolbox updates";
		o[231] = "Удаление предыдущих обновлений Toolbox";
		o[234] = "Cannot uninstall current version: {0}";
		o[235] = "Невозможно удалить текущую версию: {0}";
		o[238] = "Cannot install requested item";
		o[239] = "Не удалось установить выбранный элемент";
		o[256] = "Applications directory changed";
		o[257] = "Место хранения приложений изменено";
		o[258] = "{0} (+{1} more)";
		o[259] = "{0} (еще +{1})";
		o[262] = "Failed to find application for URL {0}: {1}";
		o[263] = "Не удалось найти приложение по URL {0}: {1}";
		o[264] = "{0} {1} downloading…";
		o[265] = "Загрузка {0} {1}…";
		o[270] = "Failed to update {0}. Another action is running for the same channel and application.";
		o[271] = "Не удалось обновить {0}. Для данного экземпляра приложения выполняется другое действие.";
		o[272] = "Cannot read package description";
		o[273] = "Не удалось считать описание пакета";
		o[274] = "Update failed: Incompatible application type";
		o[275] = "Ошибка обновления: несовместимый тип приложения";
		// The array is assigned only after every slot is filled. lookup and getKeys read this
		// shared array directly, and nothing writes to it afterward.
		table = o;
	}
	/**
	 * Returns a new array on each call, holding the English plural msgid for the single plural
	 * entry in the table.
	 */
	public static final String[] get_msgid_plural_table() {
		return new String[] {
			"{0,number,integer} updates available",
		};
	}
	/** Looks up the translation for msgid using double hashing; returns null if absent. */
	public Object lookup(String msgid) {
		// Masking the sign bit keeps hash_val non-negative, so the remainders below fall in 0..138
		// and 0..136. msgid must not be null, because hashCode is called on it.
		int hash_val = msgid.hashCode() & 0x7fffffff;
		// Doubling maps a pair number to its even key slot. For hash_val 1000 the start is (1000 %
		// 139) * 2 = 54.
		int idx = (hash_val % 139) << 1;
		{
			Object found = table[idx];
			// An empty key slot ends the search, because placement would have used that slot, so
			// the key is absent.
			if (found == null)
				return null;
			if (msgid.equals((String) found))
				return table[idx + 1];
		}
		// The step is a nonzero even number from 2 to 274. With 139 pairs being prime, every step
		// size cycles through all pairs before repeating. For hash_val 1000 the step is ((1000 %
		// 137) + 1) * 2 = 84, so the probes go to 138, then 222, then 306 - 278 = 28.
		int incr = ((hash_val % 137) + 1) << 1;
		for (;;) {
			idx += incr;
			// Wraps around the array. One subtraction is enough because idx was below 278 and the
			// step is at most 274.
			if (idx >= 278)
				idx -= 278;
			Object found = table[idx];
			if (found == null)
				return null;
			if (msgid.equals((String) found))
				return table[idx + 1];
		}
	}
	/** implementation of ResourceBundle.handleGetObject method. */
	@Override
	public Object handleGetObject(String key) throws MissingResourceException {
		Object obj = lookup(key);
		// The plural entry yields its first form, so getString on this bundle returns form 0 and
		// never the String[]. A null result lets ResourceBundle.getObject fall back to the parent
		// bundle and then throw MissingResourceException.
		if (obj instanceof String[])
			obj = ((String[])obj)[0];
		return obj;
	}
	/** implementation of ResourceBundle.getKeys method. */
	@Override
	public Enumeration<String> getKeys() {
		// Yields keys in array-slot order, including the header key at slot 0. It covers only this
		// bundle's own keys, not the parent's.
		return new Enumeration<String>() {
			// idx always points at the next non-null key slot, or at 278 when none remain. The
			// initializer skips the leading empty slots.
			private int idx = 0;
			{ while (idx < 278 && table[idx] == null) idx += 2; }
			@Override
			public boolean hasMoreElements() {
				return (idx < 278);
			}
			@Override
			public String nextElement() {
				String key = (String) table[idx];
				// Skips empty slots before returning, so hasMoreElements can compare idx with 278
				// alone.
				do idx += 2; while (idx < 278 && table[idx] == null);
				return key;
			}
		};
	}
	/** Returns the parent bundle. */
	public ResourceBundle getParent() {
		// Returns the protected field inherited from ResourceBundle, which is null unless a parent
		// bundle was set.
		return parent;
	}
	/** Computes the plural form index for n. */
	public static long pluralEval(long n) {
		// n = 1 or 21 gives 0, n = 3 or 22 gives 1, and n = 5, 11 or 14 gives 2. The teens 11 to
		// 14 end in 1 to 4 yet take form 2. Index 3 is reached only for negative n such as -1,
		// where Java's remainder -1 % 10 is -1 and no branch matches.
		return (n%10==1 && n%100!=11 ? 0 : n%10>=2 && n%10<=4 && (n%100<12 || n%100>14) ? 1 : n%10==0 || (n%10>=5 && n%10<=9) || (n%100>=11 && n%100<=14) ? 2 : 3);
	}
}
