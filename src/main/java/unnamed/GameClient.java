/*
 * Sends the join message on construction; run, meant for its own thread, then reads messages until
 * the socket fails. Seat lists fill players, rotated so that this player is local seat 1. State
 * messages are kept in statePacket before syncGameState runs, so the handler can read more of
 * them. Text messages and all other types go to the handler in the order they arrive.
 */
package unnamed;

import java.io.IOException;

// Joins the server, then reads its messages and hands them to the handler.
public final class GameClient implements Runnable {
   public Connection connection;
   public Packet statePacket;
   // Indexed by local seat: this player at 1.
   public Player[] players = new Player[4];
   public boolean spectating;
   public boolean reconnecting;
   private MessageHandler handler;

   public GameClient(String host, int port, String name, MessageHandler handler) throws IOException {
      this.handler = handler;
      this.connection = new Connection(host, port);
      // Join is type 1, length 20, then the GBK name, so a name must encode to at most 20 bytes to
      // fit the 28-byte packet.
      Packet packet = new Packet(28);
      packet.putInt(0, 1);
      packet.putInt(4, 20);
      byte[] bytes = TextCodec.encode(name);
      packet.putBytes(8, bytes, bytes.length);
      this.connection.send(packet, -1);
   }

   public final Player findPlayer(byte[] name) {
      // Needs the seat list first: before it arrives, players holds nulls.
      String text = TextCodec.decode(name, 0);

      for(int i = 0; i < 4; ++i) {
         if(text.equals(this.players[i].name)) {
            return this.players[i];
         }
      }

      return null;
   }

   public final void run() {
      try {
         while(true) {
            Packet packet = this.connection.read();
            int type = packet.getInt(0);
            if(type == 2) {
               // Server seat s sits at local seat s - mine + 1.
               int mine = packet.getInt(8);

               for(int s = 0; s < 4; ++s) {
                  Player player = new Player();
                  player.seat = (byte)s;
                  player.name = packet.getString(12 + 40 * s, 20);
                  player.info = packet.getString(32 + 40 * s, 20);
                  // With mine 2, server seats 2, 3, 0 and 1 land at local seats 1, 2, 3 and 0.
                  this.players[(5 + s - mine) % 4] = player;
               }
            } else if(type == 3) {
               this.statePacket = packet;
               GameStateMessage state = new GameStateMessage(packet.getInt(8), packet.getInt(12));
               this.spectating = state.mode > 3;
               this.reconnecting = state.pendingCount > 0;
               this.handler.syncGameState(state);
            } else if(type == 4) {
               this.handler.onTextMessage(type, packet.getText(8));
            } else {
               this.handler.handleMessage(type, packet);
            }
         }
      } catch (IOException e) {
         // The connection is closed: nothing more to read.
      }
   }
}
