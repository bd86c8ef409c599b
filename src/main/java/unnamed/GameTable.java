/*
 * Draws the table from the GameRules it builds and owns, and turns input into calls on those
 * rules. The constructor sizes the rules' hand, played and previous-round arrays at 27 slots per
 * seat and wires up the mouse and key listeners. The public setters only change fields and
 * repaint; paintComponent reads those fields, the rules' seats and arrays, and the clock deadline
 * on every repaint. Mouse presses try the menu first, then the buttons, then the hand, while keys
 * move a cursor over the hand.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.JPanel;

// The table window: draws the seats, plays, hand, buttons, clock, message bar and hosting mark,
// and turns clicks and keys into the player's actions. Local seats: 0 right, 1 me, 2 left, 3 top.
public final class GameTable extends JPanel {
   public static int cardWidth = 44;
   public static int cardHeight = 62;
   private static final Font FONT = new Font(Font.DIALOG, Font.PLAIN, 14);
   private static final String[] BUTTONS = new String[]{"开始", "不出", "出牌", "提示"};
   private static final String[] RANKS = new String[]{"3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A", "2"};
   private static final String[] SUITS = new String[]{"♦", "♣", "♥", "♠"};
   /**
    * Origins of the seat labels by local seat: right, me, left, top.
    */
   private static final int[] SEAT_X = new int[]{770, 20, 20, 380};
   private static final int[] SEAT_Y = new int[]{230, 500, 230, 40};
   /**
    * Where each local seat's played row starts; each further card is drawn 18 px to the right of
    * the one before.
    */
   private static final int[] PLAY_X = new int[]{560, 330, 150, 330};
   private static final int[] PLAY_Y = new int[]{240, 370, 240, 120};
   public GameClient client;
   public GameRules rules;
   // Buttons: 0 开始 ready, 1 不出 pass, 2 出牌 play, 3 提示 hint.
   public SelectableCard[] buttons = new SelectableCard[4];
   // Menu entries 5 to 9; 9, hosting, shows only while a round runs.
   public SelectableCard[] menuItems = new SelectableCard[10];
   public HandView handView = new HandView();
   public CardLayer cardLayer = new CardLayer();
   public int turnSeat;
   public boolean timerRunning;
   public boolean inputLocked;
   public boolean waiting;
   public boolean busy;
   /**
    * Per local seat: whether the 不出 mark and the 新一轮 mark are drawn at its play spot.
    */
   public boolean[] passed = new boolean[4];
   public boolean[] newLead = new boolean[4];
   public boolean selfHosted;
   public int hostingCount;
   public boolean seatCardsShown;
   String message = "";
   /**
    * Clock end in ms. It is 0 until startTimer runs, so until then every tick is past it.
    */
   private long deadline;
   private boolean hostingShown;
   private boolean allHosted;

   public GameTable() {
      this.setPreferredSize(new Dimension(900, 660));
      this.setBackground(new Color(0, 110, 60));
      this.setFocusable(true);
      // Card.refresh repaints whichever panel was built last.
      Card.view = this;
      this.rules = new GameRules(this);
      this.rules.hand = new Card[27];
      this.rules.playedCards = new Card[4][27];
      this.rules.seatCards = new Card[4][27];

      for(int i = 0; i < 27; ++i) {
         // Hand slots are SelectableCard, which click and paint cast to; played and previous-round
         // cards are plain Card.
         this.rules.hand[i] = new SelectableCard();

         for(int seat = 0; seat < 4; ++seat) {
            this.rules.playedCards[seat][i] = new Card();
            this.rules.seatCards[seat][i] = new Card();
         }
      }

      for(int i = 0; i < 4; ++i) {
         SelectableCard button = new SelectableCard();
         button.active = true;
         button.visible = i == 0;
         // Button i spans x 290 + 80i to 359 + 80i and y 455 to 482; only Ready starts visible.
         button.bounds = new Point(290 + i * 80, 455, 70, 28);
         this.buttons[i] = button;
      }

      // Entries 0 to 4 stay null, so every loop over menuItems starts at 5. Entries are never made
      // active, so only visible is tested.
      for(int i = 5; i < 10; ++i) {
         SelectableCard item = new SelectableCard();
         item.visible = i != 9;
         item.bounds = new Point(10 + (i - 5) * 110, 4, 100, 22);
         this.menuItems[i] = item;
      }

      this.addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent event) {
            GameTable.this.click(event.getX(), event.getY());
         }
      });
      this.addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent event) {
            GameTable.this.key(event.getKeyCode());
         }
      });
   }

   public final void showMessage(String text) {
      this.message = text;
      this.repaint();
   }

   // The clock counts down 30 s at the seat to play; when it runs out the rules act for me.
   public final void tick(long now) {
      this.repaint();
      if(now >= this.deadline) {
         // The rules decide what a timeout does; the game-over test shows it sending ready while
         // Ready is active.
         this.rules.onTurnTimeout();
      }

   }

   public final void startTimer() {
      this.deadline = System.currentTimeMillis() + 30000L;
   }

   public final void stopTimer() {
      // The clock is drawn only while timerRunning.
   }

   public final void setTurn(int seat) {
      this.turnSeat = seat;
   }

   /**
    * Every part repaints the whole panel.
    */
   public final void refresh(int part) {
      this.repaint();
   }

   public final void playSound(int sound) {
      // Every sound id gives the same system beep.
      Toolkit.getDefaultToolkit().beep();
   }

   public final void resetHosting() {
      this.selfHosted = false;
      this.hostingShown = false;
      this.allHosted = false;
      this.repaint();
   }

   public final void clearTable() {
      for(int i = 0; i < 4; ++i) {
         this.passed[i] = false;
         this.newLead[i] = false;
      }

      this.repaint();
   }

   public final void refreshSeats() {
      for(int i = 0; i < 4; ++i) {
         // Paint shows totalScore and cardCount only through these texts, so they must be rebuilt
         // after a change; all four seats must exist.
         this.rules.seats[i].updateScore();
         this.rules.seats[i].updateHand();
      }

      this.repaint();
   }

   public final void beginTurn() {
      // Shows Pass, Play and Hint; Ready keeps its state.
      for(int i = 1; i < 4; ++i) {
         this.buttons[i].visible = true;
      }

   }

   // Lays out the first count hand slots in a row.
   public final void setHandCount(int count) {
      // Cards overlap with a 24 px step and the row is centred: 27 cards start at x (900 - 44 -
      // 624) / 2 = 116, and the last one ends at 740 + 44 = 784.
      int x = (900 - cardWidth - (count - 1) * 24) / 2;

      for(int i = 0; i < count; ++i) {
         this.rules.hand[i].bounds = new Point(x + i * 24, 520, cardWidth, cardHeight);
      }

      this.repaint();
   }

   public final void hideButtons() {
      for(int i = 1; i < 4; ++i) {
         this.buttons[i].visible = false;
      }

   }

   public final void showHosting(boolean shown) {
      this.hostingShown = shown;
      this.repaint();
   }

   public final void setAllHosted(boolean all) {
      this.allHosted = all;
      this.repaint();
   }

   public final void resetRound() {
      // Clearing busy and the hand count lets clicks through again and leaves no slots to draw or
      // hit.
      this.rules.resetSeatStates(true);
      this.resetHosting();
      this.waiting = false;
      this.busy = false;
      this.handView.cardCount = 0;
   }

   public final void pressButton(Card button, int source) {
      if(button == this.buttons[0]) {
         // waiting records whether the ready message went out; while it is set, 等待开始… is added to
         // the rules line.
         this.waiting = this.rules.sendReady();
      } else if(button == this.buttons[1]) {
         // Deselecting first makes sendPlay send a play of 0 cards, as passSendsAnEmptyPlay
         // checks.
         this.rules.deselectAll();
         this.busy = this.rules.sendPlay();
      } else if(button == this.buttons[2]) {
         // A play that fails validation is not sent and leaves busy false, so the player can
         // choose again. A play that is sent sets busy, which blocks clicks and keys.
         this.busy = this.rules.validatePlay() && this.rules.sendPlay();
      } else if(this.rules.showHint()) {
         this.buttons[2].visible = true;
      }

      this.repaint();
   }

   // A confirm dialog's yes: 8 lets the server play for me, 9 takes it back.
   public final void confirmed(int id) {
      // Only id 8 starts hosting; any other yes sends trust choice 1, which the tests use to take
      // hosting back.
      if(id == 8) {
         this.rules.showHostingDialog(true, true);
      } else {
         this.rules.sendTrustChoice(1);
      }

   }

   private final void menu(int item) {
      switch(item) {
      case 5:
         this.rules.sendLeave();
         break;
      case 6:
         // Flips handState between 0 and 1 and keeps the new value only if sendWatchFlag reports
         // that the message went out. A value of 1 lets watchers see the hand, so the label then
         // offers to forbid it.
         int flag = 1 - this.rules.seats[1].handState;
         if(this.rules.sendWatchFlag(flag == 1)) {
            this.rules.seats[1].handState = flag;
         }
         break;
      case 7:
         this.seatCardsShown = !this.seatCardsShown;
         break;
      case 8:
         // Closes the socket and every window, which ends the program.
         TextCodec.instance.close();
         break;
      default:
         // Item 9 asks to start hosting when not hosted, and to stop otherwise.
         this.rules.showHostingDialog(!this.selfHosted, false);
      }

      this.repaint();
   }

   private final void click(int x, int y) {
      // The menu is tested before the lock checks, so leave, quit and hosting still work while
      // input is locked, busy or watching.
      for(int i = 5; i < 10; ++i) {
         if(this.menuItems[i].visible && this.menuItems[i].bounds.contains(x, y)) {
            this.menu(i);
            return;
         }
      }

      if(this.inputLocked || this.busy || this.rules.spectating) {
         return;
      }

      for(int i = 0; i < 4; ++i) {
         SelectableCard button = this.buttons[i];
         if(button.active && button.visible && button.bounds.contains(x, y)) {
            this.pressButton(button, 0);
            return;
         }
      }

      // The top card under the point; a selected card is drawn 20 higher.
      for(int i = this.handView.cardCount - 1; i >= 0; --i) {
         Card card = this.rules.hand[i];
         // Slots are painted in index order, so scanning down from the last slot hits the card on
         // top. A selected card at y 520 is drawn at 500, and a press at y 505 is tested as 525,
         // inside 520 to 581.
         if(((SelectableCard)card).active && card.bounds.contains(x, y + (card.selected?20:0))) {
            this.select(i);
            return;
         }
      }

   }

   private final void key(int code) {
      // Keys act only while the hand has focus and at least one card, which keeps the clamps below
      // within 0 to cardCount - 1.
      if(this.inputLocked || this.busy || this.rules.spectating || this.cardLayer.focus != this.handView || this.handView.cardCount == 0) {
         return;
      }

      if(code == KeyEvent.VK_LEFT) {
         this.handView.setCursor(Math.max(0, this.handView.cursor - 1));
      } else if(code == KeyEvent.VK_RIGHT) {
         this.handView.setCursor(Math.min(this.handView.cardCount - 1, this.handView.cursor + 1));
      } else if(code == KeyEvent.VK_SPACE) {
         this.select(this.handView.cursor);
      }

      this.repaint();
   }

   // Play shows on my turn once cards are selected.
   private final void select(int index) {
      this.rules.hand[index].setSelected(!this.rules.hand[index].selected);
      // Before my turn, or before the round starts, selecting leaves Play as it was.
      if(this.turnSeat == 1 && this.rules.roundStarted) {
         this.buttons[2].visible = this.rules.hasSelectedCards();
      }

      this.repaint();
   }

   protected final void paintComponent(Graphics g) {
      super.paintComponent(g);
      g.setFont(FONT);
      // Labels for menu entries 5 to 9, read by index i - 5.
      String[] labels = new String[]{"离开(托管)", this.rules.seats[1].handState == 1?"禁止旁观看牌":"允许旁观看牌", "上轮出牌", "退出", this.selfHosted?"取消托管":"托管"};

      for(int i = 5; i < 10; ++i) {
         if(this.menuItems[i].visible) {
            this.drawBox(g, this.menuItems[i].bounds, labels[i - 5]);
         }
      }

      g.setColor(Color.WHITE);
      g.drawString("规则：同花顺" + (this.rules.sameSuitRule == 1?"有":"无") + "  三带二" + (this.rules.tripleWithPairRule == 1?"有":"无") + (this.rules.spectating?"  旁观中":"") + (this.waiting?"  等待开始…":""), 580, 20);

      for(int s = 0; s < 4; ++s) {
         Seat seat = this.rules.seats[s];
         // Seats without a player, as before the seat list arrives, are not drawn.
         if(seat.player == null) {
            continue;
         }

         g.setColor(Color.WHITE);
         int x = SEAT_X[s];
         int y = SEAT_Y[s];
         g.drawString(seat.name + " " + this.stateText(seat.state), x, y);
         g.drawString(seat.info, x, y + 18);
         g.drawString(seat.scoreText, x, y + 36);
         g.drawString(seat.handText, x, y + 54);
         if(this.timerRunning && this.turnSeat == s) {
            g.setColor(Color.YELLOW);
            // Whole seconds left, never below 0: 12.9 s shows as 12.
            g.drawString("时钟：" + Math.max(0L, (this.deadline - System.currentTimeMillis()) / 1000L), x, y + 72);
         }

         if(this.newLead[s]) {
            g.drawString("新一轮", PLAY_X[s], PLAY_Y[s] - 6);
         }

         if(this.passed[s]) {
            g.drawString("不出", PLAY_X[s], PLAY_Y[s] + 30);
         }

         for(int i = 0; i < seat.playedCount; ++i) {
            this.drawCard(g, this.rules.playedCards[s][i], PLAY_X[s] + i * 18, PLAY_Y[s]);
         }

         // While menu 7 has it on, a seat's previous-round cards show as text below its played
         // row.
         if(this.seatCardsShown && this.rules.seatCardCounts[s] > 0) {
            String text = "上轮：";

            for(int i = 0; i < this.rules.seatCardCounts[s]; ++i) {
               text = text + this.label(this.rules.seatCards[s][i]) + " ";
            }

            g.setColor(Color.WHITE);
            g.drawString(text, PLAY_X[s], PLAY_Y[s] + cardHeight + 16);
         }
      }

      for(int i = 0; i < this.handView.cardCount; ++i) {
         Card card = this.rules.hand[i];
         if(((SelectableCard)card).active) {
            // Selected cards are drawn 20 px higher, matching the hit test in click.
            this.drawCard(g, card, card.bounds.x, card.bounds.y - (card.selected?20:0));
         }
      }

      // After the hand shrinks, the cursor may lie past it; the bar is then skipped.
      if(this.cardLayer.focus == this.handView && this.handView.cursor < this.handView.cardCount) {
         g.setColor(Color.YELLOW);
         g.fillRect(this.rules.hand[this.handView.cursor].bounds.x, 520 + cardHeight + 4, 20, 4);
      }

      for(int i = 0; i < 4; ++i) {
         SelectableCard button = this.buttons[i];
         // Buttons are hidden while watching, matching the lock in click.
         if(button.active && button.visible && !this.rules.spectating) {
            this.drawBox(g, button.bounds, BUTTONS[i]);
         }
      }

      g.setColor(Color.ORANGE);
      if(this.hostingShown) {
         g.drawString("托管中", 20, 600);
      }

      if(this.allHosted) {
         g.drawString("全部托管", 80, 600);
      }

      g.setColor(Color.WHITE);
      g.drawString(this.message, 10, 648);
   }

   private final String stateText(int state) {
      // Only these exact states get a word; 0, 1 and any other value show nothing.
      switch(state) {
      case 2:
         return "准备";
      case 4:
         return "离线";
      case 32:
         return "托管";
      case 64:
         return "离开";
      default:
         return "";
      }
   }

   private final String label(Card card) {
      // setCard gives the jokers suits 52 and 53. This must be called only for a set card, because
      // suit -1 has no symbol.
      if(card.suit >= 52) {
         return card.suit == 52?"小王":"大王";
      } else {
         return SUITS[card.suit] + RANKS[card.rank];
      }
   }

   private final void drawCard(Graphics g, Card card, int x, int y) {
      g.setColor(card.cardId < 0?Color.GRAY:Color.WHITE);
      g.fillRect(x, y, cardWidth, cardHeight);
      g.setColor(Color.BLACK);
      g.drawRect(x, y, cardWidth, cardHeight);
      if(card.cardId >= 0) {
         // Even suits (♦, ♥ and the small joker) are drawn red.
         g.setColor(card.suit % 2 == 0?Color.RED:Color.BLACK);
         String label = this.label(card);
         // The first character is the suit symbol and the rest is the rank, so 10 keeps both
         // digits and a joker shows 小 over 王.
         g.drawString(label.substring(0, 1), x + 3, y + 16);
         g.drawString(label.substring(1), x + 3, y + 32);
      }

   }

   private final void drawBox(Graphics g, Point bounds, String text) {
      g.setColor(Color.LIGHT_GRAY);
      g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
      g.setColor(Color.BLACK);
      g.drawString(text, bounds.x + 6, bounds.y + bounds.height - 7);
   }

   // The view of my hand: how many slots it draws and the key cursor.
   public static final class HandView {
      public int cardCount;
      /**
       * An index into the hand; setCursor does not clamp it, so key does.
       */
      public int cursor;

      public final void setCursor(int cursor) {
         this.cursor = cursor;
      }

      public final void resetView() {
         this.cursor = 0;
      }
   }

   // The layer the cards lie on; the view it focuses takes the arrow keys.
   public static final class CardLayer {
      /**
       * key acts only while this is the table's own handView.
       */
      public HandView focus;

      public final void setFocus(HandView view) {
         this.focus = view;
      }
   }
}
