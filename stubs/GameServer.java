// A stand-in for the game's server, so that the client can run here; it is not the real server.
// Plain: no shape or size checks. Four seats; a seat without a person is played by the server.
// Run: java stubs/GameServer.java [port] [rules]
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a four-seat card table over TCP: each accepted socket gets its own reader thread, which
 * frames little-endian messages (type at byte 0, body length at byte 4) and hands them to the
 * synchronized handle, so table state changes under the server's lock, as robotPlay and drop also
 * take it. Joining fills a seat by rejoin, or by taking a robot seat between rounds; otherwise the
 * client watches and, mid-round, is replayed the deal and the round's plays. Once every person is
 * ready, startRound deals 108 shuffled cards, 27 per seat. Then play, schedule and robotPlay pass
 * the turn seat by seat until a hand empties and gameOver scores the two teams.
 */
public final class GameServer {
   private static final Charset GBK = Charset.forName("GBK");
   private final String rules;
   private final Seat[] seats = new Seat[4];
   // Every connection, seated or watching.
   private final List<Client> clients = new ArrayList<>();
   // The round's play messages, replayed to a rejoining or watching client.
   private final List<byte[]> plays = new ArrayList<>();
   private final int[] lastRound = new int[4];
   private final int[] totals = new int[4];
   private final Timer timer = new Timer(true);
   private final Random random = new Random();
   private boolean running;
   private int round;
   private int first;
   private int turn;
   // The seat of the last play that was not a pass, its card count and its lowest rank.
   private int lastSeat;
   private int lastCount;
   private int lastRank;

   public static void main(String[] args) throws IOException {
      GameServer server = new GameServer(args.length > 1?args[1]:"0 0 0 0 1 1 1 1 0 0 0 0 ");
      ServerSocket listener = new ServerSocket(args.length > 0?Integer.parseInt(args[0]):5000);

      while(true) {
         Client client = server.new Client(listener.accept());
         new Thread(client).start();
      }
   }

   private GameServer(String rules) {
      this.rules = rules;

      for(int i = 0; i < 4; ++i) {
         this.seats[i] = new Seat();
         this.seats[i].robot(i);
      }

   }

   private static final class Seat {
      String name;
      Client client;
      boolean person;
      boolean left;
      boolean hosted;
      boolean ready;
      int handState;
      byte[] dealt = new byte[27];
      List<Integer> hand = new ArrayList<>();

      void robot(int seat) {
         this.name = "电脑" + (seat + 1);
         this.person = false;
         this.left = false;
      }

      boolean serverPlays() {
         return !this.person || this.client == null || this.hosted;
      }

      int state(boolean running) {
         return !running?0:this.left?64:this.person && this.client == null?4:this.serverPlays()?32:1;
      }
   }

   private final class Client implements Runnable {
      final Socket socket;
      OutputStream out;
      String name;
      int seat;
      boolean watching;

      Client(Socket socket) {
         this.socket = socket;
      }

      public void run() {
         try {
            DataInputStream in = new DataInputStream(this.socket.getInputStream());
            this.out = this.socket.getOutputStream();

            while(true) {
               byte[] header = new byte[8];
               in.readFully(header);
               byte[] data = new byte[8 + getInt(header, 4)];
               System.arraycopy(header, 0, data, 0, 8);
               in.readFully(data, 8, data.length - 8);
               GameServer.this.handle(this, data);
            }
         } catch (IOException e) {
            GameServer.this.drop(this);
         }
      }

      synchronized void send(byte[] data) {
         try {
            this.out.write(data);
            this.out.flush();
         } catch (IOException e) {
            this.close();
         }
      }

      void close() {
         try {
            this.socket.close();
         } catch (IOException e) {
         }

      }
   }

   // A message of size bytes: type at 0, the length after the first 8 at 4.
   private static byte[] message(int type, int size) {
      byte[] data = new byte[size];
      putInt(data, 0, type);
      putInt(data, 4, size - 8);
      return data;
   }

   private static void putInt(byte[] data, int offset, int value) {
      for(int i = 0; i < 4; ++i) {
         data[offset + i] = (byte)(value >> i * 8);
      }

   }

   private static int getInt(byte[] data, int offset) {
      return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | data[offset + 3] << 24;
   }

   private static void putName(byte[] data, int offset, String name) {
      byte[] bytes = name.getBytes(GBK);
      System.arraycopy(bytes, 0, data, offset, Math.min(20, bytes.length));
   }

