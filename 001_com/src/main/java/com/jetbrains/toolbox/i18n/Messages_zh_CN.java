/*
 * Holds the Simplified Chinese translations of the application's English UI and error messages as
 * a Java ResourceBundle keyed by the English text. A static initializer fills one flat array of
 * key/value pairs at positions fixed by a double-hashing scheme, and lookup probes that array the
 * same way to find a key. handleGetObject serves the ResourceBundle lookup path. getKeys walks the
 * array in slot order. The plural helpers pair the single plural entry with its English plural
 * text and map every count to form 0.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages_zh_CN extends ResourceBundle {
  /**
   * Has 278 slots forming 139 pairs: the even slot holds the English key and the following odd
   * slot holds its value. A null even slot marks an empty pair, and both lookup and getKeys rely
   * on that marker.
   */
  private static final java.lang.Object[] table;
  static {
    // Each key sits at the slot that lookup's probe sequence reaches for it. To add a key, find
    // the first free slot on its probe path; appending it elsewhere would make it unreachable.
    java.lang.Object[] o = new java.lang.Object[278];
    o[0] = "";
    o[1] = "Project-Id-Version: toolbox-app\nReport-Msgid-Bugs-To: \nPO-Revision-Date: 2021-01-26 15:54\nLast-Translator: \nLanguage-Team: Chinese Simplified\nLanguage: zh_CN\nMIME-Version: 1.0\nContent-Type: text/plain; charset=UTF-8\nContent-Transfer-Encoding: 8bit\nPlural-Forms: nplurals=1; plural=0;\nX-Crowdin-Project: toolbox-app\nX-Crowdin-Project-ID: 386131\nX-Crowdin-Language: zh-CN\nX-Crowdin-File: /Messages/messages.pot\nX-Crowdin-File-ID: 277060\n";
    o[8] = "Update all action is running";
    o[9] = "正在运行全部更新操作";
    o[12] = "Cannot download package description: {0}";
    o[13] = "无法下载包描述：{0}";
    o[18] = "Cannot connect to server. Information may be outdated.";
    o[19] = "无法连接到服务器。信息可能已经过时。";
    o[22] = "Registering {0} in the system…";
    o[23] = "正在系统中注册 {0}…";
    o[24] = "Downloading…";
    o[25] = "正在下载…";
    o[34] = "Update not found";
    o[35] = "未找到更新";
    o[36] = "Removing {0}…";
    o[37] = "正在移除 {0}…";
    o[40] = "Failed to uninstall {0}. Another action is running for the same channel and application.";
    o[41] = "无法卸载 {0}。同一频道和应用程序正在执行另一个操作。";
    o[42] = "Failed to change applications directory";
    o[43] = "无法更改应用程序目录";
    o[44] = "Cannot update information";
    o[45] = "无法更新信息";
    o[46] = "The authorization request was rejected. You are not logged in";
    o[47] = "授权请求被拒绝。您未登录";
    o[58] = "Updating all…";
    o[59] = "正在全部更新…";
    o[64] = "Wrong feedjet file format, expected exactly one item";
    o[65] = "错误的 feedjet 文件格式，预期只有一个项目";
    o[68] = "Removing the older versions…";
    o[69] = "移除历史版本…";
    o[72] = "Removing {0} {1}…";
    o[73] = "正在移除 {0} {1}…";
    o[80] = "Failed to downgrade from {0} to {1}. Another action is running for the same channel and application.";
    o[81] = "无法从 {0} 降级到 {1}。同一频道和应用程序正在执行另一个操作。";
    o[82] = "Failed to rename application";
    o[83] = "无法重命名应用程序";
    o[84] = "Internal mode enabled";
    o[85] = "内部模式已启用·";
    o[86] = "Update failed: Cannot open {0}";
    o[87] = "无法更新：无法打开 {0}";
    o[92] = "Failed to log in. Please try again later";
    o[93] = "无法登录。请稍后再试";
    o[94] = "Removing {0} from the system…";
    o[95] = "正在从系统中移除 {0}…";
    o[96] = "Cannot uninstall the old version: {0}";
    o[97] = "无法卸载历史版本： {0}";
    o[104] = "Failed to re-install {0}. Another action is running for the same channel and application.";
    o[105] = "无法重新安装 {0}。同一频道和应用程序正在执行另一个操作。";
    o[108] = "Cancelling…";
    o[109] = "正在取消…";
    o[110] = "Failed to open project \"{0}\" because {1} is not installed";
    o[111] = "因为没有安装 {1}，所以无法打开 \"{0}\" 项目。";
    o[114] = "Failed to remove {0}. Another action is running for the same channel and application.";
    o[115] = "无法删除 {0}。同一频道和应用程序正在执行另一个操作。";
    o[116] = "Internal mode disabled";
    o[117] = "内部模式已禁用";
    o[120] = "Uninstalling {0}…";
    o[121] = "正在卸载 {0}…";
    o[126] = "Failed to rollback {0}. Another action is running for the same channel and application.";
    o[127] = "无法回滚 {0}。同一频道和应用程序正在执行另一个操作。";
    o[128] = "Update available";
    // The value is an array of plural forms indexed by pluralEval, which only ever returns 0, so
    // this single element serves every count.
    o[129] = new String[] {
      "{0,number,integer} 可用的更新"
    };
    o[130] = "Project {0} doesn't exist";
    o[131] = "项目 {0} 不存在";
    o[136] = "Downgrading…";
    o[137] = "正在降级…";
    o[142] = "Failed to rollback application {0}: {1}";
    o[143] = "无法回滚应用程序 {0}：{1}";
    o[144] = "Item to re-install not found";
    o[145] = "找不到要重新安装的项目";
    o[146] = "No updates available.";
    o[147] = "没有可用的更新。";
    o[150] = "Unknown error";
    o[151] = "未知错误";
    o[154] = "No updates available. Please update Toolbox first.";
    o[155] = "没有可用的更新。请先更新 Toolbox。";
    o[158] = "Item to update to not found";
    o[159] = "找不到要升级的项目";
    o[164] = "Moving installed tools to {0}";
    o[165] = "将已安装的工具移动到 {0}";
    o[166] = "Adding…";
    o[167] = "正在添加…";
    o[170] = "Failed to downgrade application. {0} {1}";
    o[171] = "无法降级应用程序。{0} {1}";
    o[174] = "Not enough free space on target partition: needed {0}, available {1}";
    o[175] = "目标分区上没有足够的可用空间：需要 {0}，可用 {1}";
    o[176] = "Uninstalling…";
    o[177] = "正在卸载…";
    o[178] = "Rollback…";
    o[179] = "回滚…";
    o[180] = "{0} installed";
    o[181] = "{0} 已安装";
    o[182] = "{0} added";
    o[183] = "已添加 {0}";
    o[188] = "Cannot start {0}: {1}";
    o[189] = "无法启动 {0}：{1}";
    o[192] = "Failed to find application for URL {0}: Invalid URL";
    o[193] = "找不到 URL {0} 的应用程序：URL 无效";
    o[194] = "Installing…";
    o[195] = "正在安装…";
    o[198] = "Removing…";
    o[199] = "正在移除…";
    o[202] = "You are logged in as {0} ({1})";
    o[203] = "您已经以 {0} （{1}）身份登录";
    o[208] = "{0} {1} installing…";
    o[209] = "{0} {1} 正在安装…";
    o[210] = "Updating…";
    o[211] = "正在更新…";
    o[212] = "Cannot find item to install";
    o[213] = "找不到要安装的项目";
    o[214] = "{0} {1} adding…";
    o[215] = "{0} {1} 正在添加…";
    o[218] = "Item to downgrade to not found";
    o[219] = "找不到要降级的项目";
    o[224] = "Failed to uninstall {0}";
    o[225] = "无法卸载 {0}";
    o[228] = "Registering…";
    o[229] = "正在注册…";
    o[230] = "Removing older Toolbox updates";
    o[231] = "正在移除旧的 Toolbox 更新";
    o[234] = "Cannot uninstall current version: {0}";
    o[235] = "无法卸载当前版本： {0}";
    o[238] = "Cannot install requested item";
    o[239] = "无法安装请求的项目";
    o[256] = "Applications directory changed";
    o[257] = "应用程序目录改变";
    o[258] = "{0} (+{1} more)";
    o[259] = "{0} （和另外 {1} 个)";
    o[262] = "Failed to find application for URL {0}: {1}";
    o[263] = "找不到 URL {0} 的应用程序：{1}";
    o[264] = "{0} {1} downloading…";
    o[265] = "{0} {1} 正在下载…";
    o[270] = "Failed to update {0}. Another action is running for the same channel and application.";
    o[271] = "无法更新 {0}。同一频道和应用程序正在执行另一个操作。";
    o[272] = "Cannot read package description";
    o[273] = "无法读取包描述";
    o[274] = "Update failed: Incompatible application type";
    o[275] = "无法更新：应用程序类型不兼容";
    // The array is published only after every slot is filled. The static block runs once per class
    // load.
    table = o;
  }
  /**
   * Returns the English plural text that belongs to the one plural entry, at slot 128. Each call
   * builds a new array.
   */
  public static final String[] get_msgid_plural_table() {
    return new String[] {
      "{0,number,integer} updates available",
    };
  }
  // Open-addressing lookup with double hashing over key/value slot pairs.
  public java.lang.Object lookup(final java.lang.String key) {
    // Masking the sign bit keeps the value non-negative even when hashCode is negative, so the
    // remainders below stay in range.
    final int hashValue = key.hashCode() & 0x7FFFFFFF;
    // Because % binds tighter than <<, this is (hash % 139) * 2, an even key slot from 0 to 276.
    // For example, a hash of 1000 gives 27, which is slot 54.
    int index = hashValue % 139 << 1;
    final java.lang.Object found = table[index];
    // An empty first slot means the key is absent, and null is returned instead of an exception.
    if (found == null)
      return null;
    if (key.equals(found))
      return table[index + 1];
    // The step is 1 to 137 pairs, doubled so it stays on even slots. 139 is prime and the step is
    // never 0 or a multiple of 139, so the probe reaches every pair before repeating. For a hash
    // of 1000 the step is (41+1)*2 = 84, so the probe visits 54, 138, 222, then 306-278 = 28.
    final int incr = ((hashValue % 137 + 1) << 1);
    for (;;) {
      index += incr;
      // A single subtraction is enough because index is below 278 and incr is at most 274.
      if (index >= 278)
        index -= 278;
      final java.lang.Object obj = table[index];
      // The loop ends at a match or at the first empty pair, and the table contains empty pairs.
      if (obj == null)
        return null;
      if (key.equals(obj))
        return table[index + 1];
    }
  }
  /**
   * A null return lets ResourceBundle.getObject fall back to the parent bundle, or throw
   * MissingResourceException if there is none. Plural arrays are unwrapped to their first form so
   * getString receives a String.
   */
  public java.lang.Object handleGetObject(final java.lang.String key) throws MissingResourceException {
    final java.lang.Object found = lookup(key);
    return (found instanceof String[] ? ((String[])found)[0] : found);
  }
  /**
   * Yields the keys of this table only, in array order rather than probe order, and skips empty
   * pairs. Keys of the parent bundle are not included.
   */
  public java.util.Enumeration getKeys() {
    return 
      new java.util.Enumeration() {
        // idx always points at the next occupied key slot, or at 278 once no keys remain. The
        // initializer skips any leading empty pairs.
        private int idx = 0;
        { while (idx < 278 && table[idx] == null) idx += 2; }
        public boolean hasMoreElements() {
          return (idx < 278);
        }
        public java.lang.Object nextElement() {
          java.lang.Object key = table[idx];
          // Moves on to the following key before returning, so hasMoreElements only needs a bounds
          // check.
          do idx += 2; while (idx < 278 && table[idx] == null);
          return key;
        }
    };
  }
  // Chinese has a single plural form.
  public static long pluralEval(long n) {
    // Every count, including 0 and negative values, selects index 0, the only element of plural
    // arrays such as slot 129.
    return 0L;
  }
  public java.util.ResourceBundle getParent() {
    // Returns the protected field that ResourceBundle.setParent assigns, or null if none was set.
    return parent;
  }
}
