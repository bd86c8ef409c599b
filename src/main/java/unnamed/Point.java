/*
 * Holds a rectangle. contains takes the left and top edges but not the right and bottom ones, so a
 * 70-wide box at x 290 covers 290 to 359.
 */
package unnamed;

// A rectangle on the table: where a card, button or menu entry is drawn.
public final class Point {
   public int x;
   public int y;
   public int width;
   public int height;

   public Point(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public final boolean contains(int px, int py) {
      return px >= this.x && py >= this.y && px < this.x + this.width && py < this.y + this.height;
   }
}
