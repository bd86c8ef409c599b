/*
 * Holds one local seat's display data. Paint draws only scoreText and handText, so updateScore and
 * updateHand must run after totalScore or cardCount change.
 */
package unnamed;

// A seat at the table. state: 0 idle, 1 playing, 2 ready, 4 offline, 32 played by the server, 64
// left the table.
public final class Seat {
   public short serverSeat;
   public String name;
   public Player player;
   public String info;
   public int totalScore;
   public int cardCount;
   public int playedCount;
   /**
    * A value of 1 lets watchers see this hand; menu 6 toggles it.
    */
   public int handState;
   public int state;
   // What the seat shows of its score and hand.
   public String scoreText = "";
   public String handText = "";

   public final void updateScore() {
      this.scoreText = "总分：" + this.totalScore;
   }

   public final void updateHand() {
      this.handText = "剩牌：" + this.cardCount;
   }
}
