/*
 * Holds one hint's cards and its weight. allocate only grows the array, so entries at size and
 * beyond may be left over. sort orders the first count groups by rising weight, and because the
 * sort is stable, equal weights keep their order.
 */
package unnamed;

import java.util.Arrays;
import java.util.Comparator;

// The cards of one hint; hints are offered lowest weight first.
public final class HintGroup {
   public int size;
   public int weight;
   private Card[] cards = new Card[0];

   public final void allocate(int count) {
      if(this.cards.length < count) {
         this.cards = new Card[count];
      }

   }

   public final void set(int index, Card card) {
      this.cards[index] = card;
   }

   public final Card get(int index) {
      return this.cards[index];
   }

   public static void sort(HintGroup[] groups, int count) {
      Arrays.sort(groups, 0, count, Comparator.comparingInt(group -> group.weight));
   }
}