   private static String getName(byte[] data, int offset) {
      int end = offset;

      while(end < offset + 20 && end < data.length && data[end] != 0) {
         ++end;
      }

      return new String(data, offset, end - offset, GBK);
   }

   // n = id % 54: below 52 rank n % 13; the jokers 13 and 14.
   private static int rank(int id) {
      int n = id % 54;
      return n < 52?n % 13:n - 39;
   }

   private void broadcast(byte[] data, Client except) {
      for(Client client : this.clients) {
         if(client != except) {
            client.send(data);
         }
      }

   }

   private byte[] named(int type, String name) {
      byte[] data = message(type, 28);
      putName(data, 8, name);
      return data;
   }

   private byte[] text(String text) {
      byte[] bytes = text.getBytes(GBK);
      byte[] data = message(4, 9 + bytes.length);
      System.arraycopy(bytes, 0, data, 8, bytes.length);
      return data;
   }

   // 28: 1 shows it in the message bar, 0 as an alert.
   private byte[] notice(String text, int bar) {
      byte[] bytes = text.getBytes(GBK);
      byte[] data = message(549, 37 + bytes.length);
      putInt(data, 28, bar);
      System.arraycopy(bytes, 0, data, 36, bytes.length);
      return data;
   }

   private byte[] players(int seat) {
      byte[] data = message(2, 172);
      putInt(data, 8, seat);

      for(int s = 0; s < 4; ++s) {
         putName(data, 12 + 40 * s, this.seats[s].name);
         putName(data, 32 + 40 * s, this.seats[s].person?"玩家":"电脑");
      }

      return data;
   }

   private byte[] state(int mode, int replayed) {
      byte[] rules = this.rules.getBytes(GBK);
      int r = rules.length;
      byte[] data = message(3, 72 + r);
      putInt(data, 8, mode);
      putInt(data, 12, replayed);
      putInt(data, 20, r);
      System.arraycopy(rules, 0, data, 24, r);
      putInt(data, 24 + r, 44);

      for(int s = 0; s < 4; ++s) {
         putInt(data, 40 + r + 4 * s, this.lastRound[s]);
         putInt(data, 56 + r + 4 * s, this.totals[s]);
      }

      return data;
   }

   private byte[] seatStates() {
      byte[] data = message(-2147483093, 116);
      putInt(data, 16, 4);

      for(int s = 0; s < 4; ++s) {
         putName(data, 20 + 24 * s, this.seats[s].name);
         putInt(data, 40 + 24 * s, this.seats[s].state(this.running));
      }

      return data;
   }

   // The deal as the client sees it: a watcher gets -1 bytes where the watched hand is hidden.
   private byte[] deal(Client client) {
      byte[] data = message(524, 79);

      for(int s = 0; s < 4; ++s) {
         putInt(data, 8 + 4 * s, this.seats[s].handState);
      }

      putInt(data, 44, this.first);
      Seat seat = this.seats[client.seat];

      for(int i = 0; i < 27; ++i) {
         data[52 + i] = client.watching && seat.handState == 0?-1:seat.dealt[i];
      }

      return data;
   }

   private byte[] ready(int seat) {
      byte[] data = message(-2147483126, 64);
      putInt(data, 8, 1);
      putInt(data, 12, seat);
      putInt(data, 16, this.seats[seat].handState);
      return data;
   }

   private void sendSeating() {
      for(Client client : this.clients) {
         client.send(this.players(client.seat));
         client.send(this.state(client.watching?4:1, 0));
      }

   }

   private synchronized void handle(Client client, byte[] data) {
      int type = getInt(data, 0);
      if(type == 1) {
         this.join(client, getName(data, 8));
      } else if(client.name == null || client.watching) {
         return;
      } else if(type == -2147483126) {
         this.seats[client.seat].ready = true;
         this.seats[client.seat].handState = getInt(data, 16);
         this.broadcast(this.ready(client.seat), null);
         this.startRound();
      } else if(type == 523) {
         int count = getInt(data, 16);
         List<Integer> cards = new ArrayList<>();

         for(int i = 0; i < count; ++i) {
            cards.add((int)data[20 + 4 * i]);
         }

         this.play(client, client.seat, cards);
      } else if(type == 539) {
         this.trust(client, getInt(data, 8));
      } else if(type == 538) {
         this.leave(client);
      } else if(type == 24579) {
         this.watchFlag(client.seat, getInt(data, 12));
      }

   }

