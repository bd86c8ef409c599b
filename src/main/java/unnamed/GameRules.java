/*
 * Keeps the client-side state of a four-seat card game and answers the server's messages:
 * handleMessage picks a handler by packet type, and each handler reads fixed offsets from the
 * packet, updates the Seat objects and the local hand, then redraws through the GameTable.
 * Outgoing play, ready, leave and hosting requests are built here as fixed-layout packets.
 * classify, compareCards and showHint check a selected play against the last one on the table and
 * build a cycling list of suggested plays from the hand. syncGameState has to run first, because
 * it fills each seat's server seat number, which toLocalSeat needs. The hand, playedCards and
 * seatCards arrays are not created in this class and must be assigned before any deal or play
 * message arrives.
 */
package unnamed;

public final class GameRules implements MessageHandler {
   /**
    * Current stage number; onDealCards and onCardsPlayed set it to 7, which is the only stage in
    * which showHint builds hints.
    */
   public int stage;
   /**
    * Four seats indexed by the local seat numbers that toLocalSeat returns; the code uses index 1
    * for this client's own seat throughout.
    */
   public Seat[] seats;
   /**
    * Set in syncGameState when the message mode is above 3; most handlers then skip button, focus
    * and timer work.
    */
   public boolean spectating;
   /**
    * Raised in syncGameState when the message has pending items; cleared by a text message, a
    * round reset or game over. While it is set, onCardsPlayed does not refresh or play a sound,
    * and syncGameState copies the score block.
    */
   public boolean pendingReport;
   public boolean resetReceived;
   /**
    * Local player's cards; only the first seats[1].cardCount slots are in play, and the hint code
    * expects those slots sorted so that equal ranks are adjacent.
    */
   public Card[] hand;
   /**
    * Last cards played by each local seat; lastPlay points at one of these rows.
    */
   public Card[][] playedCards;
   /**
    * How many of a seat's previous cards are kept in seatCards for display; set in onCardsPlayed
    * and cleared by resetSeatCards.
    */
   public int[] seatCardCounts;
   /**
    * Display copy of a seat's previous play, filled in onCardsPlayed when that seat is the next to
    * act.
    */
   public Card[][] seatCards;
   public boolean roundStarted = false;
   /**
    * Local seat that leads the round, read in onDealCards; canPlayAll uses it for the first play
    * of a round.
    */
   public int startSeat;
   /**
    * Sort offset passed to Card.sort for the hand only; sortCards always uses 0.
    */
   public int offset = 0;
   /**
    * Scratch buffer of 27 slots that collectSelected fills and validatePlay classifies; it is
    * reused on every check.
    */
   private Card[] selected;
   /**
    * Per-seat values read from the score block in syncGameState, indexed by local seat.
    */
   private int[] scores;
   private GameTable table;
   /**
    * Time of the last keep-alive or state sync; update compares the clock against it.
    */
   private long lastTick;
   /**
    * Holds the same array object as playedCards[seat], not a copy, so it changes whenever that
    * seat's row is refilled.
    */
   public Card[] lastPlay;
   public int lastPlayCount;
   /**
    * Number of valid entries in hints; addHint refuses to add more than 27.
    */
   public int hintCount;
   public HintGroup[] hints;
   /**
    * Set by every play message so that the next showHint rebuilds the list instead of cycling the
    * old one.
    */
   public boolean hintsDirty;
   /**
    * Position in the hint list; showHint sets it to -1 after a rebuild and advances it by one on
    * each call, wrapping to 0.
    */
   public int hintIndex;
   /**
    * Counts play messages, passes included; onCardsPlayed resets it to 0 once every seat's played
    * count is zero, and uses a value above 4 to flag a new lead.
    */
   public int passCount;
   /**
    * Rule values from tokens 5 to 8 of the rules text; 1 enables same-suit straights (type 7) and
    * triple-with-pair (type 4) in classify.
    */
   public int sameSuitRule = 0;
   public int tripleWithPairRule = 0;
   /**
    * When this is not 1, straights may not contain rank 12, and sequence hints may not reach below
    * rank 0.
    */
   private int wildRule = 1;
   private int sequenceRule = 1;

   /**
    * Only seats, hints and the selection buffer are allocated here; the sizes 4 and 27 match the
    * seat count and the 27-card hand dealt in onDealCards.
    */
   public GameRules(GameTable table) {
      this.table = table;
      this.scores = new int[4];
      this.seats = new Seat[4];

      for(int i = 0; i < this.seats.length; ++i) {
         this.seats[i] = new Seat();
      }

      this.selected = new Card[27];
      this.hintsDirty = true;
      this.hints = new HintGroup[27];

      for(int i = 0; i < 27; ++i) {
         this.hints[i] = new HintGroup();
      }

      this.seatCardCounts = new int[4];
   }

   /**
    * handled starts as true, so types that no case lists are still reported as handled; each
    * listed case returns whatever its handler returns.
    */
   public final boolean handleMessage(int type, Packet packet) {
      boolean handled = true;
      switch(type) {
      case -2147483110:
         handled = this.onHostingExit(packet);
         break;
      case -2147483109:
         handled = this.onHostingChanged(packet);
         break;
      case -2147483126:
         handled = this.onSeatReady(packet);
         break;
      case -2147483118:
         handled = this.onPlayError(packet);
         break;
      case -2147483093:
         handled = this.onSeatFlags(packet);
         break;
      case -2147459070:
         handled = this.onRoundReset(packet);
         break;
      case 523:
         handled = this.onCardsPlayed(packet);
         break;
      case 524:
         handled = this.onDealCards(packet);
         break;
      case 549:
         handled = this.onNotice(packet);
         break;
      case 553:
         handled = this.onSeatTrust(packet, false);
         break;
      case 554:
         handled = this.onSeatTrust(packet, true);
         break;
      case 24579:
         handled = this.onCardsSync(packet);
         break;
      case 24585:
         handled = this.onGameOver(packet);
      }

      return handled;
   }

   /**
    * Any text from the server is shown on the table and also ends the wait for a pending report.
    */
   public final void onTextMessage(int code, String text) {
      this.table.showMessage(text);
      this.pendingReport = false;
   }

   public final void onIdle() {
   }

   /**
    * Called with the current time in milliseconds; the keep-alive check and the timer tick are
    * independent.
    */
   public final void update(long now) {
      // Example: lastTick 1000 and now 60500 gives 59500 > 59000, so one keep-alive is sent and
      // lastTick becomes 60500.
      if(now - this.lastTick > 59000L) {
         if(this.table.client.connection != null) {
            this.table.client.connection.sendKeepAlive();
         }

         // lastTick moves forward even when there is no connection, so the next attempt comes 59 s
         // later rather than on every call.
         this.lastTick = now;
      }

      if(this.table.timerRunning) {
         this.table.tick(now);
      }

   }

   public final void onTimer(int id, long time) {
   }

   /**
    * Runs the local player's default action when the turn timer expires.
    */
   public final void onTurnTimeout() {
      // Runs only for the local player's unlocked turn when not spectating, and stops the timer
      // first.
      if(!this.spectating) {
         if(this.table.turnSeat == 1) {
            if(!this.table.inputLocked) {
               this.setTimerRunning(false);
               // If buttons[0] is active it is pressed with code 1001; otherwise
               // showHostingDialog(true, true) skips the confirm dialog and sends trust choice 2
               // at once.
               if(this.table.buttons[0].active) {
                  this.table.pressButton(this.table.buttons[0], 1001);
               } else {
                  this.showHostingDialog(true, true);
               }

            }
         }
      }
   }

   // Converts a server seat number to a seat relative to this player, who always sits at 1.
   public final int toLocalSeat(int serverSeat) {
      // Adding 4 keeps the left side of % non-negative for server seats 0 to 3; e.g.
      // seats[0].serverSeat 2 and server seat 1 give (4+1-2)%4 = 3.
      return (4 + serverSeat - this.seats[0].serverSeat) % 4;
   }

   /**
    * Walks all 27 slots rather than only cardCount, so selections left on slots beyond the live
    * hand are cleared as well.
    */
   public final void deselectAll() {
      for(int i = 0; i < 27; ++i) {
         if(this.hand[i].selected) {
            this.hand[i].setSelected(false);
         }
      }

   }

   /**
    * Checks only the live part of the hand, the first seats[1].cardCount slots.
    */
   public final boolean hasSelectedCards() {
      for(int i = 0; i < this.seats[1].cardCount; ++i) {
         if(this.hand[i].selected) {
            return true;
         }
      }

      return false;
   }

