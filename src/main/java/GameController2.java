/**
 * Drives one table screen: turns queued messages into seat and round state, and routes key
 * presses by stage (0 = play, 1 = in-game menu).
 */
public final class GameController2 {
	/**
	 * Set to 1 by handleBetKey, handlePlayKey, handleEvaluationKey and resetIdle. Set back to 0 by
	 * setPhase(3), by leaving the menu, and by choosing choice 0 in handleEvaluationKey.
	 * onKeyPressed ignores keys for any other value.
	 */
	public int stage;
	/**
	 * Command id last recorded by dispatchAction, or -1 before the first message. update()
	 * switches on it to pick which handler reads the current inputMessage: 0 startDeal, 1
	 * loadRound, 2 applyOutcome, 3 applyBonus, and 4 handleShowdown. For 5, handleShowdown runs
	 * only while gameOver is set.
	 */
	public int lastCommand = -1;
	/**
	 * Static, so it is shared by every instance. It holds the seat from the last outcome message
	 * (longs[2]), and handleShowdown clears it to -1.
	 */
	public static int currentSlot = -1;
	public String text;
	public int total;
	public int scrollMax;
	public int scrollPos;
	public GameCanvas host;
	/**
	 * Receives chip counts after hero actions, showdowns and round ends, and is saved each time.
	 */
	private PlayerProfile profile = PlayerProfile.getInstance();
	/**
	 * Created in setPhase(2) and handed to listener.start. handleEvent takes at most one message
	 * from it per update() call.
	 */
	public CardTable queue;
	/**
	 * Reused buffer that each takeInto overwrites. The handler that update() picks must read
	 * longs, strings and payload in the same call.
	 */
	public Message inputMessage;
	public PopupView screen;
	public GameController listener;
	/**
	 * Only the two-argument constructor creates this. The no-arg constructor leaves it, host and
	 * listener null, which every handler dereferences.
	 */
	public CardTable roundState;
	public int activeSlot = -1;
	/**
	 * Amount built in the raise sub-menu. The key handlers keep it between roundState.minBet() and
	 * maxBet().
	 */
	public long bet = 0L;
	/**
	 * Action code 0..4. mapChoice produces it from a cursor position, and normalizeChoice reduces
	 * it to the three kinds sent to the listener.
	 */
	public int choice;
	/**
	 * Position 0..2 in the three-option action bar. It wraps at both ends and skips position 1
	 * while CardTable.pendingDouble is set.
	 */
	public int cursor;
	public int menuIndex;
	/**
	 * Selector 0..4 in the sub-menu. Values 0..2 index betSteps in adjustBet, and 3 and 4 jump to
	 * maxBet and minBet.
	 */
	public int pointer;
	public boolean inSubMenu;
	/**
	 * While true and the queue is empty, handleEvent repeats adjustBet(heldKey) on the hero's
	 * turn. onKeyReleased and resetIdle clear it.
	 */
	public boolean pendingRelease = false;
	/**
	 * Set when showCards is toggled in the menu, so handleEvent re-checks the hero's turn. It is
	 * cleared outside phase 1 and after an automatic phase-1 action.
	 */
	public boolean flagged = false;
	public int heldKey = 0;
	/**
	 * Three step sizes from computeBetSteps, indexed by pointer 0..2.
	 */
	public int[] betSteps = new int[3];
	/**
	 * Static snapshot of every seat's bet, written by applyBonus.
	 */
	public static long[] previousValues = new long[6];
	/**
	 * Loaded only for an English locale and indexed by pair number into handRanks.
	 */
	private String[] slotNames;
	/**
	 * Flat list of card byte pairs, two bytes per entry. Pair k matches slotNames[k].
	 */
	private byte[] handRanks;
	public boolean englishLocale;
	/**
	 * Six-digit formatted zero. settleSlot compares seat stake strings against it.
	 */
	private static final String emptyCode = GameCanvas.formatNumber(0L, 6, false);

	/**
	 * Leaves host, listener and roundState null. setPhase and the handlers need the two-argument
	 * constructor.
	 */
	public GameController2() {
		this.stage = 0;
		this.choice = 0;
		this.cursor = 0;
		this.menuIndex = 0;
		this.pointer = 0;
		this.inSubMenu = false;
		this.englishLocale = false;
	}

	public GameController2(GameCanvas gameCanvas, GameController gameController) {
		this.stage = 0;
		this.choice = 0;
		this.cursor = 0;
		this.menuIndex = 0;
		this.pointer = 0;
		this.inSubMenu = false;
		this.englishLocale = false;
		this.host = gameCanvas;
		this.listener = gameController;
		this.roundState = new CardTable();
	}

	/**
	 * Type 2 wires the queue, message buffer and popup, then starts the listener. It must come
	 * before update(), which reads the queue. Type 3 resets per-screen state. Other values do
	 * nothing.
	 */
	public final void setPhase(int type) {
		if (type == 2) {
			this.queue = new CardTable(0, 0, 0, 0, 0, 0);
			this.inputMessage = new Message();
			this.screen = this.host.popup;
			this.listener.start(this.queue, this.roundState);
		} else if (type == 3) {
			this.activeSlot = -1;
			CardTable.instance = null;
			// Matches a selected language name starting with "en" or "us". Only then are the name
			// tables loaded, and loadRound calls scoreRound only in that case, so evaluateHands
			// never runs without them.
			this.englishLocale = GameCanvas.languageNames[GameCanvas.languageIndex].startsWith("en")
					|| GameCanvas.languageNames[GameCanvas.languageIndex].startsWith("us");
			if (this.englishLocale) {
				this.slotNames = CardTable.getNames();
				this.handRanks = CardTable.getNameData();
			}

			this.stage = 0;
			// Records command -1, so update() dispatches no handler until a message arrives.
			this.dispatchAction(-1);
			CardTable.soundState = 0;
		}

	}

