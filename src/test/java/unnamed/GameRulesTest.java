/*
 * Each test starts the program on a free port, reads its join and seats it, then sends server
 * messages or clicks, and checks the client's replies and the table's state. The helpers build
 * messages in the same little-endian layout the client reads. Because dialogs and repaints happen
 * on the Swing thread and messages are handled on the reader thread, sync and until wait for
 * results rather than checking at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The program as TextCodec.start wires it, with this test as the server. This player sits at
// server seat 2: local seat 0 is server seat 1, 2 is 3 and 3 is 0.
public class GameRulesTest {
   private static final String[] NAMES = new String[]{"p0", "p1", "张三", "p3"};
   /**
    * Twelve rule tokens. With these, the asserts below see sameSuitRule 1, and classify returns 4
    * and 7 for plays that all-zero tokens score differently.
    */
   private static final String RULES = "0 0 0 0 1 1 1 1 0 0 0 0 ";
   private ServerSocket listener;
   private DataInputStream in;
   private OutputStream out;
   private TextCodec program;
   private GameTable table;
   private GameRules rules;
   private int marker;

   @Before
   public void join() throws Exception {
      // Port 0 picks a free port. start returns only after the window shows and the join has been
      // sent, so accept finds the connection waiting.
      this.listener = new ServerSocket(0);
      this.program = TextCodec.start("localhost", this.listener.getLocalPort(), "张三");
      Socket socket = this.listener.accept();
      // A missing message fails the read after 10 s instead of hanging.
      socket.setSoTimeout(10000);
      this.in = new DataInputStream(socket.getInputStream());
      this.out = socket.getOutputStream();
      this.table = this.program.table;
      this.rules = this.table.rules;
      assertEquals("张三", this.next(1).getString(8, 20));
      this.seat(1, RULES, 0);
   }

   @After
   public void close() throws Exception {
      this.program.close();
      // An empty task waits until the timer stop and window disposal queued by close have run.
      SwingUtilities.invokeAndWait(() -> {
      });
      this.listener.close();
   }

   @Test
   public void joinShowsSeatsScoresAndRules() {
      assertEquals("张三", this.rules.seats[1].name);
      assertEquals("p1", this.rules.seats[0].name);
      assertEquals("p0", this.rules.seats[3].name);
      // With mode 1 and no replays my score text reads 0, though the state carries 20 for server
      // seat 2; the watching and rejoin tests see 20.
      assertEquals("总分：0", this.rules.seats[1].scoreText);
      assertEquals(1, this.rules.sameSuitRule);
      assertTrue(this.program.frame.isShowing());
   }

   @Test
   public void readySendsMySeatAndShowsIt() throws Exception {
      this.clickButton(0);
      // Ready carries my server seat, 2, at offset 12, with 56 bytes after the header.
      Packet ready = this.next(-2147483126);
      assertEquals(56, ready.getInt(4));
      assertEquals(2, ready.getInt(12));
      Packet echo = this.message(-2147483126, 64);
      echo.putInt(12, 2);
      this.send(echo);
      this.sync();
      // The echo of my seat's ready sets its state and deactivates Ready.
      assertEquals(2, this.rules.seats[1].state);
      assertFalse(this.table.buttons[0].active);
   }

   @Test
   public void dealSortsTheHandAndRunsTheClock() throws Exception {
      // First seat 3 is local seat 2: (5 + 3 - 2) % 4.
      this.deal(3, 0);
      assertEquals(27, this.rules.seats[1].cardCount);
      // Ids 0 to 26 hold rank 0 three times and every other rank twice, so the triple sorts first,
      // then the pairs by falling rank.
      assertEquals(0, this.rules.hand[2].rank);

      for(int i = 3; i < 26; ++i) {
         assertTrue(this.rules.hand[i].rank >= this.rules.hand[i + 1].rank);
      }

      assertTrue(this.table.timerRunning);
      assertEquals(2, this.table.turnSeat);
      assertTrue(this.table.menuItems[9].visible);
   }

   @Test
   public void playSendsTheSelectedCardsThatThenLeaveTheHand() throws Exception {
      this.deal(2, 0);
      // Slot 3 is the first card of the rank-12 pair.
      int id = this.rules.hand[3].cardId;
      this.clickCard(3);
      assertTrue(this.table.buttons[2].visible);
      this.clickButton(2);
      Packet play = this.next(523);
      assertEquals(1, play.getInt(16));
      // The play lists 1 card, with its id in the byte at offset 20.
      assertEquals(id, play.getByte(20));
      // The server's echo with seat 2 removes the card from the hand and shows it at local seat 1.
      this.play(2, 3, id);
      assertEquals(26, this.rules.seats[1].cardCount);
      assertEquals(id, this.rules.playedCards[1][0].cardId);

      for(int i = 0; i < 26; ++i) {
         assertTrue(this.rules.hand[i].cardId != id);
      }

   }

   @Test
   public void wrongPlaysShowTheirDialogsAndSendNothing() throws Exception {
      this.deal(1, 0);
      // Server seat 1 leads id 60, which is rank 6, and passes the turn to me.
      this.play(1, 2, 60);
      // Slot 25 holds rank 1, too low for a rank-6 single.
      this.clickCard(25);
      this.clickButton(2);
      this.waitForDialog("您必须出比上家更大的牌！");
      // Deselects slot 25, then picks ranks 12 and 11, which together are not a valid type.
      this.clickCard(25);
      this.clickCard(3);
      this.clickCard(5);
      this.clickButton(2);
      this.waitForDialog("牌型错误，请阅读出牌规则！");
      // Rejected plays send nothing, so busy stays false.
      assertFalse(this.table.busy);
   }

   @Test
   public void passSendsAnEmptyPlay() throws Exception {
      this.deal(1, 0);
      this.play(1, 2, 5);
      this.clickButton(1);
      Packet pass = this.next(523);
      // A pass is 12 bytes after the header, with a count of 0.
      assertEquals(12, pass.getInt(4));
      assertEquals(0, pass.getInt(16));
   }

   @Test
   public void hintSelectsTheNextHigherPlayOrPasses() throws Exception {
      this.deal(1, 0);
      this.play(1, 2, 5);
      this.clickButton(3);
      // Each press offers the next higher single above the led rank 5: first rank 6, then rank 7.
      assertEquals(6, this.selectedRank());
      this.clickButton(3);
      assertEquals(7, this.selectedRank());
      this.play(1, 2, 53);
      this.clickButton(3);
      // Against the big joker the hint finds nothing, so it sends a play of 0 cards.
      assertEquals(0, this.next(523).getInt(16));
   }

   @Test
   public void hintOffersHigherPairsThenBombs() throws Exception {
      // This hand holds four rank-0 cards (0, 13, 26, 39), pairs of ranks 6 and 7, both jokers,
      // and singles.
      this.deal(1, 0, 13, 26, 39, 6, 19, 7, 20, 1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 52, 53, 14, 15, 16, 17, 18, 27, 28);
      // Ids 59 and 72 are both rank 5.
      this.play(1, 2, 59, 72);
      this.clickButton(3);
      assertEquals(6, this.selectedRank());
      this.clickButton(3);
      assertEquals(7, this.selectedRank());
      this.clickButton(3);
      // After the higher pairs comes the rank-0 four-card bomb.
      assertEquals(0, this.selectedRank());
   }

   @Test
   public void otherPlaysPassesAndPreviousPlaysShowAtTheirSeats() throws Exception {
      this.deal(1, 0);
      this.play(1, 2, 7);
      // Server seat 1 is local seat 0.
      assertEquals(7, this.rules.playedCards[0][0].cardId);
      this.play(2, 3);
      this.play(3, 0);
      this.play(0, 1, 8);
      this.play(1, 2);
      assertTrue(this.table.passed[0]);
      assertTrue(this.table.passed[2]);
      // Seat 1's earlier play has moved to its previous-round cards.
      assertEquals(1, this.rules.seatCardCounts[0]);
      assertEquals(7, this.rules.seatCards[0][0].cardId);
      assertEquals(8, this.rules.playedCards[3][0].cardId);
      assertTrue(this.table.newLead[1]);
   }

   @Test
   public void malformedPlaysAreDropped() throws Exception {
      this.deal(1, 0);
      // Claims 2 cards but has room for only one id; the next send claims -1 cards.
      Packet play = this.message(523, 24);
      play.putInt(8, 1);
      play.putInt(12, 2);
      play.putInt(16, 2);
      this.send(play);
      play.putInt(16, -1);
      this.send(play);
      this.sync();
      assertEquals(0, this.rules.seats[0].playedCount);
      assertEquals(27, this.rules.seats[1].cardCount);
      // Both are dropped: nothing is played, the hand stays whole, and the turn stays at local
      // seat 0 from the deal.
      assertEquals(0, this.table.turnSeat);
   }

   @Test
   public void clockRunningOutOnMyTurnAsksTheServerToPlay() throws Exception {
      // With Ready active a timeout sends ready instead, as the game-over test shows.
      this.table.buttons[0].active = false;
      this.deal(2, 0);
      // 31 s past now is beyond the 30 s clock.
      this.table.tick(System.currentTimeMillis() + 31000L);
      Packet trust = this.next(539);
      // The trust request has 2 at offset 8 and my name at offset 12.
      assertEquals(2, trust.getInt(8));
      assertEquals("张三", trust.getString(12, 20));
   }

   @Test
   public void hostingIsConfirmedShownTakenBackAndLimited() throws Exception {
      this.deal(1, 0);
      this.clickMenu(9);
      this.answer("您将进入服务器托管状态,继续吗?");
      assertEquals(2, this.next(539).getInt(8));
      // The reply has result 1, enable 1 and times 1.
      this.hosting(1, 1, 1);
      assertTrue(this.table.selfHosted);
      assertEquals(32, this.rules.seats[1].state);
      this.clickMenu(9);
      this.answer("您将解除服务器托管状态,继续吗?");
      assertEquals(1, this.next(539).getInt(8));
      this.hosting(0, 1, 0);
      // Result 0 shows the refusal alert.
      this.waitForDialog("请求托管失败, 您现在不能托管!");
      // With the count above 3, taking hosting back is refused before any dialog is confirmed.
      this.table.hostingCount = 5;
      this.clickMenu(9);
      this.waitForDialog("您在这局游戏的托管次数超过3，不能再解除托管。");
   }

   @Test
   public void leavingTheTableClosesTheProgram() throws Exception {
      // Another player leaving marks their seat 64, and the program keeps running.
      this.left("p1");
      this.sync();
      assertEquals(64, this.rules.seats[0].state);
      this.clickMenu(5);
      Packet leave = this.next(538);
      // Leave is the 28-byte message with my name at offset 8.
      assertEquals(28, leave.data.length);
      assertEquals("张三", leave.getString(8, 20));
      this.left("张三");
      this.until(() -> !this.program.frame.isDisplayable());
      // -1 means the client has closed its socket.
      assertEquals(-1, this.in.read());
   }

   @Test
   public void watchFlagIsSent() throws Exception {
      this.clickMenu(6);
      Packet flag = this.next(24579);
      // Offset 8 carries my server seat and offset 12 the new flag.
      assertEquals(2, flag.getInt(8));
      assertEquals(1, flag.getInt(12));
      assertEquals(1, this.rules.seats[1].handState);
   }

   @Test
   public void watchingShowsTheWatchedHandScoresAndTakesNoInput() throws Exception {
      // Mode 4 is watching, and the scores apply: 10 times server seat 2.
      this.seat(4, RULES, 0);
      assertTrue(this.rules.spectating);
      assertEquals(20, this.rules.seats[1].totalScore);
      // A hidden deal: every id byte is -1.
      this.deal(1, -1);
      Packet hand = this.message(24579, 23);
      hand.putInt(8, 2);
      hand.putInt(12, 1);
      hand.putInt(16, 3);
      // The watched hand's 3 ids; shown sorted, id 7 (rank 7) comes first.
      hand.putBytes(20, new byte[]{5, 60, 7}, 3);
      this.send(hand);
      this.sync();
      assertEquals(3, this.rules.seats[1].cardCount);
      assertEquals(7, this.rules.hand[0].cardId);
      this.clickCard(0);
      // Clicks are ignored while watching.
      assertFalse(this.rules.hand[0].selected);
   }

   @Test
   public void rejoinReplaysQuietlyAndUnlocksAtTheRoundReset() throws Exception {
      // Two replayed messages follow, so input locks and the scores apply.
      this.seat(1, RULES, 2);
      assertTrue(this.table.inputLocked);
      assertEquals(20, this.rules.seats[1].totalScore);
      this.deal(2, 0);
      this.play(2, 3, 0);
      assertEquals(26, this.rules.seats[1].cardCount);
      assertTrue(this.table.inputLocked);
      // This message, the round reset, unlocks input.
      this.send(this.message(-2147459070, 8));
      this.until(() -> !this.table.inputLocked);
   }

   @Test
   public void refusedPlayShowsItsDialogAndGivesTheTurnBack() throws Exception {
      this.deal(2, 0);
      this.clickCard(3);
      this.clickButton(2);
      this.next(523);
      assertTrue(this.table.busy);
      Packet refused = this.message(-2147483118, 16);
      refused.putInt(8, 2);
      // The refusal names my server seat and code 204.
      refused.putInt(12, 204);
      this.send(refused);
      this.waitForDialog("您必须出比上家更大的牌。");
      this.until(() -> !this.table.busy);
      assertTrue(this.table.buttons[2].visible);
   }

   @Test
   public void noticesAndTextsShowInTheMessageBarOrAsAnAlert() throws Exception {
      this.send(this.notice(1, "公告"));
      // Bar flag 1 puts the text in the message bar; flag 0 shows an alert instead.
      this.until(() -> "公告".equals(this.table.message));
      this.send(this.notice(0, "警告"));
      this.waitForDialog("警告");
   }

   @Test
   public void seatChangesShowOnTheSeatsAndTheHostingMark() throws Exception {
      // Each of these names one seat; the asserts show 32 for p3 and 4 for p0.
      this.send(this.named(554, "p3"));
      this.send(this.named(553, "p0"));
      // Count 2 at offset 16, then 24-byte entries of a 20-byte name and a state, so 张三 gets 32
      // and p1 gets 64.
      Packet states = this.message(-2147483093, 68);
      states.putInt(16, 2);
      states.putBytes(20, TextCodec.encode("张三"), 4);
      states.putInt(40, 32);
      states.putBytes(44, TextCodec.encode("p1"), 2);
      states.putInt(64, 64);
      this.send(states);
      this.sync();
      assertEquals(32, this.rules.seats[2].state);
      assertEquals(4, this.rules.seats[3].state);
      assertEquals(32, this.rules.seats[1].state);
      assertEquals(64, this.rules.seats[0].state);
      assertTrue(this.table.selfHosted);
   }

   @Test
   public void gameOverShowsScoresCountsWinsAndResetsTheTable() throws Exception {
      this.table.buttons[0].active = false;
      this.deal(1, 0);
      // Round scores by server seat at offsets 32 to 44: p0 +1, p1 -1, 张三 +1, p3 -1.
      Packet over = this.message(24585, 48);
      over.putInt(32, 1);
      over.putInt(36, -1);
      over.putInt(40, 1);
      over.putInt(44, -1);
      this.send(over);
      // The box lists local seats from right to top, with totals equal to the scores because all
      // totals were 0.
      this.waitForDialog("右：p1\n得分：-1  合计：-1\n \n下：张三\n得分：1  合计：1\n \n左：p3\n得分：-1  合计：-1\n \n上：p0\n得分：1  合计：1");
      this.until(() -> !this.table.menuItems[9].visible);
      assertTrue(this.table.buttons[0].active);
      assertEquals(1, this.rules.seats[3].player.wins);
      assertEquals(1, this.rules.seats[0].player.losses);
      assertEquals(0, this.table.handView.cardCount);
      // With Ready active again, the timeout sends ready.
      this.table.tick(System.currentTimeMillis() + 31000L);
      this.next(-2147483126);
   }

   @Test
   public void keepAliveGoesOutAfter59Seconds() throws Exception {
      // An update 60 s ahead makes the client send a keep-alive: type 0 with length 0.
      this.rules.update(System.currentTimeMillis() + 60000L);
      assertEquals(0, this.next(0).getInt(4));
   }

   @Test
   public void ruleSettingsDecideWhichPlaysAreValid() throws Exception {
      // Under RULES: a single gives 1, a pair 2, a triple 3, four alike 5, a triple with a pair 4,
      // a same-suit run 7, a mixed run 6 and a run from the ace 6. A joker breaks a run, three
      // linked pairs give 2, and two linked pairs give 0.
      assertEquals(1, this.classify(0));
      assertEquals(2, this.classify(0, 13));
      assertEquals(0, this.classify(0, 1));
      assertEquals(3, this.classify(0, 13, 26));
      assertEquals(5, this.classify(0, 13, 26, 39));
      assertEquals(4, this.classify(0, 13, 26, 1, 14));
      assertEquals(7, this.classify(0, 1, 2, 3, 4));
      assertEquals(6, this.classify(0, 14, 2, 3, 4));
      assertEquals(6, this.classify(11, 25, 0, 1, 2));
      assertEquals(0, this.classify(52, 0, 1, 2, 3));
      assertEquals(2, this.classify(0, 13, 1, 14, 2, 15));
      assertEquals(0, this.classify(0, 13, 1, 14));
      assertEquals(3, this.classify(0, 13, 26, 1, 14, 27, 2, 15, 28));
      // All-zero tokens reject the triple with a pair and the ace-led run, score a same-suit run
      // as 6, and accept two linked pairs as 2.
      this.seat(1, "0 0 0 0 0 0 0 0 0 0 0 0 ", 0);
      assertEquals(0, this.classify(0, 13, 26, 1, 14));
      assertEquals(6, this.classify(0, 1, 2, 3, 4));
      assertEquals(0, this.classify(11, 25, 0, 1, 2));
      assertEquals(2, this.classify(0, 13, 1, 14));
   }

   @Test
   public void compareCardsRanksPlaysOfOneTypeAndBombsAboveAll() {
      assertTrue(this.compare(new int[]{5}, new int[]{3}) > 0);
      assertTrue(this.compare(new int[]{3}, new int[]{5}) < 0);
      // -999 answers plays that cannot be compared, such as a pair against a single.
      assertEquals(-999, this.compare(new int[]{0, 13}, new int[]{5}));
      assertEquals(-999, this.compare(new int[]{1, 14, 2, 15, 3, 16}, new int[]{0, 13}));
      // Four alike beat a single; the reverse gets -999.
      assertEquals(1, this.compare(new int[]{0, 13, 26, 39}, new int[]{12}));
      assertEquals(-999, this.compare(new int[]{12}, new int[]{0, 13, 26, 39}));
      // Five alike beat four alike; id 54 is the second deck's rank-0 card.
      assertEquals(1, this.compare(new int[]{0, 13, 26, 39, 54}, new int[]{1, 14, 27, 40}));
      assertTrue(this.compare(new int[]{1, 14, 27, 40}, new int[]{0, 13, 26, 39}) > 0);
      // A same-suit run beats a mixed run of higher ranks.
      assertEquals(1, this.compare(new int[]{0, 1, 2, 3, 4}, new int[]{5, 19, 7, 8, 9}));
   }

   @Test
   public void stateRuleTokensAndBoundsAreChecked() throws Exception {
      Packet state = this.table.client.statePacket;
      // syncGameState reads statePacket in place, so each case swaps it in. It returns 4 for an
      // accepted state and 0 when a length runs past the packet.
      this.table.client.statePacket = this.state(1, "0 0 0 0 0", 0);
      assertEquals(4, this.rules.syncGameState(new GameStateMessage(1, 0)));
      // Only five tokens leave sameSuitRule as it was.
      assertEquals(1, this.rules.sameSuitRule);
      this.table.client.statePacket = this.state(1, "0 0 0 0 0 1 ", 0);
      assertEquals(4, this.rules.syncGameState(new GameStateMessage(1, 0)));
      assertEquals(0, this.rules.sameSuitRule);
      // A rule length of 1000 runs past the packet.
      state.putInt(20, 1000);
      this.table.client.statePacket = state;
      assertEquals(0, this.rules.syncGameState(new GameStateMessage(1, 0)));
      Packet shortScores = this.state(4, RULES, 0);
      // 40 in place of 44 is rejected.
      shortScores.putInt(24 + RULES.length(), 40);
      this.table.client.statePacket = shortScores;
      assertEquals(0, this.rules.syncGameState(new GameStateMessage(4, 0)));
   }

   /**
    * Returns the rank of every selected hand card, asserting they all share one; returns -1 when
    * none is selected.
    */
   private int selectedRank() {
      int rank = -1;

      for(int i = 0; i < this.rules.seats[1].cardCount; ++i) {
         if(this.rules.hand[i].selected) {
            assertTrue(rank == -1 || rank == this.rules.hand[i].rank);
            rank = this.rules.hand[i].rank;
         }
      }

      return rank;
   }

   private Card[] cards(int... ids) {
      Card[] cards = new Card[ids.length];

      for(int i = 0; i < ids.length; ++i) {
         cards[i] = new Card();
         cards[i].setCard(ids[i]);
      }

      return cards;
   }

   private int classify(int... ids) {
      return this.rules.classify(this.cards(ids), ids.length);
   }

   private int compare(int[] ids, int[] other) {
      return this.rules.compareCards(this.cards(ids), ids.length, this.cards(other), other.length);
   }

   private void clickAt(int x, int y) {
      // dispatchEvent runs the listener at once on this thread, so the click has been handled when
      // it returns.
      this.table.dispatchEvent(new MouseEvent(this.table, MouseEvent.MOUSE_PRESSED, 0L, 0, x, y, 1, false));
   }

   private void clickButton(int button) {
      // The centre of button i: x 290 + 35 + 80i, y 455 + 14.
      this.clickAt(325 + button * 80, 469);
   }

   private void clickMenu(int item) {
      // Inside the item's 100 by 22 box at x 10 + 110 (item - 5), y 4.
      this.clickAt(60 + (item - 5) * 110, 15);
   }

   private void clickCard(int index) {
      // 5 px into the slot's visible strip; y 550 lies inside both a raised and an unraised card.
      this.clickAt(this.rules.hand[index].bounds.x + 5, 550);
   }

   private JOptionPane dialog(String text) {
      for(Window window : Window.getWindows()) {
         if(window.isShowing() && window instanceof JDialog) {
            // JOptionPane builds its dialog with the pane as the first content component.
            JOptionPane pane = (JOptionPane)((JDialog)window).getContentPane().getComponent(0);
            if(text.equals(pane.getMessage())) {
               return pane;
            }
         }
      }

      return null;
   }

   private void waitForDialog(String text) throws Exception {
      this.until(() -> this.dialog(text) != null);
   }

   // Presses yes on the confirm dialog that shows text.
   private void answer(String text) throws Exception {
      this.waitForDialog(text);
      // Setting the value closes the dialog and makes showConfirmDialog return yes.
      SwingUtilities.invokeAndWait(() -> this.dialog(text).setValue(JOptionPane.YES_OPTION));
   }

   private void until(BooleanSupplier condition) throws Exception {
      // Up to 1000 polls 10 ms apart, about 10 s, then the final assert.
      for(int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) {
         Thread.sleep(10L);
      }

      assertTrue(condition.getAsBoolean());
   }

   // The next message from the client of this type; keep-alives are passed over unless asked for.
   private Packet next(int type) throws IOException {
      while(true) {
         Packet header = new Packet(8);
         this.in.readFully(header.data);
         Packet packet = new Packet(8 + header.getInt(4));
         header.getBytes(0, packet.data, 8);
         this.in.readFully(packet.data, 8, packet.data.length - 8);
         // Any type other than the one asked for fails the test.
         if(packet.getInt(0) != 0 || type == 0) {
            assertEquals(type, packet.getInt(0));
            return packet;
         }
      }
   }

   private Packet message(int type, int size) {
      Packet packet = new Packet(size);
      packet.putInt(0, type);
      // The length field counts only the bytes after the 8-byte header.
      packet.putInt(4, size - 8);
      return packet;
   }

   private void send(Packet packet) throws IOException {
      this.out.write(packet.data);
      this.out.flush();
   }

   // Messages are handled in order: once this text shows, all sent before it are handled.
   private void sync() throws Exception {
      // A new number each time, so an older marker still in the bar cannot pass.
      String text = "#" + ++this.marker;
      Packet packet = this.message(4, 12);
      packet.putBytes(8, text.getBytes(), text.length());
      this.send(packet);
      this.until(() -> text.equals(this.table.message));
   }

   private Packet named(int type, String name) {
      Packet packet = this.message(type, 28);
      byte[] bytes = TextCodec.encode(name);
      packet.putBytes(8, bytes, bytes.length);
      return packet;
   }

   // Total scores 10 * server seat.
   private Packet state(int mode, String rules, int replayed) {
      int length = rules.length();
      // Layout: mode at 8, replay count at 12, rule length at 20 and the rules at 24, then an int
      // at 24 + length and four scores from 56 + length.
      Packet state = this.message(3, 72 + length);
      state.putInt(8, mode);
      state.putInt(12, replayed);
      state.putInt(20, length);
      state.putBytes(24, rules.getBytes(), length);
      state.putInt(24 + length, 44);

      for(int s = 0; s < 4; ++s) {
         state.putInt(56 + length + 4 * s, 10 * s);
      }

      return state;
   }

   private void seat(int mode, String rules, int replayed) throws Exception {
      Packet players = this.message(2, 172);
      // My server seat; names go at 12 + 40s, and the info fields are left empty.
      players.putInt(8, 2);

      for(int s = 0; s < 4; ++s) {
         byte[] name = TextCodec.encode(NAMES[s]);
         players.putBytes(12 + 40 * s, name, name.length);
      }

      this.send(players);
      this.send(this.state(mode, rules, replayed));
      this.sync();
   }

   // Deals ids to this player (-1 for a hidden hand, 0 for ids 0 to 26); first is a server seat.
   private void deal(int first, int... ids) throws Exception {
      Packet deal = this.message(524, 79);
      // The first seat goes at offset 44, and 27 id bytes follow from offset 52.
      deal.putInt(44, first);

      for(int i = 0; i < 27; ++i) {
         // Exactly 27 ids are used as given; otherwise a negative first id hides every card, and
         // anything else deals ids 0 to 26.
         deal.putByte(52 + i, (byte)(ids.length == 27?ids[i]:ids[0] < 0?-1:i));
      }

      this.send(deal);
      this.sync();
   }

   private void play(int seat, int next, int... ids) throws Exception {
      Packet play = this.message(523, 20 + 4 * ids.length);
      play.putInt(8, seat);
      play.putInt(12, next);
      play.putInt(16, ids.length);

      for(int i = 0; i < ids.length; ++i) {
         // Each id fills the low byte of a 4-byte slot starting at offset 20.
         play.putByte(20 + 4 * i, (byte)ids[i]);
      }

      this.send(play);
      this.sync();
   }

   private void hosting(int result, int enable, int times) throws Exception {
      // Result at 8, enable and times as bytes at 12 and 14, and my name at 16.
      Packet hosting = this.message(-2147483109, 36);
      hosting.putInt(8, result);
      hosting.putByte(12, (byte)enable);
      hosting.putByte(14, (byte)times);
      byte[] name = TextCodec.encode("张三");
      hosting.putBytes(16, name, name.length);
      this.send(hosting);
      this.sync();
   }

   private void left(String name) throws IOException {
      Packet left = this.message(-2147483110, 32);
      byte[] bytes = TextCodec.encode(name);
      left.putInt(8, 1);
      left.putBytes(12, bytes, bytes.length);
      // Sent without sync, since leaving with my own name closes the program and no marker would
      // ever show.
      this.send(left);
   }

   private Packet notice(int bar, String text) {
      byte[] bytes = TextCodec.encode(text);
      // The size leaves one zero byte after the text, so it ends in a NUL; the bar flag sits at
      // offset 28.
      Packet notice = this.message(549, 37 + bytes.length);
      notice.putInt(28, bar);
      notice.putBytes(36, bytes, bytes.length);
      return notice;
   }
}