   public final void resetPlayedCounts() {
      for(int i = 0; i < 4; ++i) {
         this.seats[i].playedCount = 0;
      }

   }

   public final void resetSeatStates(boolean flag) {
      for(int i = 0; i < this.seats.length; ++i) {
         this.seats[i].state = 0;
      }

   }

   public final void sortHand(int count) {
      Card.sort(this.hand, count, this.offset);
   }

   public final void sortCards(Card[] cards, int count) {
      Card.sort(cards, count, 0);
   }

   /**
    * Sends the ids of the selected cards in the live hand as one play message; the server answers
    * with a play message (523) or an error (onPlayError).
    */
   public final boolean sendPlay() {
      int count = 0;
      int[] ids = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

      for(int i = 0; i < this.seats[1].cardCount; ++i) {
         if(this.hand[i].selected) {
            ids[count] = this.hand[i].cardId;
            ++count;
         }
      }

      // Layout: type at 0, body length at 4 (total minus the 8-byte header), seat at 8, -1 at 12,
      // count at 16, then one id per 4-byte slot. Example: 3 cards give a 32-byte packet, length
      // 24, ids at 20, 24 and 28.
      Packet packet = new Packet(20 + count * 4);
      packet.putInt(0, 523);
      packet.putInt(4, 12 + count * 4);
      packet.putInt(8, this.seats[1].serverSeat);
      packet.putInt(12, -1);
      packet.putInt(16, count);

      for(int i = 0; i < count; ++i) {
         packet.putByte(20 + i * 4, (byte)ids[i]);
      }

      return this.table.client.connection.send(packet, -1);
   }

   /**
    * Sends type 24579 with the local server seat and the flag as 1 or 0; the same type is handled
    * by onCardsSync when it comes back.
    */
   public final boolean sendWatchFlag(boolean enable) {
      // Nothing is sent while spectating.
      if(this.spectating) {
         return false;
      } else {
         // 20-byte packet whose length field of 12 counts the bytes after the 8-byte header.
         Packet packet = new Packet(20);
         packet.putInt(0, 24579);
         packet.putInt(4, 12);
         packet.putInt(8, this.seats[1].serverSeat);
         packet.putInt(12, enable?1:0);
         packet.putInt(16, 0);
         return this.table.client.connection.send(packet, -1);
      }
   }

   /**
    * Tells the server the local seat is ready; the server's reply of the same type goes to
    * onSeatReady.
    */
   public final boolean sendReady() {
      Packet packet = new Packet(64);
      packet.putInt(0, -2147483126);
      packet.putInt(4, 56);
      packet.putInt(8, 1);
      packet.putInt(12, this.seats[1].serverSeat);
      packet.putInt(16, this.seats[1].handState);

      // Eleven zero ints at offsets 20 to 60 fill the packet up to its 64 bytes, matching the
      // length field 56 plus the 8-byte header.
      for(int i = 0; i < 11; ++i) {
         packet.putInt(20 + i * 4, 0);
      }

      return this.table.client.connection.send(packet, -1);
   }

   /**
    * The encoded name starts at offset 8, and sendRaw always sends exactly 28 bytes, which leaves
    * 20 bytes for the name.
    */
   public final void sendLeave() {
      Packet packet = new Packet(28);
      packet.putInt(0, 538);
      packet.putInt(4, 20);
      byte[] name = TextCodec.encode(this.seats[1].name);
      packet.putBytes(8, name, name.length);
      this.table.client.connection.sendRaw(packet.data, 0, 28);
   }

   /**
    * The choice int sits at 8 and the name at 12; 32 bytes are always sent. onTurnTimeout and
    * showHostingDialog send choice 2.
    */
   public final void sendTrustChoice(int choice) {
      Packet packet = new Packet(32);
      packet.putInt(0, 539);
      packet.putInt(4, 24);
      packet.putInt(8, choice);
      byte[] name = TextCodec.encode(this.seats[1].name);
      packet.putBytes(12, name, name.length);
      this.table.client.connection.sendRaw(packet.data, 0, 32);
   }

   /**
    * Moves every display card of all four seats to position 108 with a zero-origin card-sized
    * rectangle and zeroes each seat's count, so no previous plays remain on screen.
    */
   public final void resetSeatCards() {
      for(int seat = 0; seat < 4; ++seat) {
         for(int i = 0; i < 27; ++i) {
            this.seatCards[seat][i].moveTo(108, new Point(0, 0, GameTable.cardWidth, GameTable.cardHeight), false);
         }

         this.seatCardCounts[seat] = 0;
         this.table.seatCardsShown = false;
      }

   }

   /**
    * Does nothing while spectating. Entering without confirmation opens a confirm dialog with the
    * table as listener and id 8; entering with confirmation sends trust choice 2; leaving opens a
    * confirm dialog with id 9.
    */
   public final void showHostingDialog(boolean enter, boolean confirmed) {
      if(!this.spectating) {
         Dialog dialog;
         if(enter) {
            if(!confirmed) {
               dialog = new Dialog();
               dialog.confirm("提示", "您将进入服务器托管状态,继续吗?", this.table, 8);
            } else {
               this.sendTrustChoice(2);
            }
         } else {
            // Once the accumulated hosting count from onHostingChanged is above 4, an alert and
            // sound 7 are shown instead of the leave dialog.
            if(this.table.hostingCount > 4) {
               dialog = new Dialog();
               dialog.alert("提示", "您在这局游戏的托管次数超过3，不能再解除托管。");
               this.table.playSound(7);
               return;
            }

            dialog = new Dialog();
            dialog.confirm("提示", "您将解除服务器托管状态,继续吗?", this.table, 9);
         }

      }
   }

   /**
    * Returns 0 when the state packet is malformed and 4 otherwise; lastTick is refreshed first so
    * update does not send a keep-alive right after a sync.
    */
   public final synchronized int syncGameState(GameStateMessage message) {
      this.lastTick = System.currentTimeMillis();
      Packet state = this.table.client.statePacket;
      // Modes above 3 make this client a spectator, which many handlers use to skip UI and input
      // work.
      if(message.mode > 3) {
         this.spectating = true;
      } else {
         this.spectating = false;
      }

      // The length field at offset 4 is used below to tell whether a score block follows the rules
      // text.
      int length = state.getInt(4);
      boolean[] filled = new boolean[]{false, false, false, false};

      for(int i = 0; i < 4; ++i) {
         filled[i] = false;
      }

      for(int i = 0; i < 4; ++i) {
         this.seats[i].serverSeat = this.table.client.players[i].seat;
         this.seats[i].name = this.table.client.players[i].name;
         this.seats[i].player = this.table.client.players[i];
         this.seats[i].totalScore = 0;
         this.seats[i].updateScore();
         filled[i] = true;
         this.seats[i].info = this.table.client.players[i].info;
      }

      for(int i = 0; i < 4; ++i) {
         if(false == filled[i]) {
            return 0;
         }
      }

      // The rules text length at offset 20 must fit within the data after offset 24, otherwise the
      // sync fails with 0.
      int ruleLength = state.getInt(20);
      if(ruleLength < 0 || ruleLength > state.data.length - 24) {
         return 0;
      }

      // The rules text is a space or NUL separated list of numbers; only tokens 5 to 8 change
      // fields here.
      if(ruleLength != 0) {
         byte[] rules = new byte[ruleLength];
         state.getBytes(24, rules, ruleLength);
         this.parseToken(rules, ruleLength, 1);
         this.parseToken(rules, ruleLength, 2);
         this.parseToken(rules, ruleLength, 3);
         this.parseToken(rules, ruleLength, 4);
         // -1 means the token is absent and the field keeps its value (wildRule and sequenceRule
         // start at 1, sameSuitRule and tripleWithPairRule at 0).
         int value = this.parseToken(rules, ruleLength, 5);
         if(value != -1) {
            this.sameSuitRule = value;
         }

         value = this.parseToken(rules, ruleLength, 6);
         if(value != -1) {
            this.wildRule = value;
         }

         value = this.parseToken(rules, ruleLength, 7);
         if(value != -1) {
            this.sequenceRule = value;
         }

         value = this.parseToken(rules, ruleLength, 8);
         if(value != -1) {
            this.tripleWithPairRule = value;
         }

         this.parseToken(rules, ruleLength, 9);
         this.parseToken(rules, ruleLength, 10);
         this.parseToken(rules, ruleLength, 11);
         this.parseToken(rules, ruleLength, 12);
      }

      // Stays set until a text message, round reset or game over clears it.
      if(message.pendingCount > 0) {
         this.pendingReport = true;
      }

      // Input stays locked until onRoundReset unlocks it.
      if(this.table.client.spectating || this.table.client.reconnecting) {
         this.table.inputLocked = true;
      }

      int scoreLength;
      // The score block length sits right after the rules text at 24+ruleLength and its bytes
      // follow 4 bytes later; e.g. a 10-byte rules text puts the length at 34 and the data at 38.
      if(length > 24 + ruleLength && state.data.length - 28 >= ruleLength && (scoreLength = state.getInt(24 + ruleLength)) != 0) {
         if(scoreLength < 0 || scoreLength > state.data.length - 28 - ruleLength) {
            return 0;
         }

         byte[] scoreData = new byte[scoreLength];
         state.getBytes(24 + ruleLength + 4, scoreData, scoreLength);
         Packet scorePacket = new Packet(scoreLength);
         scorePacket.putBytes(0, scoreData, scoreLength);
         if(this.spectating || this.pendingReport) {
            if(scoreLength < 44) {
               return 0;
            }

            // Each seat reads its values by server seat number: score at 12+4s and total at 28+4s.
            // Server seat 3 reads up to byte 44, which is why fewer than 44 bytes fails.
            for(int i = 0; i < 4; ++i) {
               short serverSeat = this.seats[i].serverSeat;
               this.scores[i] = scorePacket.getInt(12 + serverSeat * 4);
               this.seats[i].totalScore = scorePacket.getInt(28 + serverSeat * 4);
               this.seats[i].updateScore();
            }

            return 4;
         }
      }

      return 4;
   }

