/*
 * A Card with the two flags that click and paint check first.
 */
package unnamed;

// A hand slot, button or menu entry: active while held or pressable, drawn while visible.
public class SelectableCard extends Card {
   public boolean active;
   public boolean visible;
}