   // The seat of the same name when it is offline or left, else the first robot seat when no
   // round runs, else watching the lowest seat a person holds.
   private void join(Client client, String name) {
      client.name = name;
      int seat = -1;
      boolean rejoin = false;

      for(int s = 0; s < 4 && seat < 0; ++s) {
         if(this.seats[s].person && this.seats[s].client == null && name.equals(this.seats[s].name)) {
            seat = s;
            rejoin = true;
         }
      }

      for(int s = 0; s < 4 && seat < 0 && !this.running; ++s) {
         if(!this.seats[s].person) {
            seat = s;
         }
      }

      if(seat < 0) {
         client.watching = true;
         seat = 0;

         for(int s = 3; s >= 0; --s) {
            if(this.seats[s].person) {
               seat = s;
            }
         }
      }

      client.seat = seat;
      if(!client.watching) {
         Seat taken = this.seats[seat];
         taken.client = client;
         taken.left = false;
         if(!rejoin) {
            // The others learn the new name; the joiner gets its own players and state below.
            taken.name = name;
            taken.person = true;
            this.sendSeating();
         }
      }

      this.clients.add(client);

      boolean replay = this.running && (rejoin || client.watching);
      client.send(this.players(seat));
      client.send(this.state(client.watching?4:1, replay?1 + this.plays.size():0));
      if(replay) {
         client.send(this.deal(client));

         for(byte[] play : this.plays) {
            client.send(play);
         }

         client.send(message(-2147459070, 8));
      }

      client.send(this.seatStates());
      this.broadcast(this.text(name + " 进入游戏"), client);
      if(client.watching && this.running) {
         client.send(this.notice("游戏已经开始，您正在旁观 " + this.seats[seat].name, 0));
      }

   }

   // When every person is ready: ready for the robot seats, a shuffled deal, 554 for each robot.
   private void startRound() {
      for(Seat seat : this.seats) {
         if(seat.person && !seat.ready || this.running) {
            return;
         }
      }

      for(int s = 0; s < 4; ++s) {
         if(!this.seats[s].person) {
            this.broadcast(this.ready(s), null);
         }
      }

      List<Integer> deck = new ArrayList<>();

      for(int i = 0; i < 108; ++i) {
         deck.add(i);
      }

      Collections.shuffle(deck, this.random);

      for(int s = 0; s < 4; ++s) {
         this.seats[s].hand = new ArrayList<>(deck.subList(27 * s, 27 * s + 27));

         for(int i = 0; i < 27; ++i) {
            this.seats[s].dealt[i] = (byte)(int)this.seats[s].hand.get(i);
         }
      }

      this.running = true;
      ++this.round;
      this.plays.clear();
      this.first = this.random.nextInt(4);
      this.turn = this.first;
      this.lastSeat = this.first;
      this.lastCount = 0;

      for(Client client : this.clients) {
         client.send(this.deal(client));
      }

      for(Seat seat : this.seats) {
         if(!seat.person) {
            this.broadcast(this.named(554, seat.name), null);
         }
      }

      this.schedule();
   }

   // 201 out of turn, 202 cards not held; else passed on to all with the next seat.
   private void play(Client client, int seat, List<Integer> cards) {
      if(!this.running || seat != this.turn) {
         this.refuse(client, seat, 201);
         return;
      }

      if(!this.seats[seat].hand.containsAll(cards)) {
         this.refuse(client, seat, 202);
         return;
      }

      this.seats[seat].hand.removeAll(cards);
      int next = (seat + 1) % 4;
      byte[] data = message(523, 20 + 4 * cards.size());
      putInt(data, 8, seat);
      putInt(data, 12, next);
      putInt(data, 16, cards.size());

      for(int i = 0; i < cards.size(); ++i) {
         data[20 + 4 * i] = (byte)(int)cards.get(i);
      }

      this.plays.add(data);
      this.broadcast(data, null);
      if(cards.size() > 0) {
         this.lastSeat = seat;
         this.lastCount = cards.size();
         this.lastRank = 99;

         for(int card : cards) {
            this.lastRank = Math.min(this.lastRank, rank(card));
         }
      }

      if(this.seats[seat].hand.isEmpty()) {
         this.gameOver(seat);
         return;
      }

      this.turn = next;
      if(next == this.lastSeat) {
         this.lastCount = 0;
      }

      this.schedule();
   }