   /**
    * Takes played cards out of the local hand; onCardsPlayed calls it before lowering
    * seats[1].cardCount, so cardCount-i-1 is still a slot of the old live hand.
    */
   public final void removePlayed(Card[] played, int count) {
      // When spectating with handState 0 only the last count slots are deactivated; card ids are
      // left as they are.
      if(this.spectating && this.seats[1].handState == 0) {
         for(int i = 0; i < count; ++i) {
            ((SelectableCard)this.hand[this.seats[1].cardCount - i - 1]).active = false;
         }

      } else {
         // Each played card found in the hand takes the id of the card in the tail slot, and that
         // tail slot is cleared to -1 and made inactive. Example: cardCount 10 and a played card
         // in slot 3 with i 0 moves slot 9's id into slot 3 and empties slot 9.
         for(int i = 0; i < count; ++i) {
            for(int j = 0; j < 27; ++j) {
               if(this.hand[j].cardId == played[i].cardId) {
                  int lastId = this.hand[this.seats[1].cardCount - i - 1].cardId;
                  this.hand[j].setCard(lastId);
                  this.hand[this.seats[1].cardCount - i - 1].setCard(-1);
                  ((SelectableCard)this.hand[this.seats[1].cardCount - i - 1]).active = false;
               }
            }
         }

      }
   }

   /**
    * Acts only when the running state changes, so repeated stops or starts do not restart the
    * timer or redraw.
    */
   public final void setTimerRunning(boolean running) {
      if(this.table.timerRunning != running) {
         if(running) {
            this.table.startTimer();
            this.table.timerRunning = true;
         } else {
            this.table.stopTimer();
            this.table.timerRunning = false;
         }

         this.table.refresh(1);
      }
   }

   /**
    * Spectating clients only record the stage number; the timer and turn are left alone.
    */
   public final void setStage(int stage) {
      this.stage = stage;
      // When not spectating, every stage change stops the timer first.
      if(!this.spectating) {
         this.setTimerRunning(false);
         // Stage 7 leaves the timer stopped for the caller to restart; stage 8 recurses into stage
         // 1, so the stored stage ends as 1 and the turn passes to local seat 1.
         switch(stage) {
         case 1:
            this.table.setTurn(1);
            this.setTimerRunning(true);
            break;
         case 7:
            break;
         case 8:
            this.setStage(1);
         }

      }
   }

   // Returns the index-th (1-based) number in a space or NUL separated list, or -1 if there are fewer.
   private final int parseToken(byte[] data, int length, int index) {
      // start and end mark the token before the latest separator. Example: "12 5 0" with index 2
      // sees separators at 2 and 4, giving start 3 and end 4, so it returns 5.
      int start = 0;
      int end = 0;
      int found = 0;

      int pos;
      for(pos = 0; pos < length; ++pos) {
         if(data[pos] == 32 || data[pos] == 0) {
            start = end;
            if(found != 0) {
               start = end + 1;
            }

            end = pos;
            ++found;
         }

         if(found == index) {
            break;
         }
      }

      if(pos >= length) {
         end = length;
      }

      // A token must be followed by a separator to be counted; "12 5" with index 2 finds one
      // separator and returns -1.
      if(index > found) {
         return -1;
      } else {
         // A token that is not a number makes Integer.parseInt throw NumberFormatException, which
         // is not caught here.
         return Integer.parseInt(new String(data, start, end - start));
      }
   }

   /**
    * Marks the seat named at offset 12 with state 2; for the local seat the ready button,
    * buttons[0], is switched off.
    */
   private final synchronized boolean onSeatReady(Packet packet) {
      int seat = this.toLocalSeat(packet.getInt(12));
      this.seats[seat].state = 2;
      if(seat == 1) {
         this.table.buttons[0].active = false;
      }

      if(this.spectating) {
         this.table.resetHosting();
      }

      this.table.clearTable();
      this.table.refreshSeats();
      this.table.refresh(0);
      return true;
   }

   /**
    * Starts a round: every seat gets 27 cards and an empty played row, the start seat gets the
    * turn, and the local hand is read, sorted and activated.
    */
   private final synchronized boolean onDealCards(Packet packet) {
      this.roundStarted = true;
      this.table.waiting = false;
      this.table.busy = false;
      int pos = 8;

      // Four hand-state ints start at offset 8, one per server seat 0 to 3, stored under the
      // matching local seat.
      for(int i = 0; i < 4; ++i) {
         int seat = this.toLocalSeat(i);
         this.seats[seat].cardCount = 27;
         this.seats[seat].playedCount = 0;
         this.seats[seat].handState = packet.getInt(pos);
         this.seats[seat].updateHand();
         this.seats[seat].state = 1;
         pos += 4;
      }

      // Skips the 20 bytes from 24 to 44; the start seat is the int at 44.
      pos += 16;
      pos += 4;
      this.startSeat = this.toLocalSeat(packet.getInt(pos));
      // setStage(7) stops the timer when not spectating; setTurn and setTimerRunning(true) then
      // restart it for the starting seat, so this order matters.
      this.setStage(7);
      this.table.setTurn(this.startSeat);
      this.setTimerRunning(true);
      this.table.turnSeat = this.startSeat;
      if(1 == this.startSeat && !this.spectating) {
         this.table.beginTurn();
         this.table.buttons[1].visible = false;
         this.table.buttons[2].visible = false;
         this.table.buttons[3].visible = false;
      }

      if(!this.spectating) {
         this.table.cardLayer.setFocus(this.table.handView);
         this.table.handView.setCursor(0);
      }

      // Eight more bytes are skipped, so the 27 card bytes are read from offset 52 to 78.
      pos += 4;
      pos += 4;

      // Each byte is reduced modulo 108 before it becomes a card id.
      for(int i = 0; i < 27; ++i) {
         this.hand[i].setCard(packet.getByte(pos) % 108);
         ++pos;
      }

      // The hand view is reset before sorting so it shows the new 27 cards from the first slot.
      this.table.handView.resetView();
      this.sortHand(27);
      this.table.setHandCount(27);
      this.table.handView.cardCount = 27;

      for(int i = 0; i < 27; ++i) {
         ((SelectableCard)this.hand[i]).active = true;
      }

      if(!this.spectating) {
         this.table.menuItems[9].visible = true;
      }

      this.table.clearTable();
      this.table.refreshSeats();
      this.table.refresh(0);
      this.resetSeatCards();
      return true;
   }

