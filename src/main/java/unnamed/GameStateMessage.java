/*
 * Carries ints 8 and 12 of a state message; GameClient derives spectating and reconnecting from
 * them.
 */
package unnamed;

// The state message's mode (above 3: watching) and the count of replayed messages that follow it.
public final class GameStateMessage {
   public int mode;
   public int pendingCount;

   public GameStateMessage(int mode, int pendingCount) {
      this.mode = mode;
      this.pendingCount = pendingCount;
   }
}