   private void refuse(Client client, int seat, int code) {
      if(client != null) {
         byte[] data = message(-2147483118, 16);
         putInt(data, 8, seat);
         putInt(data, 12, code);
         client.send(data);
      }

   }

   // The server's seats play about a second after their turn comes.
   private void schedule() {
      int seat = this.turn;
      int current = this.round;
      if(this.seats[seat].serverPlays()) {
         this.timer.schedule(new TimerTask() {
            public void run() {
               GameServer.this.robotPlay(seat, current);
            }
         }, 1000L);
      }

   }

   // The lowest single when leading, the lowest higher single on a single, else a pass.
   private synchronized void robotPlay(int seat, int current) {
      if(!this.running || current != this.round || seat != this.turn || !this.seats[seat].serverPlays()) {
         return;
      }

      int best = -1;

      for(int card : this.seats[seat].hand) {
         if((this.lastCount == 0 || this.lastCount == 1 && rank(card) > this.lastRank) && (best < 0 || rank(card) < rank(best))) {
            best = card;
         }
      }

      this.play(null, seat, best < 0?new ArrayList<>():List.of(best));
   }

   // +1 for the team of the seat that emptied its hand, -1 for the other.
   private void gameOver(int winner) {
      byte[] data = message(24585, 48);

      for(int s = 0; s < 4; ++s) {
         this.lastRound[s] = s % 2 == winner % 2?1:-1;
         this.totals[s] += this.lastRound[s];
         putInt(data, 32 + 4 * s, this.lastRound[s]);
      }

      this.broadcast(data, null);
      this.running = false;
      boolean changed = false;

      for(int s = 0; s < 4; ++s) {
         Seat seat = this.seats[s];
         seat.ready = false;
         seat.hosted = false;
         if(seat.person && seat.client == null) {
            seat.robot(s);
            changed = true;
         }
      }

      if(changed) {
         this.sendSeating();
      }

   }

   // Trust 2 lets the server play the seat, 1 gives it back; outside a round it is refused.
   private void trust(Client client, int choice) {
      byte[] data = message(-2147483109, 36);
      putInt(data, 8, this.running?1:0);
      data[12] = (byte)(choice == 2?1:0);
      data[14] = (byte)(choice == 2 && this.running?1:0);
      putName(data, 16, client.name);
      if(!this.running) {
         client.send(data);
         return;
      }

      this.seats[client.seat].hosted = choice == 2;
      this.broadcast(data, null);
      if(client.seat == this.turn) {
         this.schedule();
      }

   }

   // The left answer to all; the server plays the seat and the connection closes.
   private void leave(Client client) {
      byte[] data = message(-2147483110, 32);
      putInt(data, 8, 1);
      putName(data, 12, client.name);
      this.broadcast(data, null);
      Seat seat = this.seats[client.seat];
      seat.client = null;
      seat.left = true;
      this.clients.remove(client);
      client.close();
      this.vacate(client.seat);
   }

   // The seat's handState, and its hand to its watchers.
   private void watchFlag(int seat, int flag) {
      this.seats[seat].handState = flag;
      List<Integer> hand = this.seats[seat].hand;
      byte[] data = message(24579, 20 + hand.size());
      putInt(data, 8, seat);
      putInt(data, 12, flag);
      putInt(data, 16, hand.size());

      for(int i = 0; i < hand.size(); ++i) {
         data[20 + i] = (byte)(flag == 0?-1:hand.get(i));
      }

      for(Client client : this.clients) {
         if(client.watching && client.seat == seat && this.running) {
            client.send(data);
         }
      }

   }

   // A seat its person has gone from: a robot's between rounds, else the server plays it.
   private void vacate(int seat) {
      if(!this.running) {
         this.seats[seat].robot(seat);
         this.sendSeating();
      } else if(seat == this.turn) {
         this.schedule();
      }

   }

   private synchronized void drop(Client client) {
      this.clients.remove(client);
      Seat seat = this.seats[client.seat];
      if(client.watching || seat.client != client) {
         return;
      }

      seat.client = null;
      this.broadcast(this.named(553, client.name), null);
      this.broadcast(this.notice(client.name + " 离开游戏", 1), null);
      this.vacate(client.seat);
   }
}
