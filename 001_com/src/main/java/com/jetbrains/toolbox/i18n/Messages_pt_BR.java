/*
 * Holds the Brazilian Portuguese translations as a ResourceBundle whose keys are the
 * source-language message texts themselves. The static initializer fills a fixed 278-element array
 * that serves as an open-addressing hash table: each key sits at an even index and its translation
 * at the next odd index. lookup finds a key by double hashing over that array, and handleGetObject
 * and getKeys both read it. One entry is plural: its value is an array of forms, and pluralEval
 * gives the index of the form to use for a count.
 */
package com.jetbrains.toolbox.i18n;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class contains the localized messages in region pt_BR.
 *
 */
public class Messages_pt_BR extends ResourceBundle {

  /**
   * Returns the plural forms for plural messages.
   */
  public static final String[] get_msgid_plural_table ()
  {
    // Only one message in the table has plural forms, and this is its plural source text.
    return new String[] { "{0,number,integer} updates available" };
  }

  /**
   * The mapping table.
   */
  private static final Object[] table;
  static {
    // The 278 slots form 139 key/value pairs, and lookup and getKeys repeat both numbers. If
    // entries are added so that keys move, all of these constants must change together.
    Object[] tab = new Object[278];
    // Slots 0 and 1 hold the catalogue header as the translation of the empty message id, so an
    // empty key returns metadata rather than a user-visible string.
    tab[0] = "";
    tab[1] =
      "Project-Id-Version: toolbox-app\n" +
      "Report-Msgid-Bugs-To: \n" +
      "PO-Revision-Date: 2021-01-29 08:30\n" +
      "Last-Translator: \n" +
      "Language-Team: Portuguese, Brazilian\n" +
      "Language: pt_BR\n" +
      "MIME-Version: 1.0\n" +
      "Content-Type: text/plain; charset=UTF-8\n" +
      "Content-Transfer-Encoding: 8bit\n" +
      "Plural-Forms: nplurals=2; plural=(n != 1);\n" +
      "X-Crowdin-Project: toolbox-app\n" +
      "X-Crowdin-Project-ID: 386131\n" +
      "X-Crowdin-Language: pt-BR\n" +
      "X-Crowdin-File: /Messages/messages.pot\n" +
      "X-Crowdin-File-ID: 277060\n";
    // Each even index below holds a key at the position lookup's probe sequence reaches for that
    // key's hash. Moving an entry to another index makes it unreachable.
    tab[8] = "Update all action is running";
    tab[9] = "Ação \"Atualizar tudo\" em execução";
    tab[12] = "Cannot download package description: {0}";
    tab[13] = "Não é possível baixar a descrição do pacote: {0}";
    tab[18] = "Cannot connect to server. Information may be outdated.";
    tab[19] = "Não é possível conectar-se ao servidor. As informações podem estar desatualizadas.";
    tab[22] = "Registering {0} in the system\u2026";
    tab[23] = "Registrando {0} no sistema\u2026";
    tab[24] = "Downloading\u2026";
    tab[25] = "Baixando\u2026";
    tab[34] = "Update not found";
    tab[35] = "Atualização não encontrada";
    tab[36] = "Removing {0}\u2026";
    tab[37] = "Removendo {0}\u2026";
    tab[40] = "Failed to uninstall {0}. Another action is running for the same channel and application.";
    tab[41] = "Falha ao desinstalar {0}. Outra ação está sendo executada para o mesmo canal e aplicativo.";
    tab[42] = "Failed to change applications directory";
    tab[43] = "Falha ao alterar o diretório de aplicações";
    tab[44] = "Cannot update information";
    tab[45] = "Não é possível atualizar as informações";
    tab[46] = "The authorization request was rejected. You are not logged in";
    tab[47] = "A solicitação de autorização foi rejeitada. Você não está conectado";
    tab[58] = "Updating all\u2026";
    tab[59] = "Atualizando tudo\u2026";
    tab[64] = "Wrong feedjet file format, expected exactly one item";
    tab[65] = "Formato de arquivo feedjet incorreto, esperado exatamente um item";
    tab[68] = "Removing the older versions\u2026";
    tab[69] = "Removendo as versões mais antigas\u2026";
    tab[72] = "Removing {0} {1}\u2026";
    tab[73] = "Removendo {0} {1}\u2026";
    tab[80] = "Failed to downgrade from {0} to {1}. Another action is running for the same channel and application.";
    tab[81] = "Falha ao fazer downgrade de {0} para {1}. Outra ação está sendo executada para o mesmo canal e aplicativo.";
    tab[82] = "Failed to rename application";
    tab[83] = "Falha ao renomear o aplicativo";
    tab[84] = "Internal mode enabled";
    tab[85] = "Modo interno habilitado";
    tab[86] = "Update failed: Cannot open {0}";
    tab[87] = "Falha na atualização: não é possível abrir {0}";
    tab[92] = "Failed to log in. Please try again later";
    tab[93] = "Falha ao fazer login. Tente novamente mais tarde";
    tab[94] = "Removing {0} from the system\u2026";
    tab[95] = "Removendo {0} do sistema\u2026";
    tab[96] = "Cannot uninstall the old version: {0}";
    tab[97] = "Não é possível desinstalar a versão antiga: {0}";
    tab[104] = "Failed to re-install {0}. Another action is running for the same channel and application.";
    tab[105] = "Falha ao reinstalar {0}. Outra ação está sendo executada para o mesmo canal e aplicativo.";
    tab[108] = "Cancelling\u2026";
    tab[109] = "Cancelando\u2026";
    tab[110] = "Failed to open project \"{0}\" because {1} is not installed";
    tab[111] = "Falha ao abrir o projeto \"{0}\" porque {1} não está instalado";
    tab[114] = "Failed to remove {0}. Another action is running for the same channel and application.";
    tab[115] = "Falha ao remover {0}. Outra ação está sendo executada para o mesmo canal e aplicativo.";
    tab[116] = "Internal mode disabled";
    tab[117] = "Modo interno desabilitado";
    tab[120] = "Uninstalling {0}\u2026";
    tab[121] = "Desinstalando {0}\u2026";
    tab[126] = "Failed to rollback {0}. Another action is running for the same channel and application.";
    tab[127] = "Falha ao reverter {0}. Outra ação está sendo executada para o mesmo canal e aplicativo.";
    tab[128] = "Update available";
    tab[129] = //PLURAL
      new String[] { "Atualização disponível", "{0,number,integer} atualizações disponíveis" };
    tab[130] = "Project {0} doesn't exist";
    tab[131] = "O projeto {0} não existe";
    tab[136] = "Downgrading\u2026";
    tab[137] = "Fazendo downgrade\u2026";
    tab[142] = "Failed to rollback application {0}: {1}";
    tab[143] = "Falha ao reverter o aplicativo {0}: {1}";
    tab[144] = "Item to re-install not found";
    tab[145] = "Item para reinstalar não encontrado";
    tab[146] = "No updates available.";
    tab[147] = "Nenhuma atualização disponível.";
    tab[150] = "Unknown error";
    tab[151] = "Erro desconhecido";
    tab[154] = "No updates available. Please update Toolbox first.";
    tab[155] = "Nenhuma atualização disponível. Atualize o Toolbox primeiro.";
    tab[158] = "Item to update to not found";
    tab[159] = "Item para atualizar não encontrado";
    tab[164] = "Moving installed tools to {0}";
    tab[165] = "Movendo ferramentas instaladas para {0}";
    tab[166] = "Adding\u2026";
    tab[167] = "Adicionando\u2026";
    tab[170] = "Failed to downgrade application. {0} {1}";
    tab[171] = "Falha ao fazer downgrade do aplicativo. {0} {1}";
    tab[174] = "Not enough free space on target partition: needed {0}, available {1}";
    // This value is an array rather than a String. Index 0 is the singular form and index 1 is the
    // plural form, selected with pluralEval.
    tab[175] = "Espaço livre insuficiente na partição de destino: necessário {0}, disponível {1}";
    tab[176] = "Uninstalling\u2026";
    tab[177] = "Desinstalando\u2026";
    tab[178] = "Rollback\u2026";
    tab[179] = "Reverter\u2026";
    tab[180] = "{0} installed";
    tab[181] = "{0} instalado";
    tab[182] = "{0} added";
    tab[183] = "{0} adicionado";
    tab[188] = "Cannot start {0}: {1}";
    tab[189] = "Não é possível iniciar {0}: {1}";
    tab[192] = "Failed to find application for URL {0}: Invalid URL";
    tab[193] = "Falha ao localizar aplicação para a URL {0}: URL inválida";
    tab[194] = "Installing\u2026";
    tab[195] = "Instalando\u2026";
    tab[198] = "Removing\u2026";
    tab[199] = "Removendo\u2026";
    tab[202] = "You are logged in as {0} ({1})";
    tab[203] = "Você está conectado como {0} ({1})";
    tab[208] = "{0} {1} installing\u2026";
    tab[209] = "{0} {1} instalando\u2026";
    tab[210] = "Updating\u2026";
    tab[211] = "Atualizando\u2026";
    tab[212] = "Cannot find item to install";
    tab[213] = "Não é possível encontrar o item para instalar";
    tab[214] = "{0} {1} adding\u2026";
    tab[215] = "{0} {1} adicionando\u2026";
    tab[218] = "Item to downgrade to not found";
    tab[219] = "Item para downgrade não encontrado";
    tab[224] = "Failed to uninstall {0}";
    tab[225] = "Falha ao desinstalar {0}";
    tab[228] = "Registering\u2026";
    tab[229] = "Registrando\u2026";
    tab[230] = "Removing older Toolbox updates";
    tab[231] = "Removendo atualizações mais antigas do Toolbox";
    tab[234] = "Cannot uninstall current version: {0}";
    tab[235] = "Não é possível desinstalar a versão atual: {0}";
    tab[238] = "Cannot install requested item";
    tab[239] = "Não é possível instalar o item solicitado";
    tab[256] = "Applications directory changed";
    tab[257] = "Diretório de aplicações alterado";
    tab[258] = "{0} (+{1} more)";
    tab[259] = "{0} (+{1} mais)";
    tab[262] = "Failed to find application for URL {0}: {1}";
    tab[263] = "Falha ao localizar aplicação para a URL {0}: {1}";
    tab[264] = "{0} {1} downloading\u2026";
    tab[265] = "{0} {1} baixando\u2026";
    tab[270] = "Failed to update {0}. Another action is running for the same channel and application.";
    tab[271] = "Falha ao atualizar {0}. Outra ação está sendo executada para o mesmo canal e aplicativo.";
    tab[272] = "Cannot read package description";
    tab[273] = "Não é possível ler a descrição do pacote";
    tab[274] = "Update failed: Incompatible application type";
    tab[275] = "Falha na atualização: tipo de aplicação incompatível";
    // The table is assigned only once its entries are in place, and it is never written after
    // class initialization.
    table = tab;
  }