   /**
    * Layout: playing seat at 8, next seat at 12, count at 16, then one card byte per 4-byte slot
    * from 20. A count of 0 is a pass.
    */
   private final synchronized boolean onCardsPlayed(Packet packet) {
      int seat = this.toLocalSeat(packet.getInt(8));
      int count = packet.getInt(16);
      // A count that is negative, larger than the seat's row, longer than the packet allows, or
      // (for the local seat) more than the hand holds, is ignored while the message is still
      // reported as handled.
      if(count < 0 || count > this.playedCards[seat].length || count > (packet.data.length - 20) / 4 || seat == 1 && count > this.seats[1].cardCount) {
         return true;
      }

      this.setTimerRunning(false);
      this.table.waiting = false;
      this.hintsDirty = true;
      ++this.passCount;
      int pos = 8;
      pos += 4;
      // The seat about to act has its previous play copied into seatCards for display and its
      // played count cleared.
      int nextSeat = this.toLocalSeat(packet.getInt(12));
      this.table.passed[nextSeat] = false;
      if(this.seats[nextSeat].playedCount > 0) {
         this.seatCardCounts[nextSeat] = this.seats[nextSeat].playedCount;
         this.table.newLead[nextSeat] = false;

         for(int i = 0; i < this.seats[nextSeat].playedCount; ++i) {
            this.seatCards[nextSeat][i].setCard(this.playedCards[nextSeat][i].cardId);
         }
      } else {
         this.seatCardCounts[nextSeat] = 0;
         // With no cards from that seat, a pass count above 4 flags a new lead at its position.
         if(this.passCount > 4) {
            this.table.newLead[nextSeat] = true;
         } else {
            this.table.newLead[nextSeat] = false;
         }
      }

      this.seats[nextSeat].playedCount = 0;
      pos += 4;
      this.seats[seat].playedCount = count;
      pos += 4;

      // Card bytes are read every 4 bytes, the same stride sendPlay writes.
      for(int i = 0; i < count; ++i) {
         this.playedCards[seat][i].setCard(packet.getByte(pos));
         pos += 4;
      }

      // Only a real play replaces lastPlay, so a pass leaves the previous cards as the ones to
      // beat.
      if(count > 0) {
         this.sortCards(this.playedCards[seat], count);
         this.lastPlayCount = count;
         this.lastPlay = this.playedCards[seat];
         this.table.passed[seat] = false;
      } else {
         this.table.passed[seat] = true;
      }

      if(seat == 1) {
         if(!this.spectating) {
            this.table.cardLayer.setFocus(this.table.handView);
            this.table.hideButtons();
            this.table.busy = false;
         }

         // Order matters: removePlayed and the sort use the old cardCount, and cardCount is
         // lowered only afterwards.
         this.removePlayed(this.playedCards[1], count);
         this.sortHand(this.seats[1].cardCount - count);
         this.table.handView.cardCount -= count;
         this.table.setHandCount(this.seats[1].cardCount - count);
         this.deselectAll();
      }

      this.seats[seat].cardCount -= count;
      this.seats[seat].updateHand();
      this.table.turnSeat = nextSeat;
      // State 32 (hosted) keeps beginTurn from running for the local seat; buttons 1 and 3 are
      // shown only when another seat has cards on the table.
      if(1 == nextSeat && !this.spectating) {
         if(this.seats[1].state != 32) {
            this.table.beginTurn();
         }

         if(this.seats[0].playedCount + this.seats[2].playedCount + this.seats[3].playedCount == 0) {
            this.table.buttons[1].visible = false;
            this.table.buttons[3].visible = false;
         } else {
            this.table.buttons[1].visible = true;
            this.table.buttons[3].visible = true;
         }

         if(this.hasSelectedCards()) {
            this.table.buttons[2].visible = true;
         } else {
            this.table.buttons[2].visible = false;
         }
      } else if(!this.spectating) {
         this.table.hideButtons();
      }

      this.setStage(7);
      // Asks for garbage collection when free heap is under 102400 bytes.
      if(Runtime.getRuntime().freeMemory() < 102400L) {
         System.gc();
      }

      this.table.setTurn(this.table.turnSeat);
      this.setTimerRunning(true);
      // When no seat has cards on the table, the table is cleared and the pass count starts over.
      if(this.seats[0].playedCount + this.seats[1].playedCount + this.seats[2].playedCount + this.seats[3].playedCount == 0) {
         this.table.clearTable();
         this.passCount = 0;
      }

      // Refresh and sound only when neither spectating nor waiting for a report, or once a round
      // reset has arrived.
      if(!this.pendingReport && !this.spectating || this.resetReceived) {
         this.table.refresh(0);
         this.table.playSound(4);
      }

      return true;
   }

   /**
    * Unlocks input and ends the wait for a report; onCardsPlayed then always refreshes and plays a
    * sound because resetReceived stays true.
    */
   private final synchronized boolean onRoundReset(Packet packet) {
      this.table.inputLocked = false;
      this.resetReceived = true;
      this.table.refresh(0);
      this.pendingReport = false;
      return true;
   }

   /**
    * Layout: result int at 8, enable short at 12, count short at 14, 20-byte name at 16. A name
    * that matches no seat falls back to seat 0.
    */
   private final synchronized boolean onHostingChanged(Packet packet) {
      int result = packet.getInt(8);
      short enable = packet.getShort(12);
      short times = packet.getShort(14);
      byte[] nameBytes = new byte[20];
      packet.getBytes(16, nameBytes, 20);
      int seat = 0;
      String name = TextCodec.decode(nameBytes, 0);

      for(int i = 0; i < 4; ++i) {
         if(name.compareTo(this.seats[i].name) == 0) {
            seat = i;
            break;
         }
      }

      if(result == 1) {
         // Seats already in state 64 or 4 keep that state; otherwise enable gives 32 and disable
         // gives 1.
         if(this.seats[seat].state != 64 && this.seats[seat].state != 4) {
            if(enable != 0) {
               this.seats[seat].state = 32;
            } else {
               this.seats[seat].state = 1;
            }
         }

         if(seat == 1) {
            if(enable != 0) {
               this.table.selfHosted = true;
               if(!this.spectating) {
                  this.table.showHosting(true);
               }

               // The count from the packet is added to the table's hosting count, which
               // showHostingDialog checks and onGameOver resets.
               this.table.hostingCount += times;
            } else {
               this.table.selfHosted = false;
               if(!this.spectating) {
                  this.table.showHosting(false);
               }
            }

            // When all four seats are in state 64, 32 or 4, the table switches to the all-hosted
            // display.
            if((this.seats[0].state == 64 || this.seats[0].state == 32 || this.seats[0].state == 4) && (this.seats[1].state == 64 || this.seats[1].state == 32 || this.seats[1].state == 4) && (this.seats[2].state == 64 || this.seats[2].state == 32 || this.seats[2].state == 4) && (this.seats[3].state == 64 || this.seats[3].state == 32 || this.seats[3].state == 4)) {
               this.table.setAllHosted(true);
            }
         }
      } else if(seat == 1) {
         Dialog dialog = new Dialog();
         if(enable != 0) {
            dialog.show("提示", "请求托管失败, 您现在不能托管!", this.table);
         } else {
            dialog.show("提示", "解除托管失败, 您现在解除托管!", this.table);
         }
      }

      this.table.refresh(0);
      return true;
   }

   /**
    * Name at 12 and result at 8; like onHostingChanged, an unknown name falls back to seat 0.
    */
   private final synchronized boolean onHostingExit(Packet packet) {
      int seat = 0;
      byte[] nameBytes = new byte[20];
      packet.getBytes(12, nameBytes, 20);
      String name = TextCodec.decode(nameBytes, 0);

      for(int i = 0; i < 4; ++i) {
         if(name.compareTo(this.seats[i].name) == 0) {
            seat = i;
            break;
         }
      }

      int result = packet.getInt(8);
      if(result == 1) {
         // For the local player (not spectating), success closes TextCodec.instance and returns
         // without marking the seat or redrawing.
         if(seat == 1 && !this.spectating) {
            TextCodec.instance.close();
            return true;
         }

         this.seats[seat].state = 64;
      } else if(seat == 1) {
         Dialog dialog = new Dialog();
         dialog.show("提示", "托管退出失败, 您不能托管退出!", this.table);
      }

      this.table.refresh(0);
      return true;
   }

   /**
    * Only result 0 is shown: a positive int at 28 puts the text at offset 36 on the table,
    * otherwise it appears in an alert.
    */
   private final boolean onNotice(Packet packet) {
      int result = packet.getInt(8);
      boolean asMessage = packet.getInt(28) > 0;
      if(result == 0) {
         if(asMessage) {
            this.table.showMessage(packet.getText(36));
         } else {
            Dialog dialog = new Dialog();
            dialog.alert("注意", packet.getText(36));
         }
      }

      return true;
   }