	/**
	 * Drops the references. update(), handleEvent and the key handlers dereference queue or
	 * roundState, so none of them can run afterwards.
	 */
	public final void release() {
		this.queue = null;
		this.roundState = null;
		this.listener = null;
		this.inputMessage = null;
	}

	/**
	 * In mode 0, or when confirmed, it saves and calls host.startGame(2). In any other mode it
	 * first copies the six seats' chips into profile.stats. If not confirmed, it then saves and
	 * moves PlayerProfile.table to state 5 without starting the game.
	 */
	private void endRound() {
		if (GameCanvas.mode != 0) {
			for (int seat = 0; seat < 6; ++seat) {
				this.profile.stats[seat] = this.roundState.seats[seat].chips;
			}

			if (!CardTable.confirmed) {
				this.profile.save();
				PlayerProfile.table.setState(5);
				return;
			}
		}

		this.profile.save();
		this.host.startGame(2);
	}

	/**
	 * Only the hero seat is tested, against fewer than 1 chip. In mode 1 it clears confirmed
	 * first. For example, hero chips 0 in mode 1 make endRound take the setState(5) branch, and
	 * this returns true.
	 */
	private boolean checkGameOver() {
		for (int seat = 0; seat < 6; ++seat) {
			if (seat == CardTable.heroSeat && this.roundState.seats[seat].chips < 1L) {
				if (GameCanvas.mode == 1) {
					CardTable.confirmed = false;
				}

				this.endRound();
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns at the first non-hero seat whose state is not 0. Only when every other seat has
	 * state 0 does it end the round (mode 0) or finish the stage (mode 1).
	 */
	private void resolveRound() {
		for (int seat = 0; seat < 6; ++seat) {
			if (this.roundState.seats[seat].state != 0 && seat != CardTable.heroSeat) {
				return;
			}
		}

		if (GameCanvas.mode == 0) {
			this.endRound();
			CardTable.roundDone = true;
		} else if (GameCanvas.mode == 1) {
			PlayerProfile.table.finishStage();
		}

	}

	/**
	 * Skipped entirely when checkGameOver already ended the round. Otherwise it clears popup and
	 * table flags and returns to phase 0 with command -1, asks the listener to advance, and then
	 * tests resolveRound.
	 */
	private void resetRound() {
		if (!this.checkGameOver()) {
			this.screen.reset();
			this.roundState.statusFlag = false;
			CardTable.soundOff = true;
			this.activeSlot = -1;
			this.inSubMenu = false;
			this.cursor = 0;
			this.screen.summaryCounter = 0;
			CardTable.statusText = null;
			CardTable.confirmExit = false;
			CardTable.instance = null;
			CardTable.showingOdds = false;
			CardTable.gameOver = false;
			CardTable.redraw = true;
			this.roundState.phase = 0;
			this.dispatchAction(-1);
			this.listener.advance(false);
			this.resolveRound();
		}
	}

	/**
	 * Returns true only for event 1 when not in demo and defaultLevel is at most 0. That path
	 * starts game 5, resets, and leaves lastCommand unchanged. Every other event is recorded in
	 * lastCommand, and the call returns false.
	 */
	public final boolean dispatchAction(int eventId) {
		if (eventId == 1 && !GameCanvas.isDemo && GameCanvas.defaultLevel <= 0) {
			this.host.startGame(5);
			CardTable.resetAndSave(true, true);
			return true;
		} else {
			if (eventId == 5 && !GameCanvas.isDemo) {
				boolean found = false;

				// Labels are lowercased on both sides, so the match ignores case. Several matching
				// seats still decrement defaultLevel only once. Example: defaultLevel 1 becomes 0
				// and triggers resetAndSave.
				for (int seat = 0; seat < 6; ++seat) {
					if (this.roundState.seats[seat] != null) {
						String label = this.roundState.seats[seat].label.toLowerCase();
						if (label.compareTo(this.profile.playerName.toLowerCase()) == 0) {
							found = true;
						}
					}
				}

				if (found) {
					--GameCanvas.defaultLevel;
					if (GameCanvas.defaultLevel <= 0) {
						CardTable.resetAndSave(true, true);
					}
				}
			}

			if ((eventId == 5 || eventId == 1) && CardTable.popupVisible) {
				CardTable.closePopup();
			}

			this.lastCommand = eventId;
			return false;
		}
	}

	/**
	 * Maps message types to commands: 'p' 0, 's' 1, 'a' 2, 'n' 3, 'r' 4 or 5. After a message it
	 * returns false so update() runs the handler, except when 's' returns true. An unknown type
	 * dispatches nothing and keeps the previous lastCommand. With an empty queue it returns true,
	 * so no handler runs.
	 */
	private boolean handleEvent() {
		if (!this.queue.isEmpty()) {
			this.queue.takeInto(this.inputMessage);
			switch (this.inputMessage.type) {
				case 'a':
					this.dispatchAction(2);
					break;
				case 'n':
					this.dispatchAction(3);
					break;
				case 'p':
					this.dispatchAction(0);
					break;
				case 'r':
					if (CardTable.gameOver) {
						this.dispatchAction(5);
					} else {
						this.dispatchAction(4);
					}

					CardTable.soundOff = true;
					break;
				case 's':
					if (this.dispatchAction(1)) {
						return true;
					}
			}

			return false;
		} else {
			// Acts only on the hero's turn after command 1, 2 or 3. It needs either betting with
			// flagged and soundState 0, or an active popup while not betting.
			if (this.roundState.turn == CardTable.heroSeat && this.lastCommand > 0 && this.lastCommand < 4) {
				if (CardTable.betting && this.flagged && CardTable.soundState == 0
						|| this.screen.isPopupActive() && !CardTable.betting) {
					// In phase 1 with showCards on, it sends action 0 at maxBet automatically.
					// With showCards off, it opens the two-choice prompt at choice 0.
					if (this.roundState.phase == 1) {
						CardTable.betting = !this.profile.showCards;
						if (this.profile.showCards) {
							this.listener.sendAction(CardTable.heroSeat, 0, this.roundState.maxBet());
							this.flagged = false;
						} else {
							this.choice = 0;
							CardTable.betting = true;
							this.activeSlot = this.roundState.turn;
						}
					} else {
						// An all-in hero sends action 1 with amount 0. Otherwise, when neither
						// raise nor call is possible, pendingDouble makes the cursor skip position
						// 1. choice then starts at mapChoice(0): 1 if a bet is pending, else 3.
						if (this.isAllIn()) {
							this.listener.sendAction(CardTable.heroSeat, 1, 0L);
						} else {
							if (!this.roundState.canRaise() && !this.roundState.canCall()) {
								CardTable.pendingDouble = true;
							}

							CardTable.betting = true;
							this.choice = mapChoice(0);
						}

						this.activeSlot = this.roundState.turn;
					}
				} else if (this.pendingRelease) {
					this.adjustBet(this.heldKey);
				}
			}

			return true;
		}
	}

	/**
	 * True when the hero has no chips left and its bet does not exceed currentBet.
	 */
	private boolean isAllIn() {
		return this.roundState.seats[CardTable.heroSeat].chips == 0L
				&& this.roundState.seats[CardTable.heroSeat].bet <= this.roundState.currentBet;
	}

	/**
	 * Always returns true, so update() always continues. forceRefresh is true exactly while the
	 * table is locked or dealing.
	 */
	private boolean updateFlags() {
		if (this.roundState.phase != 1) {
			this.flagged = false;
		}

		CardTable.forceRefresh = false;
		if (CardTable.tableLocked || CardTable.dealing) {
			CardTable.forceRefresh = true;
		}

		return true;
	}

	/**
	 * Handles at most one queued message per call.
	 */
	public final void update() {
		if (this.updateFlags()) {
			if (!this.handleEvent()) {
				switch (this.lastCommand) {
					case 0:
						this.startDeal();
						break;
					case 1:
						this.loadRound();
						break;
					case 2:
						this.applyOutcome();
						break;
					case 3:
						this.applyBonus();
						break;
					case 4:
						this.handleShowdown();
						break;
					case 5:
						if (CardTable.gameOver) {
							this.handleShowdown();
						}
				}
			}

		}
	}

	/**
	 * longs[0] selects the seat before the six seats are filled from the same message.
	 */
	private void startDeal() {
		this.roundState.selectSeat((int) this.inputMessage.longs[0]);

		for (int seat = 0; seat < 6; ++seat) {
			this.dealSlot(seat);
		}

		CardTable.dealing = true;

	}

	/**
	 * Message layout per seat: strings[seat] is the name, then longs[3*seat+1] and
	 * longs[3*seat+2]. Seat 2 reads longs[7] and longs[8]. The hero match here is case-sensitive.
	 * An exception skips only this seat.
	 */
	private void dealSlot(int seat) {
		try {
			if (this.inputMessage.strings[seat].equals(this.profile.playerName)) {
				CardTable.heroSeat = seat;
			}

			this.roundState.updateSeat(seat, this.inputMessage.strings[seat], this.inputMessage.longs[3 * seat + 1],
					this.inputMessage.longs[3 * seat + 2]);
			CardTable.seatStakes[seat] = GameCanvas.formatNumber(this.roundState.seats[seat].chips, 6, false);
			CardTable.seatLabels[seat] = this.roundState.seats[seat].label;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each of the first 17 longs passes through an int cast, so values are truncated to 32 bits
	 * before setDeck. Scoring needs the dealt pocket, so it runs after startBetting.
	 */
	private void loadRound() {
		CardTable.updateScreen = false;
		long[] temp = new long[17];

		int index;
		for (index = 0; index < 17; ++index) {
			temp[index] = (int) this.inputMessage.longs[index];
		}

		this.roundState.setDeck(temp);
		this.roundState.startBetting();
		this.activeSlot = this.roundState.turn;
		CardTable.forceRefresh = true;
		if (this.englishLocale) {
			this.scoreRound();
		}

		this.prepareHands();
	}

	/**
	 * longs[0] is the kind (0 act, 1 check, 2 fold), longs[1] the amount, and longs[2] the seat.
	 * When kind and amount are both 0, the kind becomes 1. Example: {0, 0, 3} is handled as a
	 * check by seat 3.
	 */
	private void applyOutcome() {
		if (this.inputMessage.longs[0] == 0L && this.inputMessage.longs[1] == 0L) {
			this.inputMessage.longs[0] = 1L;
		}

		boolean suppressEvents = false;
		int slot = currentSlot = (int) this.inputMessage.longs[2];
		CardTable.updateScreen = false;
		CardTable.selectLeft = false;
		CardTable.selectRight = false;
		if (this.roundState.seats[slot].waitingBlind) {
			suppressEvents = true;
		}

		// Display states are chosen before act or check changes the bets, so they reflect the bet
		// the seat faced. An unknown kind changes no seat, but still sets activeSlot and saves for
		// the hero.
		switch ((int) this.inputMessage.longs[0]) {
			case 0:
				if (this.roundState.phase == 1) {
					if (suppressEvents) {
						CardTable.seatBetStates[slot] = 7;
					} else if (this.roundState.currentBet == 0L) {
						CardTable.seatBetStates[slot] = 6;
						this.roundState.cursor = slot;
					} else {
						CardTable.seatBetStates[slot] = 7;
					}
				} else if (this.roundState.currentBet <= 0L) {
					CardTable.seatBetStates[slot] = 0;
				} else {
					CardTable.seatBetStates[slot] = 4;
				}

				this.roundState.act(slot, this.inputMessage.longs[1]);
				this.settleSlot(slot);
				break;
			case 1:
				if (this.roundState.currentBet > this.roundState.seats[slot].bet) {
					CardTable.seatBetStates[slot] = 1;
				} else {
					CardTable.seatBetStates[slot] = 3;
				}

				this.roundState.check(slot);
				this.settleSlot(slot);
				break;
			case 2:
				this.roundState.fold(slot);
				CardTable.seatBetStates[slot] = 2;
				CardTable.redraw = true;
		}

		this.activeSlot = slot;
		if (slot == CardTable.heroSeat) {
			if (GameCanvas.mode == 0) {
				this.profile.chips = this.roundState.seats[slot].chips;
			} else if (GameCanvas.mode == 1) {
				for (int seat = 0; seat < 6; ++seat) {
					this.profile.stats[seat] = this.roundState.seats[seat].chips;
				}
			}

			this.profile.save();
		}

	}

	/**
	 * Outside phase 1, a seat with no chips gets state 5. This does not happen if its displayed
	 * stake string already equals the formatted zero.
	 */
	private void settleSlot(int slot) {
		if (this.roundState.phase != 1 && this.roundState.seats[slot].chips <= 0L
				&& !CardTable.seatStakes[slot].equals(emptyCode)) {
			CardTable.seatBetStates[slot] = 5;
		}

	}

	/**
	 * longs[0] of 1 shows odds, and 2 sets gameOver and turns sound on; either one marks a phase
	 * change. pendingSeat is read before nextPhase, and handleShowdown later restores it as
	 * activeSlot. A target phase of 6 clears activeSlot.
	 */
	private void applyBonus() {
		CardTable.pendingDouble = false;
		CardTable.soundOff = true;
		boolean phaseChanged = false;
		switch ((int) this.inputMessage.longs[0]) {
			case 1:
				CardTable.showingOdds = true;
				phaseChanged = true;
				break;
			case 2:
				CardTable.soundOff = false;
				CardTable.gameOver = true;
				phaseChanged = true;
		}

		CardTable.pendingSeat = this.roundState.nextOccupied();

		int seat;
		// Snapshot of each seat's bet taken before the phase change, for comparison
		// after it.
		for (seat = 0; seat < 6; ++seat) {
			previousValues[seat] = this.roundState.seats[seat].bet;
		}

		this.roundState.nextPhase((int) this.inputMessage.longs[1], phaseChanged);
		this.activeSlot = this.inputMessage.longs[1] == 6L ? -1 : this.roundState.turn;
		if (this.roundState.phase == 6 && !this.host.isLoading) {
			this.host.fastForward = false;
		}

		CardTable.turnEnabled = this.roundState.phase >= 3 && this.roundState.phase <= 6 && !this.host.isLoading;
		// The seat variable is reused here to hold the phase. Phases 3..5 hide digits, while
		// turnEnabled also covers 6.
		if ((seat = this.roundState.phase) >= 3 && seat <= 5) {
			PopupView.hideDigits = true;
		}

	}

	/**
	 * The payload must be a CardTable, because it is cast and becomes CardTable.instance. Labels
	 * come from seatLabels recorded by dealSlot, and stake strings are refreshed from current
	 * chips.
	 */
	private void handleShowdown() {
		CardTable.betting = false;
		CardTable.dealing = false;
		CardTable.instance = (CardTable) this.inputMessage.payload;

		int seat;
		for (seat = 0; seat < 6; ++seat) {
			CardTable.instance.labels[seat] = CardTable.seatLabels[seat];
			CardTable.seatStakes[seat] = GameCanvas.formatNumber(this.roundState.seats[seat].chips, 6, false);
		}

		currentSlot = -1;
		this.activeSlot = CardTable.pendingSeat;
		if (GameCanvas.mode == 0) {
			this.profile.chips = this.roundState.seats[CardTable.heroSeat].chips;
			this.profile.save();
		} else if (GameCanvas.mode == 1) {
			for (seat = 0; seat < 6; ++seat) {
				this.profile.stats[seat] = this.roundState.seats[seat].chips;
			}

			this.profile.save();
		}

		this.screen.prepareQueue();
	}

	/**
	 * a holds the two card values ascending, and b holds their values mod 13 plus 52, ascending. A
	 * stored pair matches when each byte equals either form. Example: cards 14 and 1 give a = {1,
	 * 14} and b = {53, 53}.
	 */
	private void evaluateHands(int[] cards) {
		byte[] a = new byte[2];
		byte[] b = new byte[2];
		if (cards[0] <= cards[1]) {
			a[0] = (byte) cards[0];
			a[1] = (byte) cards[1];
		} else {
			a[1] = (byte) cards[0];
			a[0] = (byte) cards[1];
		}

		if (cards[0] % 13 <= cards[1] % 13) {
			b[0] = (byte) (cards[0] % 13 + 52);
			b[1] = (byte) (cards[1] % 13 + 52);
		} else {
			b[1] = (byte) (cards[0] % 13 + 52);
			b[0] = (byte) (cards[1] % 13 + 52);
		}

		boolean found = false;

		// Find the run of matching pairs and pick one of its names at random
		for (int altStart = 0; altStart < this.handRanks.length; altStart += 2) {
			int start = altStart;

			while ((a[0] == this.handRanks[altStart] || b[0] == this.handRanks[altStart])
					&& (a[1] == this.handRanks[altStart + 1] || b[1] == this.handRanks[altStart + 1])) {
				found = true;
				altStart += 2;
				if (altStart >= this.handRanks.length) {
					break;
				}
			}

			if (found) {
				// The run length in bytes is twice the matching pair count. Shifting the chosen
				// byte offset right by one gives a name index, so offsets 10 and 11 both select
				// name 5. If nothing matches, statusText is left unchanged.
				altStart = start + CardTable.randomInt(altStart - start);
				CardTable.statusText = this.slotNames[altStart >> 1];
				return;
			}
		}

	}

	private void scoreRound() {
		this.evaluateHands(this.roundState.seats[CardTable.heroSeat].pocket);
	}

	/**
	 * Each card v splits into v % 13 + 1 and v / 13. Example: 27 gives 2 and 2. The same temp
	 * array is reused for the pockets, and only its first two entries are read per seat.
	 */
	private void prepareHands() {
		int[] temp = new int[5];
		this.roundState.copyBoard(temp);

		int seat;
		for (seat = 0; seat < 5; ++seat) {
			CardTable.seatStats[seat][0] = temp[seat] % 13 + 1;
			CardTable.seatStats[seat][1] = temp[seat] / 13;
		}

		for (seat = 0; seat < 6; ++seat) {
			this.roundState.seats[seat].copyPocket(temp);

			for (int i = 0; i < 2; ++i) {
				CardTable.seatFlags[seat][i] = temp[i] % 13 + 1;
				CardTable.seatFlags[seat][i + 2] = temp[i] / 13;
			}
		}

	}

	/**
	 * Always returns false. After command 5, keys go to handleBetKey: always in stage 0, and in
	 * stage 1 only while soundState is 0.
	 */
	public final boolean onKeyPressed(int key) {
		switch (this.stage) {
			case 0:
				if (this.lastCommand == 5) {
					this.handleBetKey(key);
				} else {
					this.handlePlayKey(key);
				}
				break;
			case 1:
				if (this.lastCommand == 5 && CardTable.soundState == 0) {
					this.handleBetKey(key);
				} else {
					this.handleMenuKey(key);
				}
		}

		return false;
	}

	/**
	 * When the popup is showing and every queued row fits (queueCount at most visibleRows), keys 2
	 * and 5 become 42 and fall to the default branch.
	 */
	private boolean handleBetKey(int key) {
		if (CardTable.showingPopup && this.screen.queueCount <= PopupView.visibleRows && (key == 2 || key == 5)) {
			key = 42;
		}

		switch (key) {
			case -12:
			case 35:
				CardTable.soundState = 1;
				this.menuIndex = 0;
				this.stage = 1;
				break;
			case 2:
				this.screen.summaryCounter = 0;
				break;
			case 5:
				this.screen.summaryCounter = 13;
				break;
			default:
				if (CardTable.titleVisible && CardTable.showingPopup) {
					this.resetRound();
				} else {
					this.screen.summaryCounter = 13;
				}
		}

		return false;
	}

	/**
	 * Acts only while betting with showCards off and the hero's state at most 0. Keys 49 and 50
	 * set choice to 0 and 1, while 8 and 42 confirm the current choice. Choice 1 opens the menu
	 * stage with the detail prompt and confirmation cleared.
	 */
	private void handleEvaluationKey(int key) {
		if (CardTable.betting && !this.profile.showCards
				&& CardTable.seatBetStates[CardTable.heroSeat] <= 0) {
			switch (key) {
				case 1:
					--this.choice;
					if (this.choice < 0) {
						this.choice = 1;
					}
					break;
				case 2:
					CardTable.redraw = true;
					CardTable.selectRight = false;
					CardTable.selectLeft = true;
					CardTable.updateScreen = true;
					break;
				case 5:
					CardTable.redraw = true;
					CardTable.selectLeft = false;
					CardTable.selectRight = true;
					CardTable.updateScreen = true;
					break;
				case 6:
					++this.choice;
					if (this.choice > 1) {
						this.choice = 0;
					}
					break;
				case 8:
				case 42:
				case 49:
				case 50:
					if (!CardTable.autoPlay) {
						CardTable.redraw = true;
					}

					if (key != 8 && key != 42) {
						this.choice = key - 49;
					}

					switch (this.choice) {
						case 0:
							this.listener.sendAction(CardTable.heroSeat, 0, this.roundState.maxBet());
							CardTable.betting = false;
							this.stage = 0;
							break;
						case 1:
							CardTable.soundState = 1;
							this.stage = 1;
							CardTable.inDetail = true;
							CardTable.confirmed = false;
					}
			}
		}

	}

	/**
	 * By operator precedence, -12 always opens the menu and 35 only outside the sub-menu.
	 * Processing continues, so the same key also reaches the phase-1 or betting handlers below.
	 */
	private boolean handlePlayKey(int key) {
		if (!this.inSubMenu && key == 35 || key == -12) {
			CardTable.soundState = 1;
			this.menuIndex = 0;
			this.stage = 1;
			if (!CardTable.autoPlay) {
				CardTable.redraw = true;
			}
		}

		if (this.roundState.phase == 1) {
			this.handleEvaluationKey(key);
			return true;
		} else if (CardTable.betting && !CardTable.dealing) {
			// With autoPlay on, only keys 2 and 5 pass while betting.
			if (CardTable.autoPlay && key != 2 && key != 5) {
				return false;
			}

			if (this.inSubMenu) {
				this.handleBettingKey(key);
				return false;
			}

			boolean poll = false;
			switch (key) {
				case 1:
					--this.cursor;
					// Example with pendingDouble: cursor 2, key 1, goes to 1, which is skipped to
					// 0, giving choice mapChoice(0).
					if (this.cursor == 1 && CardTable.pendingDouble) {
						--this.cursor;
					}

					if (this.cursor < 0) {
						this.cursor = 2;
					}

					this.choice = mapChoice(this.cursor);
					break;
				case 2:
					CardTable.redraw = true;
					CardTable.selectRight = false;
					CardTable.selectLeft = true;
					CardTable.updateScreen = true;
					break;
				case 5:
					CardTable.redraw = true;
					CardTable.selectLeft = false;
					CardTable.selectRight = true;
					CardTable.updateScreen = true;
					break;
				case 6:
					++this.cursor;
					if (this.cursor == 1 && CardTable.pendingDouble) {
						++this.cursor;
					}

					if (this.cursor > 2) {
						this.cursor = 0;
					}

					this.choice = mapChoice(this.cursor);
					break;
				case 8:
				case 42:
				case 49:
				case 50:
				case 51:
					if (!CardTable.autoPlay) {
						CardTable.redraw = true;
					}

					// This uses choice before the key remaps it. If raising is not possible, a
					// raise-type request falls back to a call at maxBet when calling is allowed;
					// otherwise the key is ignored.
					if (!this.roundState.canRaise()
							&& (key == 50 || this.choice == 4 || this.choice == 0)) {
						if (this.roundState.canCall()) {
							poll = true;
							this.bet = this.roundState.maxBet();
						} else {
							return false;
						}
					}

					// Key 49 gives 3 or 1, 50 gives 0 or 4, and 51 gives 2. Keys 8 and 42 keep the
					// current choice.
					switch (key) {
						case 49:
							this.choice = this.roundState.canRaise() ? 3 : 1;
							break;
						case 50:
							this.choice = this.roundState.canRaise() ? 0 : 4;
							break;
						case 51:
							this.choice = 2;
					}

					CardTable.seatBetStates[CardTable.heroSeat] = this.choice;
					// Choices 0 and 4 open the amount sub-menu starting at minBet, unless poll
					// forced a call. Every other choice is sent at once.
					if (poll || this.choice != 0 && this.choice != 4) {
						CardTable.betting = false;
						this.commitBet(CardTable.seatBetStates[CardTable.heroSeat], this.bet);
					} else {
						this.inSubMenu = true;
						this.computeBetSteps();
						this.bet = this.roundState.minBet();
					}

					this.cursor = 0;
					if (!this.inSubMenu) {
						CardTable.selectLeft = false;
						CardTable.selectRight = false;
					}
					break;
				case 55:
					if (CardTable.confirmExit) {
						// Only the first five stats are zeroed.
						for (int seat = 0; seat < 5; ++seat) {
							this.profile.stats[seat] = 0L;
						}

						PlayerProfile.table.finishStage();
					}
			}
		} else if (key != 35 && key != -12) {
			if (CardTable.dealing && CardTable.titleVisible) {
				CardTable.titleVisible = false;
				CardTable.dealing = false;
				this.screen.handleSelectKey();
				this.listener.sendDeal(key);
			}
		}

		return false;
	}

	/**
	 * Steps are half, one and two and a half times roundState.amount. With amount 101 they are 50,
	 * 101 and 250, because the division happens before the multiply by 5.
	 */
	private void computeBetSteps() {
		for (int slot = 0; slot < 3; ++slot) {
			long step = 0L;
			switch (slot) {
				case 0:
					step = this.roundState.amount / 2L;
					CardTable.buttonLabels[0] = GameCanvas.formatNumber(step, 3, false);
					this.betSteps[0] = (int) this.roundState.amount / 2;
					break;
				case 1:
					step = this.roundState.amount;
					CardTable.buttonLabels[1] = GameCanvas.formatNumber(step, 3, false);
					this.betSteps[1] = (int) this.roundState.amount;
					break;
				case 2:
					step = this.roundState.amount / 2L * 5L;
					CardTable.buttonLabels[2] = GameCanvas.formatNumber(step, 3, false);
					this.betSteps[2] = (int) this.roundState.amount / 2 * 5;
			}
		}

		CardTable.buttonLabels[3] = GameCanvas.getString(172);
		CardTable.buttonLabels[4] = GameCanvas.getString(171);
	}

	/**
	 * Always returns true. Mode 2 uses fixed jumps and 10% steps; other modes use pointer and
	 * betSteps. Confirm commits the hero's stored choice with bet.
	 */
	private boolean handleBettingKey(int key) {
		switch (key) {
			case -12:
			case 35:
				if (this.inSubMenu) {
					this.inSubMenu = false;
					this.cursor = 1;
					this.pointer = 0;
				}

				if (!CardTable.autoPlay) {
					CardTable.redraw = true;
				}
				break;
			case 1:
			case 6:
				if (this.roundState.mode == 2) {
					if (key == 1) {
						this.bet = this.roundState.maxBet();
					} else {
						this.bet = this.roundState.minBet();
					}
				} else {
					this.adjustBet(key);
				}
				break;
			case 2:
				if (this.roundState.mode == 2) {
					// The step is 10% of minBet, multiplied first. With minBet 200, bet 210
					// becomes 190, which is then raised to 200.
					this.bet -= this.roundState.minBet() * 10L / 100L;
					if (this.bet <= this.roundState.minBet()) {
						this.bet = this.roundState.minBet();
					}
				} else {
					// Pointer cycles 0..4. Positions 3 and 4 jump to max and min, and 0..2 select
					// a step size from betSteps.
					--this.pointer;
					if (this.pointer < 0) {
						this.pointer = 4;
					}

					if (this.pointer == 3) {
						this.bet = this.roundState.maxBet();
					} else if (this.pointer == 4) {
						this.bet = this.roundState.minBet();
					}
				}
				break;
			case 5:
				if (this.roundState.mode == 2) {
					this.bet += this.roundState.minBet() * 10L / 100L;
					if (this.bet >= this.roundState.maxBet()) {
						this.bet = this.roundState.maxBet();
					}
				} else {
					++this.pointer;
					if (this.pointer > 4) {
						this.pointer = 0;
					}

					if (this.pointer == 3) {
						this.bet = this.roundState.maxBet();
					} else if (this.pointer == 4) {
						this.bet = this.roundState.minBet();
					}
				}
				break;
			case 8:
			case 42:
				this.commitBet(CardTable.seatBetStates[CardTable.heroSeat], this.bet);
				this.inSubMenu = false;
				CardTable.selectLeft = false;
				CardTable.selectRight = false;
				CardTable.betting = false;
				this.cursor = 0;
				this.pointer = 0;
				if (!CardTable.autoPlay) {
					CardTable.redraw = true;
				}
		}

		return true;
	}

	/**
	 * Does nothing when pointer is 3 or 4. Example: step 100, bet 150 and maxBet 220 give 250,
	 * which is capped to 220.
	 */
	private void adjustBet(int key) {
		if (this.pointer < 3) {
			if (key == 1) {
				this.bet += this.betSteps[this.pointer];
				if (this.bet >= this.roundState.maxBet()) {
					this.bet = this.roundState.maxBet();
				}
			} else if (key == 6) {
				this.bet -= this.betSteps[this.pointer];
				if (this.bet <= this.roundState.minBet()) {
					this.bet = this.roundState.minBet();
				}
			}

		}
	}

	/**
	 * With a bet pending, positions 0, 1, 2 map to 1, 4, 2; otherwise they map to 3, 0, 2. Other
	 * codes pass unchanged.
	 */
	private int mapChoice(int code) {
		if (this.roundState.currentBet > 0L) {
			switch (code) {
				case 0:
					code = 1;
					break;
				case 1:
					code = 4;
					break;
				case 2:
					code = 2;
			}
		} else {
			switch (code) {
				case 0:
					code = 3;
					break;
				case 1:
					code = 0;
					break;
				case 2:
					code = 2;
			}
		}

		return code;
	}

	/**
	 * Collapses 0 and 4 to 0, 1 and 3 to 1, and keeps 2. Other codes pass through.
	 */
	private static int normalizeChoice(int code) {
		switch (code) {
			case 0:
			case 4:
				code = 0;
				break;
			case 1:
			case 3:
				code = 1;
				break;
			case 2:
				code = 2;
		}

		return code;
	}

	/**
	 * Kind 2 always sends amount 0. When lastCommand is 3, it records command 2 before sending.
	 */
	private void commitBet(int code, long amount) {
		int mapped;
		if ((mapped = normalizeChoice(code)) == 2) {
			amount = 0L;
		}

		CardTable.pendingDouble = false;
		if (this.lastCommand == 3) {
			this.dispatchAction(2);
		}

		this.listener.sendAction(CardTable.heroSeat, mapped, amount);
	}

	private boolean handleMenuKey(int key) {
		// Digit keys from 49 select row key-49, except while scrolling, and act as confirm. With 3
		// rows that is keys 49..51. While scrolling, the confirm then does nothing.
		if (!CardTable.inDetail && key >= 49 && key <= 49 + this.screen.rowLabels.length - 1) {
			if (!CardTable.inScroll) {
				this.menuIndex = key - 49;
			}

			key = 8;
		}

		switch (key) {
			case -12:
			case 35:
				if (!CardTable.inDetail) {
					if (CardTable.inScroll) {
						CardTable.inScroll = false;
						this.text = null;
						System.gc();
					} else {
						this.menuIndex = 0;
						CardTable.soundState = 0;
						this.stage = 0;
					}
				}

				if (!CardTable.autoPlay) {
					CardTable.redraw = true;
				}
				break;
			case 1:
				if (CardTable.inDetail) {
					return false;
				}

				if (CardTable.inScroll) {
					if (this.scrollPos > 1) {
						--this.scrollPos;
					}

					return false;
				}

				--this.menuIndex;
				if (this.menuIndex < 0) {
					this.menuIndex = CardTable.buttonCount - 1;
				}
				break;
			case 2:
			case 5:
				if (CardTable.inDetail) {
					CardTable.confirmed = !CardTable.confirmed;
				} else {
					// Row 0 toggles showCards and sets flagged, and row 1 toggles sound. Any row
					// saves the profile.
					if (this.menuIndex == 0) {
						this.profile.showCards = !this.profile.showCards;
						this.flagged = true;
					} else if (this.menuIndex == 1) {
						this.profile.soundOn = !this.profile.soundOn;
					}

					this.profile.save();
				}
				break;
			case 6:
				if (CardTable.inDetail) {
					return false;
				}

				if (CardTable.inScroll) {
					// scrollPos stays within 1..scrollMax+1.
					if (this.scrollPos < this.scrollMax + 1) {
						++this.scrollPos;
					}

					return false;
				}

				++this.menuIndex;
				if (this.menuIndex > CardTable.buttonCount - 1) {
					this.menuIndex = 0;
				}
				break;
			case 8:
			case 42:
				if (!CardTable.inScroll) {
					if (!CardTable.inDetail) {
						if (this.menuIndex == CardTable.buttonCount - 1) {
							CardTable.inDetail = true;
							CardTable.confirmed = false;
						}

						// This runs even after the last-button check above. scrollMax is the
						// measured line count minus 18, floored at 0. Example: 30 lines give total
						// 29 and scrollMax 12.
						if (this.screen.menuTypes[this.menuIndex] == 7 && !CardTable.inScroll) {
							System.gc();
							this.text = GameCanvas.getString(56);
							this.total = GameCanvas.measureLines(this.text, 5, 112) - 1;
							this.scrollMax = this.total - 17;
							if (this.scrollMax < 0) {
								this.scrollMax = 0;
							}

							this.scrollPos = 1;
							CardTable.inScroll = true;
						}
						break;
					}

					if (CardTable.confirmed) {
						this.menuIndex = 0;
						CardTable.soundState = 0;
						int phase;
						// In mode 1 mid-hand, seat 5 is folded and marked before the round ends.
						// update() runs after each send and handles at most one queued message
						// each time.
						if (GameCanvas.mode == 1 && (phase = this.roundState.phase) > 0 && phase < 6) {
							this.roundState.fold(5);
							CardTable.seatBetStates[5] = 2;
							this.listener.sendStatus();
							this.update();
							this.listener.sendRound();
							this.update();
							++this.profile.roundIndex;
						}

						this.endRound();
						return true;
					}

					CardTable.inDetail = false;
					CardTable.redraw = true;
					CardTable.soundState = 0;
					this.stage = 0;
				}
			default:
				return false;
		}

		return false;
	}

	/**
	 * Releasing key 1 or 6 ends a pending hold and resets heldKey to -1.
	 */
	public final void onKeyReleased(int key) {
		if (this.pendingRelease && (key == 6 || key == 1)) {
			this.heldKey = -1;
			this.pendingRelease = false;
		}

	}

	/**
	 * Returns false for every other command, including -1 before any message.
	 */
	public final boolean isActionAllowed() {
		// Allowed only after commands 2 or 3 with no odds or buy screen, once the human seat has
		// folded and the popup belongs to another seat or shows at least 9 items for it.
		if (this.lastCommand > 1 && this.lastCommand < 4) {
			if (CardTable.showingOdds || CardTable.gameOver) {
				return false;
			}

			if (this.roundState.seats[CardTable.heroSeat].folded) {
				if (this.screen.selected != CardTable.heroSeat) {
					return true;
				}

				if (this.screen.animFrame[CardTable.heroSeat] >= 9) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Opens the menu stage only from play, outside the sub-menu and while not betting. A pending
	 * hold is always cleared.
	 */
	public final void resetIdle() {
		if (this.stage == 0 && !this.inSubMenu && !CardTable.betting) {
			CardTable.soundState = 1;
			this.menuIndex = 0;
			this.stage = 1;
		}

		if (this.pendingRelease) {
			this.pendingRelease = false;
		}

	}
}
