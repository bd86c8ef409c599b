/*
 * Holds one card slot that is refilled in place: setCard splits an id into suit and rank, moveTo
 * also sets where the slot is drawn and whether it is selected, and sort orders a run of slots for
 * display. refresh repaints the shared view when one is set.
 */
package unnamed;

import java.awt.Component;
import java.util.Arrays;

// One card of the two decks: ids 0 to 107, -1 none. n = id % 54: below 52 suit n / 13 and rank
// n % 13 (0 is the 3, 11 the ace, 12 the two); 52 and 53 are the jokers, ranks 13 and 14.
public class Card {
   // The component that draws the cards.
   public static Component view;
   public int cardId = -1;
   public int rank = -1;
   public int suit = -1;
   public boolean selected;
   public boolean marked;
   public Point bounds = new Point(0, 0, 0, 0);

   public final void setCard(int id) {
      // Both decks share one pattern: id 60 gives n 6, so suit 0 and rank 6; id 107 gives n 53, so
      // suit 53 and rank 14.
      int n = id % 54;
      this.cardId = id;
      this.suit = n < 52?n / 13:n;
      this.rank = n < 52?n % 13:n - 39;
   }

   public final void setSelected(boolean selected) {
      this.selected = selected;
   }

   public final void mark() {
      this.marked = true;
   }

   public final void unmark() {
      this.marked = false;
   }

   public final void moveTo(int id, Point bounds, boolean selected) {
      this.setCard(id);
      this.bounds = bounds;
      this.selected = selected;
   }

   public final void refresh() {
      if(view != null) {
         view.repaint();
      }

   }

   // Sorts count cards from offset: ranks held more times first, then higher rank, then suit.
   public static void sort(Card[] cards, int count, int offset) {
      // Indexed by rank + 3, so an empty slot's rank -1 and the big joker's rank 14 both fit.
      int[] held = new int[20];

      for(int i = offset; i < offset + count; ++i) {
         ++held[cards[i].rank + 3];
      }

      // With ids 0 to 26 dealt, the three rank-0 cards come first, then the pairs from rank 12
      // down, each pair ordered by suit.
      Arrays.sort(cards, offset, offset + count, (a, b) -> a.rank == b.rank?a.suit - b.suit:held[a.rank + 3] != held[b.rank + 3]?held[b.rank + 3] - held[a.rank + 3]:b.rank - a.rank);
   }
}