   /**
    * Errors for other seats are ignored. Codes 201 to 204 show an alert and sound 7, then
    * beginTurn and clearing busy let the local player try again; other codes show nothing.
    */
   private final boolean onPlayError(Packet packet) {
      int seat = this.toLocalSeat(packet.getInt(8));
      int code = packet.getInt(12);
      if(seat != 1) {
         return true;
      } else {
         String message;
         switch(code) {
         case 201:
            message = "当前出牌方不对。";
            break;
         case 202:
            message = "您出的牌服务器端不存在！";
            break;
         case 203:
            message = "请阅读出牌规则。";
            break;
         case 204:
            message = "您必须出比上家更大的牌。";
            break;
         default:
            message = null;
         }

         if(message != null) {
            Dialog dialog = new Dialog();
            dialog.alert("出牌错误", message);
            this.table.playSound(7);
            this.table.beginTurn();
            this.table.busy = false;
         }

         return true;
      }
   }

   /**
    * Replaces the local hand with the server's list of cards when spectating.
    */
   private final boolean onCardsSync(Packet packet) {
      // Only applies while spectating and to the local seat; the seat is read as a short here.
      if(!this.spectating) {
         return true;
      } else {
         int seat = this.toLocalSeat(packet.getShort(8));
         if(seat != 1) {
            return true;
         } else {
            int count = packet.getInt(16);
            // The count must fit both the hand array and the bytes after offset 20, since each
            // card takes one byte here.
            if(count < 0 || count > this.hand.length || count > packet.data.length - 20) {
               return true;
            }

            this.seats[seat].handState = packet.getInt(12);
            this.table.handView.cardCount = count;
            this.seats[1].cardCount = count;
            int pos = 20;

            for(int i = 0; i < count; ++i) {
               this.hand[i].setCard(packet.getByte(pos) % 108);
               ++pos;
            }

            this.sortHand(count);
            this.table.setHandCount(count);
            this.table.refresh(0);
            return true;
         }
      }
   }

   /**
    * Type 553 calls this with false and sets state 4, type 554 with true and sets state 32; every
    * seat whose name matches is changed.
    */
   private final boolean onSeatTrust(Packet packet, boolean trusted) {
      String name = packet.getString(8, 20);

      for(int i = 0; i < this.seats.length; ++i) {
         if(this.seats[i].name != null && name.compareTo(this.seats[i].name) == 0) {
            this.seats[i].state = trusted?32:4;
         }
      }

      this.table.refresh(0);
      return true;
   }

   /**
    * Adds each seat's round score to its total, counts a win for a positive score and a loss
    * otherwise (zero included), shows a summary and resets the table for the next round.
    */
   private final boolean onGameOver(Packet packet) {
      int[] roundScores = new int[4];
      this.roundStarted = false;
      this.setTimerRunning(false);

      // Round scores are ints at 32+4i for server seat i, stored by local seat.
      for(int i = 0; i < 4; ++i) {
         int seat = this.toLocalSeat(i);
         roundScores[seat] = packet.getInt(32 + i * 4);
         this.seats[seat].totalScore += roundScores[seat];
         if(roundScores[seat] > 0) {
            ++this.seats[seat].player.wins;
         } else {
            ++this.seats[seat].player.losses;
         }
      }

      String summary = "";

      // Builds one block per local seat 0 to 3 with a fixed position label, name, round score and
      // total, separated by blank lines.
      for(int i = 0; i < 4; ++i) {
         String label = null;
         switch(i) {
         case 0:
            label = "右：";
            break;
         case 1:
            label = "下：";
            break;
         case 2:
            label = "左：";
            break;
         case 3:
            label = "上：";
         }

         summary = summary + label + this.seats[i].name + "\n得分：" + roundScores[i] + "  合计：" + this.seats[i].totalScore;
         if(i != 3) {
            summary = summary + "\n \n";
         }
      }

      // The calling thread pauses for 3 s before the summary dialog opens; an interrupt only ends
      // the pause early.
      try {
         Thread.sleep(3000L);
      } catch (InterruptedException e) {
      }

      Dialog dialog = new Dialog();
      dialog.info("游戏得分", summary);
      // Sound 5 when the local round score is positive, sound 6 otherwise.
      if(roundScores[1] > 0) {
         this.table.playSound(5);
      } else {
         this.table.playSound(6);
      }

      this.table.turnSeat = 1;
      // When not spectating, stage 8 becomes stage 1 inside setStage, which hands the turn to the
      // local seat; spectating clients only record the stage.
      this.setStage(this.spectating?1:8);
      if(!this.spectating) {
         this.table.resetRound();
         this.resetPlayedCounts();
         this.table.hideButtons();
         this.table.buttons[0].active = true;
         this.table.buttons[0].refresh();
         this.seats[1].state = 0;
      }

      this.deselectAll();
      this.resetSeatCards();
      this.table.clearTable();
      this.table.refreshSeats();
      this.table.refresh(0);
      this.pendingReport = false;
      this.table.hostingCount = 0;
      this.table.menuItems[9].visible = false;
      return true;
   }

   /**
    * Layout: entry count at 16, then 24-byte entries from 20, each a 20-byte name followed by a
    * state int.
    */
   private final synchronized boolean onSeatFlags(Packet packet) {
      int pos = 12;
      pos += 4;
      int count = packet.getInt(pos);
      pos += 4;
      // A count larger than the remaining bytes allow ends the handler without changing anything.
      if(count > (packet.data.length - pos) / 24) {
         return true;
      }

      byte[] nameBytes = new byte[20];

      for(int i = 0; i < count; ++i) {
         packet.getBytes(pos, nameBytes, 20);
         byte serverSeat = -1;
         // Names that no player has, or seats outside 0 to 3, are skipped; only state values 0, 1,
         // 4, 32 and 64 are applied.
         if(this.table.client.findPlayer(nameBytes) != null) {
            serverSeat = this.table.client.findPlayer(nameBytes).seat;
         }

         pos += 20;
         if(serverSeat >= 0 && serverSeat <= 3) {
            switch(packet.getInt(pos)) {
            case 0:
               this.seats[this.toLocalSeat(serverSeat)].state = 0;
               break;
            case 1:
               this.seats[this.toLocalSeat(serverSeat)].state = 1;
               break;
            case 4:
               this.seats[this.toLocalSeat(serverSeat)].state = 4;
               break;
            case 32:
               this.seats[this.toLocalSeat(serverSeat)].state = 32;
               break;
            case 64:
               this.seats[this.toLocalSeat(serverSeat)].state = 64;
            }
         }

         pos += 4;
      }

      // The local hosting display always follows the local seat's state after the update, shown
      // only for state 32.
      if(this.seats[1].state == 32) {
         this.table.selfHosted = true;
         this.table.showHosting(true);
      } else {
         this.table.selfHosted = false;
         this.table.showHosting(false);
      }

      return true;
   }

   /**
    * Both checks run, so an invalid shape that also fails to beat the table shows two alerts; when
    * canPlayAll is true only the shape check applies.
    */
   public final boolean validatePlay() {
      boolean valid = true;
      int count = this.collectSelected();
      int type = this.classify(this.selected, count);
      if(0 == type) {
         Dialog dialog = new Dialog();
         dialog.alert("出牌错误", "牌型错误，请阅读出牌规则！");
         this.table.playSound(7);
         valid = false;
      }

      int result;
      // result is -999 when the two plays cannot be compared and 0 or less when the selection is
      // not higher.
      if(!this.canPlayAll() && (result = this.compareCards(this.selected, count, this.lastPlay, this.lastPlayCount)) <= 0) {
         Dialog dialog = new Dialog();
         if(result == -999) {
            dialog.alert("出牌错误", "牌型不对，请阅读出牌规则！");
         } else {
            dialog.alert("出牌错误", "您必须出比上家更大的牌！");
         }

         this.table.playSound(7);
         valid = false;
      }

      return valid;
   }