  /**
   * Plural eval function.
   */
  public static long pluralEval (long n)
  {
    // The result is the index into a plural value's form array: n = 1 gives 0 (singular), and n =
    // 0 or n = 5 gives 1.
    return n != 1 ? 1 : 0;
  }

  /**
   * Hash function for lookups.
   */
  public Object lookup (String msgid)
  {
    // Masking off the sign bit keeps the remainders below non-negative even when hashCode() is
    // negative.
    int hash_val = msgid.hashCode() & 0x7fffffff;
    // This maps the hash to one of the 139 pairs, and the shift turns the pair number into its
    // even key index. For example, hash 300 gives 300 % 139 = 22, so idx = 44.
    int idx = (hash_val % 139) << 1;
    {
      Object found = table[idx];
      // An empty key slot ends the search, because every key was placed at the first free slot of
      // its own probe sequence.
      if (found == null)
        return null;
      if (msgid.equals(found))
        return table[idx + 1];
    }
    // The step is a nonzero pair count from 1 to 137, doubled so idx stays even. For hash 300 it
    // is (300 % 137 + 1) * 2 = 54. Because 139 is prime, the sequence visits every pair, so the
    // loop always reaches either the key or an empty slot.
    int incr = ((hash_val % 137) + 1) << 1;
    for (;;) {
      idx += incr;
      // This wraps around the array: with step 54, idx 250 becomes 304 - 278 = 26.
      if (idx >= 278)
        idx -= 278;
      Object found = table[idx];
      if (found == null)
        return null;
      if (msgid.equals(found))
        return table[idx + 1];
    }
  }

