/*
 * The network thread calls the first three in message order; the Swing timer calls update every
 * 250 ms.
 */
package unnamed;

// What the client hands the server's messages to.
public interface MessageHandler {
   boolean handleMessage(int type, Packet packet);

   void onTextMessage(int code, String text);

   int syncGameState(GameStateMessage message);

   void update(long now);
}
