/*
 * Holds a seat's names and its counted wins and losses.
 */
package unnamed;

public final class Player {
   public byte seat;
   public String name;
   public String info;
   public int wins;
   public int losses;
}
