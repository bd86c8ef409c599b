/*
 * Wraps JOptionPane so that a caller on any thread only queues a dialog and returns at once, while
 * the modal box blocks the Swing thread instead. alert, info and show differ only in their icon,
 * and only show and confirm are placed over the table.
 */
package unnamed;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// Message boxes. They open later on the Swing thread, so the network thread that asks for one
// goes on.
public final class Dialog {
   // On yes the table is called back with id.
   public final void confirm(String title, String text, GameTable table, int id) {
      SwingUtilities.invokeLater(() -> {
         // Runs on the Swing thread once the user answers; a no is ignored.
         if(JOptionPane.showConfirmDialog(table, text, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            table.confirmed(id);
         }
      });
   }

   public final void alert(String title, String text) {
      this.open(title, text, null, JOptionPane.WARNING_MESSAGE);
   }

   public final void info(String title, String text) {
      this.open(title, text, null, JOptionPane.INFORMATION_MESSAGE);
   }

   public final void show(String title, String text, GameTable table) {
      this.open(title, text, table, JOptionPane.PLAIN_MESSAGE);
   }

   private final void open(String title, String text, GameTable table, int type) {
      SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(table, text, title, type));
   }
}