   // Positive if the first play beats the second; -999 if the two cannot be compared.
   public final int compareCards(Card[] cards, int count, Card[] other, int otherCount) {
      // classify sorts both arrays in place, so cards[0] and other[0] below are the leading cards
      // after that sort.
      int type = this.classify(cards, count);
      int otherType = this.classify(other, otherCount);
      if(type != 0 && otherType != 0) {
         if(type == otherType) {
            switch(type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7: {
               // Singles, pairs, triples, triple-with-pair and both straight kinds compare only at
               // equal size, by leading rank.
               if(count != otherCount) {
                  return -999;
               }

               int otherRank = other[0].rank;
               int rank = cards[0].rank;
               // For four-card pair sequences and six-to-eight-card triple sequences, a leading
               // rank 12 counts as -1, so 12,12,11,11 loses to anything led by rank 0 or higher.
               if(2 == type && 2 == count / 2 || 3 == type && 2 == count / 3) {
                  if(12 == rank) {
                     rank = -1;
                  }

                  if(12 == otherRank) {
                     otherRank = -1;
                  }
               }

               return rank - otherRank;
            }
            case 5:
               // Bombs: more cards wins, e.g. 5 against 4 gives 1; at equal size the higher rank
               // wins.
               return count == otherCount?cards[0].rank - other[0].rank:count - otherCount;
            default:
               return 0;
            }
         } else if(type == 7 && otherType == 6) {
            return count != otherCount?-999:1;
         } else {
            // Between different types only a bomb wins; every other mix gives -999.
            return type == 5?1:-999;
         }
      } else {
         return -999;
      }
   }

   /**
    * Scans from slot 26 down and takes only cards that are both selected and active, so cards
    * removed by removePlayed are left out.
    */
   private final int collectSelected() {
      int count = 0;

      for(int i = this.hand.length - 1; i >= 0; --i) {
         if(this.hand[i].selected && ((SelectableCard)this.hand[i]).active) {
            this.selected[count++] = this.hand[i];
         }
      }

      if(count > 0) {
         this.sortCards(this.selected, count);
      }

      return count;
   }

   // 0 invalid, 1 single, 2 pair(s), 3 triple(s), 4 triple with pair, 5 bomb, 6 straight, 7 same-suit straight.
   public final int classify(Card[] cards, int count) {
      // Sorts the caller's array in place; the sequence checks may also leave it in the order
      // produced by markWild.
      if(count <= 0) {
         return 0;
      } else {
         // The checks below expect the highest rank first, as the run tests step the rank down by
         // one per card.
         Card.sort(cards, count, 0);
         if(count == 1) {
            return 1;
         } else if(count == 2) {
            return this.allSameRank(cards, 0, 2)?2:0;
         } else if(count == 3) {
            return this.allSameRank(cards, 0, 3)?3:0;
         } else if(count >= 4 && this.allSameRank(cards, 0, count)) {
            return 5;
         } else if(count == 5 && this.tripleWithPairRule == 1 && this.allSameRank(cards, 0, 3) && this.allSameRank(cards, 3, 2)) {
            return 4;
         } else if(this.sameSuitRule == 1 && this.isSameSuit(cards, count)) {
            return 7;
         } else if(this.isStraight(cards, count)) {
            return 6;
         } else if(this.isPairSequence(cards, count)) {
            return 2;
         } else {
            return this.isTripleSequence(cards, count)?3:0;
         }
      }
   }