  /**
   * Returns the translation; for plural entries the singular form.
   */
  @Override
  public Object handleGetObject (String msgid)
    throws MissingResourceException
  {
    // A null result for an unknown key lets ResourceBundle.getObject fall back to the parent
    // bundle and then throw MissingResourceException.
    Object value = lookup(msgid);
    // For a plural entry, getString therefore yields the singular form. To get the other form,
    // callers must use lookup directly and index the array with pluralEval.
    return (value instanceof String[] ? ((String[]) value)[0] : value);
  }

  /**
   * Returns an enumeration of all keys.
   */
  public Enumeration getKeys ()
  {
    return
      new Enumeration()
      {
        // idx is always even and points at the next non-empty key slot, or at 278 when no keys
        // remain.
        private int idx = 0;
        {
          // This skips leading empty slots so that hasMoreElements is correct before the first
          // nextElement call.
          while (idx < 278 && table[idx] == null)
            idx += 2;
        }

        // Keys come out in table order, not in the order they were added, and only this bundle's
        // own keys are listed.
        public boolean hasMoreElements ()
        {
          return (idx < 278);
        }

        public Object nextElement ()
        {
          // This reads the current key before advancing past any empty slots. Calling it after
          // hasMoreElements returns false reads beyond the array.
          Object key = table[idx];
          do
            idx += 2;
          while (idx < 278 && table[idx] == null);
          return key;
        }
      };
  }

  /**
   * Parent bundle.
   */
  public ResourceBundle getParent ()
  {
    // This returns the parent that ResourceBundle links in, such as the bundle for a more general
    // locale. It is null when no parent is set.
    return parent;
  }
}