   /**
    * Returns false when the range runs past the array length; the count passed to classify is not
    * checked here.
    */
   private final boolean allSameRank(Card[] cards, int start, int length) {
      if(start < cards.length && start + length <= cards.length) {
         int rank = cards[start].rank;

         for(int i = start + 1; i < start + length; ++i) {
            if(cards[i].rank != rank) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Accepts runs of pairs stepping down one rank per pair.
    */
   private final boolean isPairSequence(Card[] cards, int count) {
      // Cards with suit 52 or more (hasJoker) are allowed only in a plain two-card pair.
      if(this.hasJoker(cards, count) && count > 2) {
         return false;
      } else if(this.sequenceRule == 1 && count < 6) {
         return false;
      } else if(count % 2 != 0) {
         return false;
      } else {
         for(int i = 0; i < count; i += 2) {
            if(!this.allSameRank(cards, i, 2)) {
               return false;
            }
         }

         // Two passes: the first tests the run as sorted, or marks ranks 12 and 11 low at once
         // when rank 12 leads; the second tests the re-sorted marked order. On success in the
         // second pass the ranks are restored but the cards keep the marked order.
         for(int pass = 0; pass < 2; ++pass) {
            if(pass == 0 && cards[0].rank == 12) {
               this.markWild(cards, count);
               Card.sort(cards, count, 0);
            } else {
               int rank = cards[0].rank;
               int i = 0;

               while(true) {
                  if(i >= count || cards[i].rank != rank) {
                     if(i < count) {
                        this.markWild(cards, count);
                        Card.sort(cards, count, 0);
                        break;
                     }

                     if(pass == 1) {
                        this.unmarkWild(cards, count);
                     }

                     return true;
                  }

                  --rank;
                  i += 2;
               }
            }
         }

         this.unmarkWild(cards, count);
         Card.sort(cards, count, 0);
         return false;
      }
   }

   /**
    * Same two-pass run test as isPairSequence, stepping three cards per rank; with sequenceRule 1
    * at least 9 cards are needed, and there is no joker check.
    */
   private final boolean isTripleSequence(Card[] cards, int count) {
      if(this.sequenceRule == 1 && count < 9) {
         return false;
      } else if(count % 3 != 0) {
         return false;
      } else {
         for(int i = 0; i < count; i += 3) {
            if(!this.allSameRank(cards, i, 3)) {
               return false;
            }
         }

         for(int pass = 0; pass < 2; ++pass) {
            if(pass == 0 && cards[0].rank == 12) {
               this.markWild(cards, count);
               Card.sort(cards, count, 0);
            } else {
               int rank = cards[0].rank;
               int i = 0;

               while(true) {
                  if(i >= count || cards[i].rank != rank) {
                     if(i < count) {
                        this.markWild(cards, count);
                        Card.sort(cards, count, 0);
                        break;
                     }

                     if(pass == 1) {
                        this.unmarkWild(cards, count);
                     }

                     return true;
                  }

                  --rank;
                  i += 3;
               }
            }
         }

         this.unmarkWild(cards, count);
         Card.sort(cards, count, 0);
         return false;
      }
   }

   /**
    * Needs at least 5 cards and no card with suit 52 or more; unless wildRule is 1, any rank 12
    * rules it out.
    */
   private final boolean isStraight(Card[] cards, int count) {
      if(count < 5) {
         return false;
      } else if(this.hasJoker(cards, count)) {
         return false;
      } else if(this.wildRule != 1 && this.hasWild(cards, count)) {
         return false;
      }

      // Example: ranks 12,3,2,1,0 lead with 12, so pass 0 marks it to -1 and re-sorts to
      // 3,2,1,0,-1; pass 1 finds the run and restores 12, leaving 3 first for compareCards.
      for(int pass = 0; pass < 2; ++pass) {
         if(pass == 0 && cards[0].rank == 12) {
            this.markWild(cards, count);
            Card.sort(cards, count, 0);
         } else {
            int rank = cards[0].rank;

            int i;
            for(i = 0; i < count && rank == cards[i].rank; ++i) {
               --rank;
            }

            if(i < count) {
               this.markWild(cards, count);
               Card.sort(cards, count, 0);
            } else {
               if(pass == 1) {
                  this.unmarkWild(cards, count);
               }

               return true;
            }
         }
      }

      this.unmarkWild(cards, count);
      Card.sort(cards, count, 0);
      return false;
   }

   /**
    * A straight whose cards all share the first card's suit value.
    */
   private final boolean isSameSuit(Card[] cards, int count) {
      if(!this.isStraight(cards, count)) {
         return false;
      } else {
         int suit = cards[0].suit;

         for(int i = 0; i < count; ++i) {
            if(cards[i].suit != suit) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * True if any of the first count cards has suit 52 or more.
    */
   private final boolean hasJoker(Card[] cards, int count) {
      for(int i = 0; i < count; ++i) {
         if(cards[i].suit >= 52) {
            return true;
         }
      }

      return false;
   }

   /**
    * True if any of the first count cards has rank 12.
    */
   private final boolean hasWild(Card[] cards, int count) {
      for(int i = 0; i < count; ++i) {
         if(cards[i].rank == 12) {
            return true;
         }
      }

      return false;
   }

   // Moves ranks 12 and 11 below the lowest rank so they can start a low sequence.
   public final void markWild(Card[] cards, int count) {
      // Rank 12 becomes -1 and 11 becomes -2; the cards must be re-sorted afterwards for the run
      // tests to see the new order.
      for(int i = 0; i < count; ++i) {
         int rank = cards[i].rank;
         if(rank == 12) {
            cards[i].rank = -1;
         }

         if(rank == 11) {
            cards[i].rank = -2;
         }
      }

   }

   // Restores the ranks changed by markWild.
   public final void unmarkWild(Card[] cards, int count) {
      // Turns -1 back to 12 and -2 back to 11 without re-sorting.
      for(int i = 0; i < count; ++i) {
         int rank = cards[i].rank;
         if(rank == -1) {
            cards[i].rank = 12;
         }

         if(rank == -2) {
            cards[i].rank = 11;
         }
      }

   }

   /**
    * Copies the currently marked live cards, in hand order, into the next hint group with the
    * given weight; marks are not cleared here.
    */
   public final boolean addHint(int weight) {
      int index = 0;
      if(this.hintCount >= 27) {
         return false;
      } else {
         int cardCount = this.seats[1].cardCount;
         int markedCount = 0;

         for(int i = 0; i < cardCount; ++i) {
            if(this.hand[i].marked) {
               ++markedCount;
            }
         }

         if(markedCount == 0) {
            return false;
         } else {
            // allocate is called before size is set, and one entry per marked card is filled
            // below.
            this.hints[this.hintCount].allocate(markedCount);
            this.hints[this.hintCount].size = markedCount;
            this.hints[this.hintCount].weight = weight;

            for(int i = 0; i < cardCount; ++i) {
               if(this.hand[i].marked) {
                  this.hints[this.hintCount].set(index++, this.hand[i]);
               }
            }

            ++this.hintCount;
            return true;
         }
      }
   }

   /**
    * Clears the mark on every live card; the select helpers call it before marking a new
    * candidate.
    */
   private final void unmarkHand() {
      int cardCount = this.seats[1].cardCount;

      for(int i = 0; i < cardCount; ++i) {
         this.hand[i].unmark();
      }

   }

   /**
    * Works only on the local turn in stage 7, and not when any play is allowed. The hint list is
    * rebuilt only after a play message has set hintsDirty; later calls cycle through the existing
    * list.
    */
   public final boolean showHint() {
      Card[] last = this.lastPlay;
      int lastCount = this.lastPlayCount;
      int cardCount = this.seats[1].cardCount;
      if(1 == this.table.turnSeat && 7 == this.stage) {
         if(this.canPlayAll()) {
            return false;
         } else {
            // Each case scans the sorted hand by rank, lets a select helper mark a candidate that
            // beats the lead, adds it weighted by rank, then skips the remaining cards of that
            // rank.
            if(this.hintsDirty) {
               this.hintCount = 0;
               int type = this.classify(last, lastCount);
               this.sortCards(this.hand, cardCount);
               this.unmarkHand();
               switch(type) {
               case 1: {
                  int i = 0;

                  // Singles: one card per distinct rank above the lead; the mark is removed right
                  // after adding, so the next candidate starts unmarked.
                  while(i < cardCount) {
                     int rank = this.hand[i].rank;
                     if(rank > last[0].rank) {
                        this.hand[i].mark();
                        this.addHint(rank);
                        this.hand[i].unmark();

                        while(i < cardCount && this.hand[i].rank == rank) {
                           ++i;
                        }

                        continue;
                     }

                     ++i;
                  }

                  break;
               }
               case 2: {
                  int i = 0;

                  while(i < cardCount - 1) {
                     int rank = this.hand[i].rank;
                     int lastRank = last[0].rank;
                     // Matches compareCards: with two pairs, a lead of rank 12 counts as -1, so
                     // any pair sequence from rank 0 up is offered.
                     if(12 == lastRank && 2 == lastCount / 2) {
                        lastRank = -1;
                     }

                     if(rank > lastRank && this.selectPair(i, rank, lastCount / 2)) {
                        this.addHint(rank);

                        while(i < cardCount && this.hand[i].rank == rank) {
                           ++i;
                        }

                        continue;
                     }

                     ++i;
                  }

                  break;
               }
               case 3: {
                  int i = 0;

                  while(i < cardCount - 2) {
                     int rank = this.hand[i].rank;
                     int lastRank = last[0].rank;
                     if(12 == lastRank && 2 == lastCount / 3) {
                        lastRank = -1;
                     }

                     if(rank > lastRank && this.selectTriple(i, rank, lastCount / 3)) {
                        this.addHint(rank);

                        while(i < cardCount && this.hand[i].rank == rank) {
                           ++i;
                        }

                        continue;
                     }

                     ++i;
                  }

                  break;
               }
               case 4: {
                  int i = 0;

                  while(i < cardCount - 2) {
                     int rank = this.hand[i].rank;
                     if(rank > last[0].rank && this.selectTripleWithPair(i, rank)) {
                        this.addHint(rank);

                        while(i < cardCount && this.hand[i].rank == rank) {
                           ++i;
                        }

                        continue;
                     }

                     ++i;
                  }

                  break;
               }
               case 5: {
                  int i = 0;

                  // Bombs must have more cards than the lead, or the same number and a higher
                  // rank. Example against four 6s: four 7s or five 3s qualify, four 5s do not.
                  while(i < cardCount - 3) {
                     int rank = this.hand[i].rank;
                     int run = this.countRun(i, rank);
                     if(run <= lastCount && (run != lastCount || rank <= last[0].rank)) {
                        ++i;
                        continue;
                     }

                     // Bomb hints carry weight cards*100 + rank, e.g. four 5s give 405.
                     this.addHint(run * 100 + rank);

                     while(i < cardCount && this.hand[i].rank == rank) {
                        ++i;
                     }
                  }

                  break;
               }
               case 6: {
                  // Straight hints are built only if the hand holds at least as many cards as the
                  // lead.
                  if(cardCount < lastCount) {
                     break;
                  }

                  int i = 0;

                  while(i < cardCount) {
                     int rank = this.hand[i].rank;
                     if(this.hand[i].suit < 52 && rank > last[0].rank && this.selectStraight(i, rank, lastCount, -1)) {
                        this.addHint(rank);

                        while(i < cardCount && this.hand[i].rank == rank) {
                           ++i;
                        }

                        continue;
                     }

                     ++i;
                  }

                  break;
               }
               case 7: {
                  if(cardCount < lastCount) {
                     break;
                  }

                  int i = 0;

                  while(i < cardCount) {
                     int rank = this.hand[i].rank;
                     int suit = this.hand[i].suit;
                     if(this.hand[i].suit < 52 && rank > last[0].rank && this.selectStraight(i, rank, lastCount, suit)) {
                        this.addHint(rank);

                        while(i < cardCount && this.hand[i].rank == rank && this.hand[i].suit == suit) {
                           ++i;
                        }

                        continue;
                     }

                     ++i;
                  }

                  break;
               }
               default:
                  break;
               }

               // With same-suit straights allowed, any same-suit run of the lead's length is
               // offered against a plain straight, weighted rank + 100, with no rank limit.
               if(type == 6 && this.sameSuitRule == 1) {
                  int i = 0;

                  while(i < cardCount) {
                     int rank = this.hand[i].rank;
                     int suit = this.hand[i].suit;
                     if(this.hand[i].suit < 52 && this.selectStraight(i, rank, lastCount, suit)) {
                        this.addHint(rank + 100);

                        while(i < cardCount && this.hand[i].rank == rank && this.hand[i].suit == suit) {
                           ++i;
                        }

                        continue;
                     }

                     ++i;
                  }
               }

               // Against every lead except a bomb, each rank held four or more times is also
               // offered as a bomb.
               if(type != 5) {
                  int i = 0;

                  while(i < cardCount) {
                     int rank = this.hand[i].rank;
                     int run = this.countRun(i, rank);
                     if(run >= 4) {
                        this.addHint(run * 100 + rank);

                        while(i < cardCount && this.hand[i].rank == rank) {
                           ++i;
                        }

                        continue;
                     }

                     ++i;
                  }
               }

               HintGroup.sort(this.hints, this.hintCount);
               this.hintIndex = -1;
               this.hintsDirty = false;
            }

            // With no hints, buttons[1] is pressed with code 1001 and false is returned.
            if(0 == this.hintCount) {
               this.table.pressButton(this.table.buttons[1], 1001);
               return false;
            } else {
               // Selects the next hint in turn, starting over at 0 after the last, after clearing
               // the old selection.
               ++this.hintIndex;
               if(this.hintIndex >= this.hintCount) {
                  this.hintIndex = 0;
               }

               this.deselectAll();
               this.selectHint(this.hints[this.hintIndex]);
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * With length 1, marks the pair at start. Otherwise marks one pair for each rank from rank down
    * to lowest, returning true only if every slot is filled and clearing the marks on failure.
    */
   private final boolean selectPair(int start, int rank, int length) {
      if(this.hand[start + 1].rank != rank) {
         return false;
      } else {
         this.unmarkHand();
         if(length == 1) {
            for(int i = 0; i < 2; ++i) {
               this.hand[start + i].mark();
            }

            return true;
         } else {
            // E.g. rank 1 and length 4 give lowest -2: pairs of 1 and 0 fill slots 0 and 1, a 12
            // pair slot 2 and an 11 pair slot 3. Unless wildRule is 1, lowest must stay at 0 or
            // above.
            int lowest = rank - length + 1;
            if(lowest < -2 || this.wildRule != 1 && lowest < 0) {
               return false;
            } else {
               boolean[] found = new boolean[27];

               for(int i = 0; i < length; ++i) {
                  found[i] = false;
               }

               int cardCount = this.seats[1].cardCount;
               int i = 0;

               // Only the first two cards of each rank are marked; the loop at the end skips the
               // rest of that rank.
               while(i < cardCount - 1) {
                  if(this.hand[i].rank != this.hand[i + 1].rank) {
                     ++i;
                  } else {
                     int slot = rank - this.hand[i].rank;
                     // Rank 12 pairs fill slot rank+1 only when the run goes below 0; otherwise
                     // they are skipped.
                     if(this.hand[i].rank == 12) {
                        if(lowest < 0) {
                           slot = rank + 1;
                        } else if(length > 1) {
                           i += 2;
                           continue;
                        }
                     }

                     if(this.hand[i].rank == 11 && lowest < -1) {
                        slot = rank + 2;
                     }

                     if(slot >= 0 && slot < length) {
                        found[slot] = true;
                        this.hand[i].mark();
                        this.hand[i + 1].mark();
                     }

                     for(int current = this.hand[i].rank; i < cardCount && this.hand[i].rank == current; ++i) {
                     }
                  }
               }

               for(int j = 0; j < length; ++j) {
                  if(!found[j]) {
                     this.unmarkHand();
                     return false;
                  }
               }

               return true;
            }
         }
      }
   }

   /**
    * Same scheme as selectPair with three cards per rank; it returns false without clearing marks
    * when the three cards at start differ.
    */
   private final boolean selectTriple(int start, int rank, int length) {
      if(this.hand[start + 1].rank == rank && this.hand[start + 2].rank == rank) {
         this.unmarkHand();
         if(length == 1) {
            for(int i = 0; i < 3; ++i) {
               this.hand[start + i].mark();
            }

            return true;
         } else {
            // Example: rank 1 and length 3 give lowest -1, so triples of 1 and 0 fill slots 0 and
            // 1 and a rank 12 triple slot 2.
            int lowest = rank - length + 1;
            if(lowest < -2 || this.wildRule != 1 && lowest < 0) {
               return false;
            } else {
               boolean[] found = new boolean[27];

               for(int i = 0; i < length; ++i) {
                  found[i] = false;
               }

               int cardCount = this.seats[1].cardCount;
               int i = 0;

               while(i < cardCount - 2) {
                  if(this.hand[i].rank != this.hand[i + 1].rank || this.hand[i].rank != this.hand[i + 2].rank) {
                     ++i;
                  } else {
                     int slot = rank - this.hand[i].rank;
                     if(this.hand[i].rank == 12) {
                        if(lowest < 0) {
                           slot = rank + 1;
                        } else if(length > 1) {
                           i += 3;
                           continue;
                        }
                     }

                     if(this.hand[i].rank == 11 && lowest < -1) {
                        slot = rank + 2;
                     }

                     if(slot >= 0 && slot < length) {
                        found[slot] = true;
                        this.hand[i].mark();
                        this.hand[i + 1].mark();
                        this.hand[i + 2].mark();
                     }

                     for(int current = this.hand[i].rank; i < cardCount && this.hand[i].rank == current; ++i) {
                     }
                  }
               }

               for(int j = 0; j < length; ++j) {
                  if(!found[j]) {
                     this.unmarkHand();
                     return false;
                  }
               }

               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Marks the triple at start plus the first adjacent pair of another rank found from the end of
    * the live hand backwards.
    */
   private final boolean selectTripleWithPair(int start, int rank) {
      if(this.hand[start + 1].rank == rank && this.hand[start + 2].rank == rank) {
         this.unmarkHand();
         int cardCount = this.seats[1].cardCount;
         int pairIndex = cardCount - 1;
         if(pairIndex < 1) {
            return false;
         } else {
            for(int i = 0; i < cardCount - 1; ++i) {
               if(pairIndex < 1) {
                  return false;
               }

               // pairIndex and pairIndex-1 must share a rank different from the triple's; the pair
               // closest to the end of the hand is taken.
               if(this.hand[pairIndex].rank != rank && this.hand[pairIndex].rank == this.hand[pairIndex - 1].rank) {
                  this.hand[start].mark();
                  this.hand[start + 1].mark();
                  this.hand[start + 2].mark();
                  this.hand[pairIndex].mark();
                  this.hand[pairIndex - 1].mark();
                  return true;
               }

               --pairIndex;
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Marks one card per rank from rank down to lowest, of the given suit or any suit when suit is
    * -1; cards with suit 52 or more never count.
    */
   private final boolean selectStraight(int start, int rank, int length, int suit) {
      int lowest = rank - length + 1;
      if(lowest < -2 || this.wildRule != 1 && lowest < 0) {
         return false;
      } else {
         this.unmarkHand();
         boolean[] found = new boolean[27];

         for(int i = 0; i < length; ++i) {
            found[i] = false;
         }

         int cardCount = this.seats[1].cardCount;
         int i = 0;

         while(i < cardCount) {
            // Example: rank 3 and length 5 give lowest -1; ranks 3, 2, 1 and 0 fill slots 0 to 3
            // and a rank 12 card slot 4.
            if(suit != -1 && suit != this.hand[i].suit || this.hand[i].suit >= 52) {
               ++i;
            } else {
               int slot = rank - this.hand[i].rank;
               // Rank 12 is used only when the run goes below 0, at slot rank+1; rank 11 goes to
               // slot rank+2 when the run reaches -2.
               if(this.hand[i].rank == 12) {
                  if(lowest >= 0) {
                     ++i;
                     continue;
                  }

                  slot = rank + 1;
               }

               if(this.hand[i].rank == 11 && lowest < -1) {
                  slot = rank + 2;
               }

               if(slot >= 0 && slot < length) {
                  found[slot] = true;
                  this.hand[i].mark();
               }

               int current = this.hand[i].rank;
               // With any suit, the rest of the rank is skipped after the first card; with a fixed
               // suit each card is checked on its own.
               if(suit == -1) {
                  while(i < cardCount && this.hand[i].rank == current) {
                     ++i;
                  }
               } else {
                  ++i;
               }
            }
         }

         for(int j = 0; j < length; ++j) {
            if(!found[j]) {
               this.unmarkHand();
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Returns 0 when fewer than 4 cards of rank follow start; otherwise clears all marks, marks
    * that run and returns its length. The hand must be sorted so equal ranks are adjacent.
    */
   private final int countRun(int start, int rank) {
      int cardCount = this.seats[1].cardCount;
      int end = start;

      while(end < cardCount && this.hand[end].rank == rank) {
         ++end;
      }

      if(end - start < 4) {
         return 0;
      } else {
         this.unmarkHand();
         int i = start;

         while(i < cardCount && this.hand[i].rank == rank) {
            this.hand[i].mark();
            ++i;
         }

         return i - start;
      }
   }

   /**
    * Selects each live card whose id appears in the group and returns how many were selected.
    */
   private final int selectHint(HintGroup group) {
      int matched = 0;

      for(int i = 0; i < group.size; ++i) {
         Card card = group.get(i);
         int id = card.cardId;

         for(int j = 0; j < this.seats[1].cardCount; ++j) {
            if(this.hand[j].cardId == id) {
               this.hand[j].setSelected(true);
               ++matched;
            }
         }
      }

      return matched;
   }

   /**
    * True when the local player leads with a full 27-card hand, or when seats 0, 2 and 3 all have
    * a played count of 0; validatePlay and showHint then skip any comparison.
    */
   public final boolean canPlayAll() {
      return this.startSeat == 1 && this.seats[1].cardCount == 27 || this.seats[0].playedCount == 0 && this.seats[2].playedCount == 0 && this.seats[3].playedCount == 0;
   }
}
