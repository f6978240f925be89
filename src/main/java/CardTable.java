/*
 * Runs a six-seat hold'em table in one class, where each constructor prepares an instance for a
 * separate role and the roles reuse the same fields with different meanings. The no-argument
 * constructor builds the betting table, which a caller drives through startHand, startBetting,
 * repeated act/check/fold calls and nextPhase between streets. The three-argument constructor
 * builds a computer opponent: dealRound reads the table's deck and bets and runs a chain of
 * scoring steps that ends in an action code and a bet size. The boolean and one-argument
 * constructors build a hand evaluator that ranks up to seven cards, and buildResult uses it to
 * place seats and split main and side pots into a result table. The remaining constructors build
 * the career screens, the shared image store, a pooled message queue and the menu system, which
 * share many static flags, strings and images.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardTable {
    /**
     * Table role: the evaluator built by CardTable(this), which keeps a link back to this table
     * and reads its deck. Opponent role: an evaluator from CardTable(false) with no table, used
     * only for scoring card arrays.
     */
    public CardTable evaluator;
    /**
     * Six seats indexed 0..5. Seat 5's presence in the hand decides whether nextPhase plays the
     * street sound.
     */
    public SeatState[] seats;
    /**
     * Table role: seats still in the hand. startBetting recounts it and fold lowers it, never
     * below 1. Menu role: the number of items in the open menu, which itemY uses to space rows.
     */
    public int activeCount;
    /**
     * Opponent role: set by preflopStrength when the hole ranks are 1 to 4 apart. Career role: set
     * by loadMoney when every opponent stack is zero, which means the stage was won.
     */
    public boolean conditionMet;
    public boolean firstView;
    /**
     * Table role: betting structure read by minBet, maxBet and canRaise. 0 lets a seat bet all
     * chips left after calling, 1 caps the bet near the pot, and 2 uses the fixed limits with at
     * most three raises. Opponent role: preflop strength on the 0..10000 scale, kept for later
     * streets. Evaluator role: write index into info. Queue role: tail index. Menu role: y of the
     * first item.
     */
    public int mode;
    /**
     * setBetLimit keeps four fields in proportion to the blind. smallBlind equals the blind,
     * amount and smallLimit are twice it, and bigLimit is four times it.
     */
    public long smallBlind;
    /**
     * Table role: the big blind and the betting unit that roundBet rounds to. Opponent role: the
     * bet chosen by dealRound. Evaluator role: full hand value including the category. Menu role:
     * the time at which timed screens restart the game.
     */
    public long amount;
    public long smallLimit;
    public long bigLimit;
    /**
     * Table role: 0 before a hand, 1 while blinds are posted, 2 preflop, and 3..5 as the board
     * shows 3, 4 and 5 cards; prepareSeatHand also treats 6 as a full board. Opponent role: one of
     * the two mood weights drawn by randomizeStyle.
     */
    public int phase;
    /**
     * Table role: true once act reports the betting round over. Opponent role: hole cards share a
     * suit. Evaluator role: aces rank high when sorting and scoring. Career role: a saved career
     * with a stack for seat 5 is being resumed.
     */
    public boolean statusFlag;
    /**
     * Table role: end state from updateEndState. Opponent role: playing style 0..8, which changes
     * many weights below. Menu role: line count of the current text minus one.
     */
    public int kind;
    /**
     * Chips from finished betting rounds. nextPhase adds roundPot, the chips paid in the current
     * round, to it and then clears roundPot.
     */
    public long pot;
    public long roundPot;
    /**
     * Level each seat must match in this round. act raises it by every bet passed in, so a bet
     * argument is the raise on top of this level, and 0 is a check or call.
     */
    public long currentBet;
    /**
     * Table role: the largest single bet of the round, or a start value set by nextPhase; modes 0
     * and 1 use it as the minimum raise. Opponent role: the bet size chosen by dealRound.
     */
    public long highBet;
    /**
     * Table role: dealer seat, -1 before the first hand. Opponent role: hand category from the
     * last evaluation (0 high card .. 8 straight flush). Queue role: pool size. Menu role: y of
     * the last item.
     */
    public int dealer;
    /**
     * Opponent role: the seat this opponent plays. Evaluator role: hand category. Career role:
     * frame counter that paint advances. Queue role: capacity.
     */
    public int slot;
    /**
     * Table role: seat to act. Opponent role: running aggression adjustment that evaluateSeat and
     * payoutHand move and rewardCalc adds to its bet units. Menu role: width of the selection bar.
     */
    public int turn;
    /**
     * Raises after the round's first bet. nextPhase resets it, and in mode 2 the code compares it
     * with 3.
     */
    public int raiseCount;
    /**
     * Table role: blinds posted so far, 0..2. Opponent role: the second mood weight, which
     * subtracts in applyMood.
     */
    public int blindsPosted;
    /**
     * Seat that posted the second blind, or -1. nextPhase starts preflop action on the seat after
     * it.
     */
    public int bigBlindSeat;
    /**
     * Table role: -1, read only by maxBet in pot-limit mode. Opponent role: fill index into
     * buffer, which dealRound returns to 0 before it finishes.
     */
    public int cursor;
    /**
     * True from the second blind until the big blind acts or folds preflop. While it is set, act
     * does not end the preflop round even when all bets match.
     */
    private boolean bigBlindOption;
    /**
     * Table role: seats still waiting to post a blind. Opponent role: win percent from
     * simulateOdds, or 40 when no simulation ran.
     */
    public int pending;
    /**
     * Table role: first seat to put in a positive bet this round, -1 if none. Menu role: pages of
     * text beyond the first.
     */
    public int marker;
    /**
     * Table role: seat picked by the first positive bet and by nextOccupied. Opponent role: raise
     * pressure seen this hand, 0..10. Evaluator role: flush suit or -1. Career role: highlighted
     * seat. Queue role: head index. Menu role: x of the items.
     */
    public int slotIndex;
    /**
     * Table role: 17 card codes, with board cards in 0..4 and two hole cards per seat after them.
     * Opponent role: the same array as the table's. Evaluator role: the hand being ranked. Result
     * role: seven ints per seat. Menu role: layout triples.
     */
    public int[] cards;
    /**
     * Opponent role: action code from chooseAction (0 raise, 1 check or call, 2 fold). Career
     * role: reward for the current stage.
     */
    public long storedValue;
    /**
     * startBetting clears it. While it is set, dealRound skips the simulation and drawBox style 2
     * draws its taller box.
     */
    public boolean extended;
    /**
     * -1 for queues and 1 for menus; only toString and describe read it.
     */
    public int variant;
    public static String statusText;
    public static int[] seatBetStates;
    public static String[] seatLabels;
    public static String[] seatStakes;
    public static boolean soundOff;
    public static boolean pendingSound;
    public static boolean pendingReset;
    public static boolean menuOpen;
    public static boolean helpShown;
    public static boolean introDone;
    public static boolean exitRequested;
    public static boolean gameOver;
    public static boolean menuPopped;
    public static boolean tournamentMode;
    public static boolean soundMuted;
    public static boolean titleVisible;
    public static boolean musicPlaying;
    public static boolean hintShown;
    public static String[] buttonLabels;
    public static boolean showRules;
    public static boolean quickDeal;
    public static boolean showScores;
    public static boolean renderOnly;
    public static boolean phaseChanged;
    public static boolean showCareerMessage;
    public static boolean statsShown;
    public static int keyRepeat;
    public static byte soundState;
    public static boolean paintedOnce;
    public static int lastChoice;
    public static int[][] seatStats;
    public static int[][] seatFlags;
    public static CardTable instance;
    public static int bonusCount;
    public static boolean bonusPending;
    public CardTable table;
    public SeatState seat;
    /**
     * Largest of lowerThresholds. adjustForPosition pulls unraised hands toward this value plus
     * 900.
     */
    public static int maxThreshold;
    /**
     * Per street, indexed by phase - 2. Scores above the upper value raise when allowed, and
     * scores below the lower value may fold. Both are passed through dealRound's scoring chain.
     */
    public static int[] upperThresholds;
    public static int[] lowerThresholds;
    /**
     * Opponent role: this opponent's two pocket cards. Evaluator role: seat numbers in ranked
     * order after rankSeats.
     */
    public int[] holeCards;
    /**
     * Opponent role: hand scratch for board and hole cards. Evaluator role: count of cards per
     * rank, indexed 1..14.
     */
    public int[] buffer;
    /**
     * Opponent role: the higher hole rank on a 0..13 scale. Evaluator role: number of cards in the
     * hand. Career role: current screen. Queue role: growth step.
     */
    public int state;
    /**
     * Opponent role: the lower hole rank. Menu role: current text page, starting at 1.
     */
    public int page;
    /**
     * Opponent role: 1 once storeDecision has filled amounts. Menu role: x of the selection bar.
     */
    public int decisionState;
    /**
     * Opponent role: action, chosen action code and bet. Career role: seat stacks. Result role:
     * net chip change per seat.
     */
    public long[] amounts;
    /**
     * Opponent role: suit or rank-window counts. Evaluator role: per-card marks that sort the best
     * cards to the end. Menu role: title string id per menu, -1 for none.
     */
    public int[] counts;
    /**
     * Opponent role: after evaluateSeat, the evaluator's own two-element result array; draw checks
     * overwrite it, and so does the next evaluation. Evaluator role: the five board cards.
     */
    public int[] info;
    /**
     * Board cards visible per street, indexed by phase - 2: none preflop, then 3, 4 and 5.
     */
    public static int[] boardCardCounts;
    /**
     * Opponent role: true for cards still available in a simulated deal. Resource role: which
     * seats have their active character image loaded.
     */
    public boolean[] used;
    /**
     * Opponent role: the seven-card hand of one simulated deal. Evaluator role: the result pair
     * returned by evaluateCards.
     */
    public int[] work;
    public static Random random;
    public PlayerProfile data;
    public GameCanvas canvas;
    /**
     * levelRewards and levelStakes are indexed by career stage 0..4. They give the stage reward
     * and each seat's fresh starting stack.
     */
    public static int[] levelRewards;
    public static int[] levelStakes;
    public String title;
    public String text;
    public String[] labels;
    public byte backMenu;
    public byte backSelection;
    /**
     * Dot positions per map row, relative to the left edge of the centred map image and to y 44.
     * loadMap picks the row and drawMap draws them.
     */
    public static int[][] mapX;
    public static int[][] mapY;
    public static int[] mapColors;
    public static String mapTitle;
    public static String mapCaption;
    public static String locationName;
    public static Image mapImage;
    public static int mapMarker;
    public static int mapIndex;
    public static Image cityImage;
    public static int tierIndex;
    public static int footerIndex;
    public static String tableTitle;
    /**
     * Built once by buildCaptions: one caption per stage and bracket tier.
     */
    public static String[][] captions;
    public static int[][] captionIds;
    public static int boxX;
    public static int boxY;
    public static int boxWidth;
    public static int boxHeight;
    public CardTable resultTable;
    public long[][] scores;
    public long[][] potTable;
    public static CardTable resources;
    public static Image publisherLogo;
    public static Image licenseLogo;
    public static Image titleImage;
    public static Image titleImage2;
    public static Image copyrightImage;
    public static Image logoImage;
    public static Image backgroundImage;
    public static Image buyMoreImage;
    public static Image[] characterImages;
    public static Image sharedImage;
    public static Image tableLogo;
    public static Image dealerImage;
    public static Image cardImage;
    public static Image cardNumbers;
    public static Image cardPatterns;
    public static Image cardBack;
    public static Image cardBackSmall;
    /**
     * characterFrames, labelFrames and chipFrames point at the rectangle tables below while table
     * images are loaded, and are null after release.
     */
    public static byte[][] characterFrames;
    public static byte[][] labelFrames;
    public static Image chipImage;
    public static byte[][] chipFrames;
    public static Image[] bodyImages;
    public static Image[] faceImages;
    public static byte[][] characterRects;
    public static byte[][] chipRects;
    public static byte[][] labelRects;
    public static String[] names;
    public static byte[] nameData;
    public Object[] queue;
    public Message[] pool;
    public static PlayerProfile gameData;
    public static GameCanvas menuCanvas;
    /**
     * Item positions inside the built menus, -1 until buildMainMenu and buildOptionsMenu assign
     * them; setBackTarget uses them as return selections.
     */
    public static int soundItem = -1;
    public static int speedItem = -1;
    public static int vibrationItem = -1;
    public static int styleItem = -1;
    public static int optionsBackItem = -1;
    public static int mainDefaultItem = -1;
    public static int playItem = -1;
    public static int optionsItem = -1;
    public static int aboutItem = -1;
    public static int helpItem = -1;
    public static int extraItem = -1;
    public static int exitItem = -1;
    public static byte menuId;
    /**
     * Index into blindLabels and blindValues, kept at or below maxBlindLevel by updateBlindLevel.
     */
    public static byte blindLevel = 0;
    public static byte maxBlindLevel;
    public static String[] blindLabels = {"5/10", "10/20", "50/100", "100/200", "1K/2K", "5K/10K"};
    public static int[] blindValues = {5, 10, 50, 100, 1000, 5000};
    public int[][] menuItems;
    public static int[] menuTitleIds = {17, 156, 155};
    public static boolean styleOptionEnabled;
    public static int leftSoftkey;
    public static int rightSoftkey;
    public static String headerText;
    public static String subHeaderText;
    public String valueText;
    public static String quickOnText;
    public static String quickOffText;
    public static String soundOnText;
    public static String soundOffText;
    public static String styleText;
    public static String altStyleText;
    public static String vibrationOnText;
    public static String vibrationOffText;
    public static String speedLowText;
    public static String speedMidText;
    public static String speedHighText;
    public static String difficultyHighText;
    public static String difficultyMidText;
    public static String difficultyLowText;
    public static String moneyLabel;
    public byte selection;
    public static String popupText;
    public static boolean redrawAfterPopup;
    public static int popupType;
    public static boolean popupFlag;
    public static boolean popupVisible;
    public static int heroSeat = 5;
    public static int buttonCount;
    public static int pendingSeat = -1;
    public static boolean dealing;
    public static boolean betting;
    public static boolean showingOdds;
    public static boolean confirmed;
    public static boolean inDetail;
    public static boolean inScroll;
    public static boolean pendingDouble;
    public static boolean redraw;
    public static boolean selectLeft;
    public static boolean selectRight;
    public static boolean updateScreen;
    public static boolean turnEnabled;
    public static boolean autoPlay;
    public static boolean tableLocked;
    public static boolean showingPopup;
    public static boolean animating;
    public static boolean roundDone;
    public static boolean confirmExit;
    public static boolean forceRefresh;
    public static boolean showMenu3;

    static {
        int[] titleLayout = {33, 60, 38};
        int[] titleSpacing = {9, 10, 1};
        int[] titleColors = {13303811, 20625, 0};
        styleOptionEnabled = true;
        leftSoftkey = -1;
        rightSoftkey = -1;
        headerText = null;
        subHeaderText = null;
        quickOnText = null;
        quickOffText = null;
        soundOnText = null;
        soundOffText = null;
        styleText = null;
        altStyleText = null;
        vibrationOnText = null;
        vibrationOffText = null;
        speedLowText = null;
        speedMidText = null;
        speedHighText = null;
        difficultyHighText = null;
        difficultyMidText = null;
        difficultyLowText = null;
        moneyLabel = null;
        redrawAfterPopup = false;
        popupFlag = false;
        popupVisible = false;
        // Shared image store built with the four-int constructor; getResources hands it to the
        // menu role.
        resources = new CardTable(0, 0, 0, 0);
        buyMoreImage = null;
        characterImages = null;
        characterFrames = null;
        bodyImages = new Image[6];
        faceImages = new Image[6];
        characterRects = new byte[][]{{26, 0, 26, 42}, {0, 0, 26, 39}, {50, 0, 28, 32}, {80, 0, 18, 33}, {26, 42, 31, 40},
                {0, 39, 26, 43}, {57, 39, 28, 43}};
        chipRects = new byte[][]{{0, 0, 15, 4}, {0, 4, 15, 6}, {0, 10, 15, 8}, {0, 18, 15, 10}, {0, 28, 15, 12}};
        labelRects = new byte[][]{{0, 0, 32, 8}, {0, 8, 20, 6}};
        names = null;
        nameData = null;
        levelRewards = new int[]{10, 50, 100, 500, 1000};
        levelStakes = new int[]{100, 500, 1000, 5000, 10000};
        mapX = new int[][]{{10, 1, 42}, {58, 63, 4}, {58, 6, 9}, {39, 22}};
        mapY = new int[][]{{20, 16, 25}, {14, 11, 14}, {10, 24, 21}, {14, 20}};
        mapColors = new int[]{65535, 16776960};
        mapTitle = null;
        mapCaption = null;
        locationName = "";
        mapImage = null;
        mapMarker = 0;
        mapIndex = 0;
        cityImage = null;
        tierIndex = 0;
        footerIndex = 0;
        tableTitle = "";
        captions = null;
        captionIds = new int[][]{{113, 114, 115}, {116, 117, 118}, {119, 120, 113}, {121}, {122}};
        // Comes to 3700, the largest entry in lowerThresholds.
        maxThreshold = Math.max(Math.max(2900, 3200), Math.max(3700, 3500));
        upperThresholds = new int[]{5100, 5300, 5400, 5900};
        lowerThresholds = new int[]{2900, 3200, 3700, 3500};
        boardCardCounts = new int[]{0, 3, 4, 5};
        // Seeded from the clock, so opponent play differs from run to run.
        random = new Random(System.currentTimeMillis());
        statusText = null;
        seatBetStates = new int[6];
        seatLabels = new String[]{"", "", "", "", "", ""};
        seatStakes = new String[]{"0", "0", "0", "0", "0", "0"};
        soundOff = false;
        pendingSound = false;
        pendingReset = false;
        menuOpen = false;
        helpShown = false;
        introDone = false;
        exitRequested = false;
        gameOver = false;
        menuPopped = false;
        tournamentMode = false;
        soundMuted = false;
        titleVisible = true;
        musicPlaying = false;
        hintShown = false;
        buttonLabels = new String[]{"", "", "", "MAX", "MIN"};
        showRules = false;
        quickDeal = false;
        showScores = false;
        renderOnly = false;
        phaseChanged = false;
        showCareerMessage = false;
        statsShown = false;
        keyRepeat = 0;
        paintedOnce = false;
        lastChoice = -1;
        seatStats = new int[5][2];
        seatFlags = new int[6][4];
        bonusCount = 0;
        bonusPending = false;
    }

    /**
     * Builds the betting table: six empty seats, a 17-card deck and an evaluator linked back to
     * this table. It ends in the idle state with no dealer.
     */
    public CardTable() {
        seats = new SeatState[6];
        cursor = -1;
        cards = new int[17];
        extended = false;
        // The linked evaluator keeps a reference to this table, so setDeck and buildResult can
        // read seats and cards through it.
        evaluator = new CardTable(this);
        for (int i = 0; i < 6; i++) {
            seats[i] = new SeatState();
        }
        resetTable();
    }

    /**
     * Returns to phase 0 with no dealer and no first bettor, and resets every seat.
     */
    private void resetTable() {
        phase = 0;
        marker = -1;
        slotIndex = 0;
        dealer = -1;
        activeCount = 0;
        for (int i = 0; i < 6; i++) {
            seats[i].reset();
        }
    }

    /**
     * Example: blind 5 gives smallBlind 5, amount 10, smallLimit 10 and bigLimit 20. The shift and
     * the halving cancel, so smallBlind equals the blind argument.
     */
    public final void setBetLimit(int mode, long blind) {
        this.mode = mode;
        long doubled = blind << 1;
        smallBlind = doubled / 2L;
        amount = doubled;
        smallLimit = doubled;
        bigLimit = doubled * 2L;
    }

    public final void raiseLimits() {
        // Doubling the small blind doubles all four limits in every game type.
        long blind = smallBlind;
        setBetLimit(mode, blind << 1);
    }

    /**
     * Narrows the 17 values to card codes and then has the evaluator copy the first five as the
     * board. This must follow any deck change before hands are ranked.
     */
    public final void setDeck(long[] values) {
        for (int i = 0; i < 17; i++) {
            cards[i] = (int) values[i];
        }
        evaluator.loadBoard();
    }

    // Cards 5..16 of the deck are the hole cards, two per seat
    private void dealHoleCards() {
        for (int i = 0; i < 6; i++) {
            // Seat i takes deck indices 5 + 2i and 6 + 2i, so seat 0 gets 5 and 6 and seat 5 gets
            // 15 and 16.
            System.arraycopy(cards, 5 + i * 2, seats[i].pocket, 0, 2);
        }
    }

    /**
     * The caller's array must hold at least five entries.
     */
    public final void copyBoard(int[] board) {
        System.arraycopy(cards, 0, board, 0, 5);
    }

    /**
     * State 1 is the seat state that startHand and startBetting treat as playing.
     */
    private int countPlaying() {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if (seats[i].state == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * On the first hand, picks the lowest-index playing seat. Later hands move one seat onward
     * among those nextSeat counts as in the hand.
     */
    private void advanceDealer() {
        if (dealer == -1) {
            for (int i = 0; i < 6; i++) {
                if (seats[i].state == 1) {
                    dealer = i;
                    return;
                }
            }
        } else {
            dealer = nextSeat(dealer, 1, false);
        }
    }

    /**
     * Brings playing seats into the hand. Seats in state 2 join only after the dealer is chosen,
     * unless there are too few players, in which case they join first. The dealer therefore comes
     * from seats already playing whenever at least two were.
     */
    public final void startHand() {
        int playing = 0;
        for (int i = 0; i < 6; i++) {
            if (seats[i].state == 1) {
                applySeatState(i, 1, seats[i].state);
                seats[i].prepareHand();
                playing++;
            }
        }
        if (playing <= 1) {
            for (int i = 0; i < 6; i++) {
                if (seats[i].state == 2) {
                    applySeatState(i, 1, seats[i].state);
                    seats[i].prepareHand();
                }
            }
        }
        advanceDealer();
        for (int i = 0; i < 6; i++) {
            if (seats[i].state == 2) {
                applySeatState(i, 1, seats[i].state);
                seats[i].prepareHand();
            }
        }
    }

    /**
     * Opens the blind-posting round. It counts seats still owing a blind into pending, recounts
     * active seats, clears all pots and levels, and deals hole cards from the current deck.
     */
    public final void startBetting() {
        extended = false;
        phase = 1;
        statusFlag = false;
        activeCount = 0;
        for (int i = 0; i < 6; i++) {
            // pending is only increased here, so it carries over whatever value it had before.
            if (seats[i].state == 1) {
                seats[i].prepareHand();
                if (seats[i].waitingBlind) {
                    pending++;
                }
            }
            if (seats[i].state == 0) {
                seats[i].folded = false;
            }
            if (seats[i].isInHand()) {
                activeCount++;
            }
        }
        pot = 0L;
        roundPot = 0L;
        currentBet = 0L;
        highBet = 0L;
        turn = dealer;
        bigBlindSeat = -1;
        bigBlindOption = false;
        this.blindsPosted = 0;
        dealHoleCards();
        // Heads-up, the dealer acts first and posts the first blind; with three or more playing
        // seats, the next seat in the hand does.
        if (countPlaying() > 2) {
            turn = nextSeat(turn, 1, false);
        }
    }

    /**
     * For every seat in the hand, adds how far each other seat's bet exceeds its own. Example:
     * bets 100, 40 and 40 give both 40-bettors 60 and the 100-bettor nothing. The totals grow each
     * round and later mark the seats that cap side pots.
     */
    private void collectSidePots() {
        for (int i = 0; i < 6; i++) {
            if (seats[i].isInHand()) {
                for (int other = 0; other < 6; other++) {
                    long difference;
                    if (i != other && (difference = seats[other].bet - seats[i].bet) > 0L) {
                        seats[i].sidePot += difference;
                    }
                }
            }
        }
    }

    /**
     * Closes the current betting round and moves to nextPhase. Leaving the blinds, action starts
     * after the big blind and the big blind becomes the level to match. Leaving later streets, the
     * level drops to 0, action starts after the dealer and seats end their round. Only the flop,
     * turn and river play a sound, and only when the canvas is locked or seat 5 is still in the
     * hand.
     */
    public final void nextPhase(int nextPhase, boolean collect) {
        statusFlag = false;
        raiseCount = 0;
        if (this.phase != 1) {
            // The first bettor survives the move from blinds to preflop but is cleared on every
            // later street change.
            marker = -1;
        }
        if (this.phase == 1) {
            turn = nextSeat(bigBlindSeat, 1, false);
            pot += roundPot;
            roundPot = 0L;
            currentBet = amount;
            // Preflop, the stored largest bet starts at half the big blind.
            highBet = amount >> 1;
            // Side-pot totals grow when leaving the blinds only if collect is set, and on every
            // later street change.
            if (collect) {
                collectSidePots();
            }
        } else if (this.phase >= 2) {
            pot += roundPot;
            roundPot = 0L;
            currentBet = 0L;
            highBet = amount;
            turn = nextSeat(dealer, 1, false);
            collectSidePots();
            for (int i = 0; i < 6; i++) {
                seats[i].endRound();
            }
        }
        this.phase = nextPhase;
        phaseChanged = true;
        if (!GameCanvas.isLocked() && !seats[5].isInHand()) {
            return;
        }
        int stage;
        switch (this.phase) {
            case 3:
                stage = 1;
                break;
            case 4:
                stage = 2;
                break;
            case 5:
                stage = 3;
                break;
            default:
                return;
        }
        GameCanvas.playSound(stage);
    }

    /**
     * Maps phases 1..5 to display steps 2..6. Once updateEndState has decided the hand, any live
     * phase shows 6; idle and later phases give -1.
     */
    public final int displayPhase() {
        if (phase >= 1 && phase <= 5) {
            if (kind != 0) {
                return 6;
            }
            return phase + 1;
        }
        return -1;
    }

    // kind: 0 = play continues, 1 = remaining stacks are all-in, 2 = one player left
    private void updateEndState() {
        // Example: three seats in the hand, two all-in with bets 200 and 500, and the third with
        // chips and bet 500. remaining is 1 and nobody with chips is short, so kind becomes 1. If
        // the third had bet only 300, kind stays 0.
        int allIn = 0;
        if (activeCount <= 1) {
            kind = 2;
            return;
        }
        long highest = 0L;
        for (int i = 0; i < 6; i++) {
            if (seats[i].isInHand() && seats[i].chips == 0L) {
                allIn++;
                if (seats[i].bet > highest) {
                    highest = seats[i].bet;
                }
            }
        }
        int remaining;
        if ((remaining = activeCount - allIn) <= 1) {
            int covered = 1;
            for (int i = 0; i < 6; i++) {
                if (seats[i].isInHand() && seats[i].chips > 0L && seats[i].bet < highest) {
                    covered = 0;
                }
            }
            if (covered != 0) {
                kind = 1;
                return;
            }
        }
        kind = 0;
    }

    public final long totalPot() {
        return roundPot + pot;
    }

    /**
     * Makes the seat the dealer unless the index is outside 0..5 or the seat's label is the empty
     * literal. It returns whether the dealer changed.
     */
    public final boolean selectSeat(int seatIndex) {
        if (seatIndex >= 0 && seatIndex < 6) {
            if (seats[seatIndex].label == "") {
                return false;
            }
            this.dealer = seatIndex;
            return true;
        }
        return false;
    }

    /**
     * Walks seat by seat, upward for positive steps and downward with wrap to 5 for negative
     * steps. Only seats in the hand count toward the steps, and when waitingOnly is set they must
     * also still owe a blind. After 13 moves without enough matches it gives up with -1. Example:
     * from seat 4, one step, seat 5 out and seat 0 in, the walk reaches index 6 and returns 0.
     */
    private int nextSeat(int from, int steps, boolean waitingOnly) {
        int seatIndex = from;
        int remaining = Math.abs(steps);
        int guard = 12;
        while (remaining > 0) {
            if (steps > 0) {
                seatIndex++;
            } else {
                if (steps >= 0) {
                    return seatIndex;
                }
                if (--seatIndex < 0) {
                    seatIndex = 5;
                }
            }
            if (waitingOnly ? seats[seatIndex % 6].isInHand() && seats[seatIndex % 6].waitingBlind
                    : seats[seatIndex % 6].isInHand()) {
                remaining--;
            }
            if (--guard < 0) {
                return -1;
            }
        }
        // Forward walks let the index pass 5, so the result is reduced modulo 6 here.
        return seatIndex % 6;
    }

    // A negative bet folds; returns true when the betting round is over
    public final boolean act(int seatIndex, long bet) {
        seats[seatIndex].acted = true;
        // Records whether the round had no bet before this action. raiseCount below counts only
        // bets made on top of an existing one.
        int firstBet = currentBet == 0L ? 1 : 0;
        if (bet >= 0L) {
            // The seat works out what it actually pays from the raise and the current level;
            // roundPot grows by that payment, not by the raise.
            long paid = seats[seatIndex].placeBet(bet, currentBet);
            currentBet += bet;
            roundPot += paid;
            if (bet > highBet) {
                highBet = bet;
            }
        }
        if (bet < 0L) {
            seats[seatIndex].fold();
        }
        if (bet > 0L && currentBet > 0L && firstBet == 0) {
            raiseCount++;
        }
        // The first positive bet of the round fixes marker and slotIndex until nextPhase clears
        // marker.
        if (bet > 0L && this.marker == -1) {
            this.marker = seatIndex;
            slotIndex = seatIndex;
        }
        if (activeCount <= 1) {
            updateEndState();
            statusFlag = true;
            return true;
        }
        if (phase == 1) {
            if (seats[seatIndex].waitingBlind) {
                seats[seatIndex].waitingBlind = false;
                this.pending--;
                if (this.pending < 0) {
                    this.pending = 0;
                }
            }
            // During blinds, each non-fold action counts as a posted blind. The second poster
            // becomes the big blind and gets the option to act again preflop.
            if (bet >= 0L && this.blindsPosted < 2) {
                this.blindsPosted++;
                if (this.blindsPosted == 2) {
                    this.bigBlindSeat = seatIndex;
                    bigBlindOption = true;
                }
            }
            // The blind round ends only when both blinds are in and no seat still owes one.
            if (this.pending == 0 && this.blindsPosted == 2) {
                updateEndState();
                statusFlag = true;
                return true;
            }
            statusFlag = false;
        } else if (phase == 2) {
            // Once the big blind acts preflop the option is spent, so matched bets can end the
            // round.
            if (seatIndex == this.bigBlindSeat && bigBlindOption) {
                bigBlindOption = false;
            }
            if (bettingSettled() && !bigBlindOption) {
                updateEndState();
                statusFlag = true;
                return true;
            }
            statusFlag = false;
        } else {
            statusFlag = bettingSettled();
            if (statusFlag) {
                updateEndState();
                return statusFlag;
            }
        }
        // A fold that leaves the hand decided, by all-in coverage or a single player, ends the
        // round even if bets are unequal.
        if (bet < 0L) {
            updateEndState();
            if (kind != 0) {
                statusFlag = true;
                return true;
            }
        }
        // The turn moves on only when the acting seat was the one to act, so out-of-turn actions
        // such as blinds or state changes leave it in place.
        if (seatIndex == turn) {
            advanceTurn();
        }
        return statusFlag;
    }

    /**
     * The round is settled when every pair of seats in the hand has the same effective bet and
     * every such seat has acted. A seat's capped bet replaces its bet whenever the capped bet is
     * non-zero.
     */
    private boolean bettingSettled() {
        if (activeCount <= 1) {
            return true;
        }
        for (int i = 0; i < 6; i++) {
            if (seats[i].isInHand()) {
                for (int other = 0; other < 6; other++) {
                    if (seats[other].isInHand() && i != other
                            && (seats[i].cappedBet == 0L ? seats[i].bet : seats[i].cappedBet)
                                    != (seats[other].cappedBet == 0L ? seats[other].bet : seats[other].cappedBet)) {
                        return false;
                    }
                }
            }
        }
        for (int i = 0; i < 6; i++) {
            if (seats[i].isInHand() && !seats[i].acted) {
                return false;
            }
        }
        return true;
    }

    /**
     * After both blinds are posted in phase 1, the turn passes only to seats that still owe a
     * blind.
     */
    private int advanceTurn() {
        turn = nextSeat(turn, 1, phase == 1 && blindsPosted >= 2);
        return turn;
    }

    public final boolean check(int seatIndex) {
        return act(seatIndex, 0L);
    }

    /**
     * Lowers activeCount only for a seat not already folded and keeps it at least 1. It also
     * clears the big blind option, then records the fold through act with -1.
     */
    public final boolean fold(int seatIndex) {
        if (!seats[seatIndex].folded) {
            activeCount--;
        }
        if (activeCount < 1) {
            activeCount = 1;
        }
        if (seatIndex == bigBlindSeat && bigBlindOption) {
            bigBlindOption = false;
        }
        return act(seatIndex, -1L);
    }

    /**
     * Restarts a seat with a name, chips and state, then applies the state change so that leaving
     * play folds the seat.
     */
    public final void updateSeat(int seatIndex, String name, long chips, long newState) {
        int previous = seats[seatIndex].state;
        seats[seatIndex].start(name, chips, (int) newState);
        applySeatState(seatIndex, (int) newState, previous);
    }

    /**
     * Folds when a playing seat goes to state 0, or when any seat not already in state 3 enters
     * state 3. It then stores the new state and returns act's round-over result from the fold.
     */
    private boolean applySeatState(int seatIndex, int newState, int previous) {
        boolean folded = false;
        if (newState == 0 ? previous == 1 : newState != 1 && newState != 2 && newState == 3 && previous != 3) {
            folded = fold(seatIndex);
        }
        seats[seatIndex].setState(newState, previous);
        return folded;
    }

    /**
     * During blinds, the first blind is the full big blind for a seat owing one and otherwise the
     * small blind; the second pays the gap up to the big blind. Example with blind 5: the first
     * post is 5 and the second is 10 - 5 = 5 on top, so the level reaches 10. Later, modes 0 and 1
     * require at least the big blind or the largest bet so far, and mode 2 requires the street's
     * fixed limit.
     */
    public final long minBet() {
        if (phase == 1) {
            if (blindsPosted == 0) {
                if (seats[turn].waitingBlind) {
                    return amount;
                }
                return smallBlind;
            }
            return amount - currentBet;
        }
        long result = 0L;
        // Fixed limits use the small limit on preflop and flop (phases up to 3) and the big limit
        // on turn and river.
        long limit = phase <= 3 ? smallLimit : bigLimit;
        long value;
        switch (mode) {
            case 0:
            case 1:
                value = highBet < amount ? amount : highBet;
                break;
            case 2:
                value = limit;
                break;
            default:
                return result;
        }
        result = value;
        return result;
    }

    /**
     * Largest raise allowed for the seat to act. Blind posting matches minBet. Mode 0 allows all
     * chips left after calling, and mode 2 allows the fixed limit. Mode 1 computes the pot after
     * calling and falls into mode 0 when that is not below the chips left after calling. Example:
     * pot 100, roundPot 30, level 20, seat bet 10 and 500 chips give 140, which is below 490, so
     * 140.
     */
    public final long maxBet() {
        long bet = this.seats[turn].bet;
        long chips = this.seats[turn].chips;
        if (phase == 1) {
            if (blindsPosted == 0) {
                if (this.seats[turn].waitingBlind) {
                    return amount;
                }
                return smallBlind;
            }
            return amount - currentBet;
        }
        long result = 0L;
        long limit = phase <= 3 ? smallLimit : bigLimit;
        long value;
        switch (mode) {
            case 1:
                result = pot + roundPot + currentBet - bet;
                if (phase == 2 && cursor != turn && this.seats[cursor].bet == smallBlind) {
                    result += smallBlind;
                }
                if (result < chips - (currentBet - bet)) {
                    return result;
                }
            case 0:
                value = chips - (currentBet - bet);
                break;
            case 2:
                value = limit;
                break;
            default:
                return result;
        }
        result = value;
        return result;
    }

    /**
     * Blind posting never counts toward the three-raise cap.
     */
    private int raisesThisRound() {
        if (phase == 1) {
            return 0;
        }
        return raiseCount;
    }

    /**
     * Heads-up against an all-in opponent, nobody may raise. Modes 0 and 1 need chips strictly
     * above the minimum raise plus the call. Mode 2 needs fewer than three raises and chips
     * covering the minimum raise plus the whole current level.
     */
    public final boolean canRaise() {
        if (activeCount == 2 && seats[nextSeat(turn, 1, false)].chips == 0L) {
            return false;
        }
        switch (mode) {
            case 0:
            case 1:
                {
                    long toCall = currentBet - seats[turn].bet;
                    if (seats[turn].chips > minBet() + toCall) {
                        return true;
                    }
                    return false;
                }
            case 2:
                if (raisesThisRound() < 3 && minBet() + currentBet <= seats[turn].chips) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Heads-up against an all-in opponent this returns false. Otherwise the seat needs chips and
     * enough of them to match the level; mode 2 also gives false once three raises were made.
     */
    public final boolean canCall() {
        boolean can = false;
        if (activeCount == 2 && seats[nextSeat(turn, 1, false)].chips == 0L) {
            return false;
        }
        if (seats[turn].chips > 0L) {
            can = seats[turn].chips >= currentBet - seats[turn].bet;
        }
        if (mode == 2 && can && raisesThisRound() >= 3) {
            can = false;
        }
        return can;
    }

    /**
     * Counts every seat whose state is not 0, whether playing or waiting.
     */
    public final int occupiedSeats() {
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if (seats[i].state != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps slotIndex when that seat plays. Otherwise it scans the following seats, wrapping past
     * 5, and stops at the first playing one.
     */
    public final int nextOccupied() {
        if (seats[slotIndex].state != 1) {
            int seatIndex;
            int start = seatIndex = slotIndex + 1;
            for (; seatIndex < start + 5; seatIndex++) {
                seatIndex %= 6;
                if (seats[seatIndex].state == 1) {
                    slotIndex = seatIndex;
                    break;
                }
            }
        }
        return slotIndex;
    }

    /**
     * True only for sound state 1.
     */
    public static boolean isSoundStateOn() {
        if (soundState == 1) {
            return true;
        }
        return false;
    }

    /**
     * Returns session-wide statics to their start values, including all per-seat labels, stakes,
     * statistics and flags. It also clears the controller's current slot and drops the static
     * instance.
     */
    public static void resetSession() {
        soundOff = false;
        pendingSound = false;
        pendingReset = false;
        menuOpen = false;
        helpShown = false;
        introDone = false;
        showRules = false;
        exitRequested = false;
        gameOver = false;
        tournamentMode = false;
        soundMuted = false;
        titleVisible = true;
        musicPlaying = false;
        hintShown = false;
        showScores = false;
        soundState = 0;
        lastChoice = -1;
        instance = null;
        bonusCount = 0;
        renderOnly = false;
        statusText = null;
        phaseChanged = false;
        statsShown = false;
        for (int i = 0; i < 5; i++) {
            seatStats[i][0] = 0;
            seatStats[i][1] = 0;
        }
        for (int i = 0; i < 6; i++) {
            seatBetStates[i] = 0;
            seatLabels[i] = "";
            seatStakes[i] = "0";
            for (int j = 0; j < seatFlags[i].length; j++) {
                seatFlags[i][j] = 0;
            }
        }
        GameController2.currentSlot = -1;
    }

    /**
     * Builds a computer opponent for the given table and seat, with the position number as its
     * style. It gets its own evaluator and scratch arrays, and randomizeStyle then overwrites the
     * -1 starts of blindsPosted and phase with mood weights.
     */
    public CardTable(CardTable parent, SeatState seatRef, int position) {
        slotIndex = 0;
        dealer = 0;
        pending = 0;
        turn = 0;
        kind = position;
        this.blindsPosted = -1;
        phase = -1;
        evaluator = new CardTable(false);
        buffer = new int[7];
        cursor = 0;
        amounts = new long[3];
        counts = new int[5];
        info = new int[2];
        used = new boolean[52];
        work = new int[7];
        clearState();
        this.table = parent;
        this.seat = seatRef;
        randomizeStyle();
    }

    /**
     * Seats the opponent at seatIndex on the table. A stake of 0 or below leaves the seat in state
     * 0, and a positive stake makes it playing.
     */
    public void setSeatInfo(String strStake, long stake, int seatIndex) {
        if (stake <= 0L) {
            table.updateSeat(seatIndex, strStake, stake, 0L);
        } else {
            table.updateSeat(seatIndex, strStake, stake, 1L);
        }

        this.slot = seatIndex;
    }

    /**
     * dealRound must come first because storeDecision copies the action code and bet it leaves
     * behind.
     */
    public void startRound(int action) {
        dealRound();
        storeDecision(action);
    }

    /**
     * Marks a decision ready and stores the caller's action, the chosen action code and the chosen
     * bet, in that order.
     */
    public void storeDecision(int action) {
        decisionState = 1;
        amounts[0] = action;
        amounts[1] = storedValue;
        amounts[2] = highBet;
    }

    public int getDecisionState() {
        return decisionState;
    }

    /**
     * Returns to the no-decision state so the next getDecisionState poll reports 0 until a new
     * decision is stored.
     */
    public void clearState() {
        decisionState = 0;
        for (int i = 0; i < 3; ++i) {
            amounts[i] = 0L;
        }
    }

    /**
     * Raises the opponent's raise pressure for flags 4 and 5 unless bonusType is 1. In fixed-limit
     * mode each event adds 1. Otherwise it adds 1 plus th divided by eight big blinds, so with big
     * blind 10 and th 200 it adds 1 + 200/80 = 3. The total is capped at 10.
     */
    public void applyBonus(int flag, int bonusType, long th) {
        if (bonusType == 1) {
            return;
        }

        if (flag == 4 || flag == 5) {
            int step;
            if (table.mode == 2) {
                step = 1;
            } else {
                step = 1 + (int) (th / (table.amount << 3));
            }

            slotIndex += step;
            if (this.slotIndex > 10) {
                this.slotIndex = 10;
            }
        }
    }

    /**
     * Per-round reset. Style 8 keeps a third of its raise pressure after preflop while other
     * styles drop it, the chosen bet clears, and marker is zeroed up to preflop and halved after
     * that.
     */
    public void advanceCursor() {
        slotIndex = kind == 8 && table.phase > 2 ? slotIndex / 3 : 0;
        amount = 0L;
        marker = table.phase <= 2 ? 0 : marker >> 1;
    }

    public long clampedMaxBet() {
        if (amount < 0L) {
            return 0L;
        }
        return amount;
    }

    // Active seats between this seat and the dealer
    public int countOpenSeats() {
        // Walks forward from the opponent's own seat up to six steps, stopping at the dealer, and
        // counts seats in the hand, its own seat included. An opponent sitting on the dealer seat
        // gets 0.
        int count = 0;
        int seatIndex = this.slot;
        int steps = 0;
        while (steps < 6 && seatIndex != table.dealer) {
            if (table.seats[seatIndex].isInHand()) {
                count++;
            }
            seatIndex++;
            seatIndex %= 6;
            steps++;
        }
        return count;
    }

    /**
     * Measures draws visible on the board alone and pulls the score toward 0 by that amount. The
     * board may be making strong hands for others. Example: four cards of a five-rank window with
     * one hole gives 2*(40+80)/3 = 80. Four of a suit adds 40 + 80 = 120, for a pull of 20%.
     */
    public long scoreHand(int[] hand, int cardCount, long offer) {
        int bonus = 0;
        int threshold = 4;
        if (hasStraightDraw(hand, cardCount)) {
            bonus = 0 + 2 * (40 + info[0] * 20) / (2 + info[1]);
        }
        if (checkBustFlag(hand, cardCount)) {
            // info[0] now holds the suit count, because checkBustFlag overwrote the straight
            // figures; the order of the two checks matters.
            bonus += 40 + info[0] * 20;
            threshold = 5;
        }
        // A large board draw against a hand below the threshold category, with chips already bet
        // this round, adds a random 0..179 to the pull.
        if (bonus > 60 && dealer < threshold && table.roundPot > 0L) {
            bonus += randomInt(180);
        }
        return weight(offer, 0, bonus);
    }

    /**
     * Raises the score toward 10000 for draws that include the hole cards on the flop and turn. It
     * returns the offer unchanged when no draw counts, and a made flush of five cards counts
     * nothing. Example: four to a flush on the flop, 3 active, no raises, mode 0: 130*21/16 = 170,
     * times 8/8 = 170, times 3/2 = 255, times 3/4 = 191, a 19% pull.
     */
    public long payoutHand(int[] hand, int cardCount, long offer) {
        int bonus = 0;
        if (hasStraightDraw(hand, cardCount)) {
            if (info[0] == 3) {
                bonus = 50;
            }
            if (info[0] == 4) {
                bonus = 100;
            }
            bonus /= 1 + info[1];
        }
        if (checkBustFlag(hand, cardCount)) {
            if (info[0] == 3) {
                bonus += 35;
            }
            if (info[0] == 4) {
                bonus += 130;
            }
            if (info[0] > 4) {
                bonus = 0;
            }
        }
        if (bonus == 0) {
            return offer;
        }
        if (slotIndex == 0) {
            bonus = bonus * 21 >> 4;
        }
        // Fewer active seats divide by a larger number, so the draw bonus shrinks as opponents
        // drop out.
        int scaled = bonus * 8 / (11 - table.activeCount);
        // The divisor is phase - 1: 2 on the flop, giving a factor of 3/2, and 3 on the turn,
        // leaving the bonus unchanged.
        int adjusted = scaled * 3 / (3 + table.phase - 4);
        if (table.mode != 2) {
            adjusted = adjusted * 3 / 4;
        }
        long result = weight(offer, 10000, adjusted);
        // A drawing hand lowers the aggression counter, so rewardCalc picks fewer bet units.
        turn -= 3;
        return result;
    }

    // Counts cards per suit; true when one suit has three or more
    public boolean checkBustFlag(int[] hand, int cardCount) {
        for (int i = 0; i < 5; i++) {
            counts[i] = 0;
        }
        for (int i = 0; i < cardCount; i++) {
            int card = hand[i];
            // Suits run 0..3, so counts[4] is cleared but never filled.
            counts[suitOf(card)]++;
        }
        int best = 0;
        for (int i = 0; i < 4; i++) {
            if (best < counts[i]) {
                best = counts[i];
            }
        }
        info[0] = best;
        if (best >= 3) {
            return true;
        }
        return false;
    }

    // info[0] = cards inside the best five-rank window, info[1] = missing ranks
    public boolean hasStraightDraw(int[] hand, int cardCount) {
        int[] info = this.info;
        this.info[1] = 0;
        info[0] = 0;
        // Windows start at ranks 1..10, covering ace-low through ace-high. Aces count as 1 in
        // windows starting at 5 or below and as 14 above.
        for (int low = 1; low <= 10; low++) {
            for (int i = 0; i < 5; i++) {
                counts[i] = 0;
            }
            for (int i = 0; i < cardCount; i++) {
                int rank;
                if ((rank = rankOf(hand[i], low > 5)) >= low && rank <= low + 4) {
                    counts[rank - low]++;
                }
            }
            int last = 0;
            int gaps = 0;
            int present = 0;
            for (int i = 0; i < 5; i++) {
                if (counts[i] > 0) {
                    present++;
                    last = i;
                } else if (present > 0) {
                    gaps++;
                }
            }
            // gaps counts empty slots after the first card, and subtracting the empty slots after
            // the last card leaves only the holes inside. Example: ranks 5, 6 and 8 in the window
            // 5..9 fill slots 0, 1 and 3. That gives gaps 2 and last 3, so missing is 2 - 1 = 1.
            int missing = gaps - (4 - last);
            // Prefers the window with more ranks present and breaks ties by fewer holes.
            if (present > this.info[0] || present == this.info[0] && missing < this.info[1]) {
                this.info[0] = present;
                this.info[1] = missing;
            }
        }
        if (this.info[0] >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Lowers the score with more opponents and with more seats left to act before the dealer,
     * easing on later streets. Example: 3 players, 2 open seats, flop: shift 275 + 600 = 875, size
     * 8750/11 = 795. Base 6000 gives risk 795*26000/30000 = 689, halved to 344 because the base is
     * above 5555, so the result is 5656. The result is clamped to 0..10000.
     */
    public long adjustPayout(long base) {
        int players = table.activeCount;
        long shift = 275 * (players * 2 - 5) + 600 * (countOpenSeats() - players / 2);
        long size = shift * 10L / (8 + table.phase);
        long risk = size * (base + 20000L) / 30000L;
        if (base > 5555L) {
            risk >>= 1;
        }
        // A negative shift means the score was being raised; for weak bases that rise is halved.
        if (base < 5000L && risk < 0L) {
            risk >>= 1;
        }
        long res;
        if ((res = base - risk) < 0L) {
            res = 0L;
        }
        if (res > 10000L) {
            res = 10000L;
        }
        // Sitting on the dealer seat raises the aggression counter by one.
        if (countOpenSeats() == 0) {
            turn++;
        }
        return res;
    }

    /**
     * Adjusts the score for position and for the betting so far. Heads-up with chips already in,
     * it pulls 7% toward 0. With no raises and an unbet round, it pulls toward 4600, and
     * fixed-limit play stops there. In other modes, it then blends toward a target that depends on
     * the bet size, the pot share and the simulated win percent, with styles changing the weights.
     */
    public long adjustForPosition(long strength) {
        long offer = strength;
        int street = table.phase - 2;
        if (table.roundPot > 0L && table.activeCount == 2) {
            offer = weight(offer, 0, 70);
        } else if (slotIndex == 0) {
            if (table.roundPot == 0L) {
                int pull = 400 - street * 15;
                if (offer > 5000L) {
                    int style = this.kind;
                    // Strong unraised hands sometimes, more often for higher styles, get a
                    // stronger pull toward 4600 (disguise); otherwise the pull shrinks by a
                    // style-dependent shift.
                    if (randomInt(100) < 10 + style * 50 / 9) {
                        pull += 200;
                    } else {
                        pull >>= 2 + 3 * style / 9;
                    }
                }
                offer = weight(offer, maxThreshold + 900, pull);
                street = 0;
            }
            if (table.mode == 2) {
                return offer;
            }
        }
        int target = 0;
        int aggression = street * 25;
        // Aggression grows with the street and with raise pressure; it grows steeply up to 3
        // raises and slowly after that. Example: street 1 with pressure 1 gives 25 + 35 + 100 + 17
        // = 177.
        if (slotIndex > 3) {
            aggression += 488 + (slotIndex - 3) * 25;
        } else {
            aggression += 35 + slotIndex * 100 + slotIndex * slotIndex * 17;
        }
        int pull;
        // Pull falls as strength rises; past 300 only an eighth of the excess is kept.
        if ((pull = (int) (aggression * 10000 / (10000L + strength))) > 300) {
            pull = 300 + ((pull - 300) >> 3);
        }
        if (table.mode != 2) {
            int base = pull * 7 >> 3;
            // Facing a bet above an eighth of the stack, the pull grows by a random roll whose
            // range widens for weaker hands and higher pressure; connected hole cards with a weak
            // category widen it further.
            if (table.currentBet > seat.chips >> 3) {
                int percent = (int) (100L * strength / 10000L);
                int spread = 50 + 250 * (100 - percent * percent / 100) / 100 + slotIndex * 25;
                if (conditionMet && dealer < 4) {
                    spread += 50;
                }
                int roll = 100 + randomInt(spread + (5 - table.phase) * 30);
                if (this.kind == 6 || this.kind == 8) {
                    roll = roll * 7 >> 3;
                }
                pull = base + roll * 8 / (5 + dealer);
            } else {
                // Facing a smaller bet, the pull follows the bet measured in big blinds minus 4,
                // so bets under four big blinds reduce it.
                pull = (int) (base + 100L * (table.currentBet / table.amount - 4L) / (7 + table.phase));
                if (this.kind == 6) {
                    pull = pull >> 1;
                }
            }
            int streetsLeft = 5 - table.phase;
            // Bet as a percent of the pot. Styles 6 and up instead compare it with the pot
            // expected after the remaining streets, each bet again by every active seat.
            int potShare = (int) (100L * table.currentBet / table.totalPot());
            if (this.kind >= 6) {
                potShare = (int) ((streetsLeft + 1) * 100 * table.currentBet
                        / (table.totalPot() + streetsLeft * table.currentBet * table.activeCount));
            }
            // A target above 0 exists only when the win percent in pending beats the pot share by
            // more than 8 points; without it the blend pulls toward 0.
            if (this.pending - 8 > potShare) {
                target = 3333 - pull + dealer * 30 - table.phase * 100 - potShare * 3;
            }
        }
        if (this.kind == 2) {
            pull >>= 1;
        }
        return weight(offer, target, pull);
    }

    /**
     * With nothing bet yet, a middling hand, above low + 800 and below maxVal, with category under
     * 3 gets a random boost toward maxVal + 1200. Style 7 averages that boost with the old value,
     * and style 2 adds up to 1110 more on top.
     */
    public int adjustChance(int value, int low, int maxVal) {
        int result = value;
        if (table.currentBet == 0L) {
            if (value > low + 800 && value < maxVal && dealer < 3) {
                result += randomInt(maxVal + 1200 - value);
                if (kind == 7) {
                    // Addition binds tighter than the shift, so this is the average of the boosted
                    // and original values.
                    result = result + value >> 1;
                }
            }
            if (kind == 2) {
                result += randomInt(1111);
            }
        }
        return result;
    }

    /**
     * From a raise pressure of 2 upward, each step cuts a chance still above high by a random
     * amount up to half its distance from low. Example: pressure 3, chance 6000, low 3200, high
     * 5300: the first cut is up to 1400, and a second follows if the chance stays above 5300.
     */
    public int reduceForOpponents(int chance, int low, int high) {
        int opponent = 2;
        for (; opponent <= slotIndex && chance > high; chance -= randomInt(chance - low >> 1), opponent++) {}
        return chance;
    }

    /**
     * Makes the opponent's whole decision for the current street and returns the final score. The
     * buffer gets the board, then the hole cards. The score then passes through strength, draws,
     * position, mood, chance and opponent steps, and chooseAction and rewardCalc turn it into the
     * action code and bet left in storedValue and amount.
     */
    public long dealRound() {
        long score = 0L;
        dealer = 0;
        turn = 0;
        // Shares the table's deck and this seat's pocket arrays rather than copying them, so later
        // deck changes are seen directly.
        cards = table.cards;
        holeCards = table.seats[slot].pocket;
        int street;
        int boardCount = (street = table.phase - 2) >= 0 ? boardCardCounts[street] : 0;
        for (int i = 0; i < boardCount; i++) {
            buffer[cursor++] = cards[i];
        }
        for (int i = 0; i < 2; i++) {
            buffer[cursor++] = holeCards[i];
        }
        // During blinds, records action code 0 with the amount the table requires, capped at the
        // seat's chips.
        if (table.phase == 1) {
            highBet = table.maxBet();
            storedValue = 0L;
            if (highBet > seat.chips) {
                highBet = seat.chips;
            }
        } else {
            if (table.phase == 2) {
                mode = preflopStrength();
                // Maps preflop strength 0..1000 onto 0..10000 in two pieces. 560 becomes 4000, and
                // 700 becomes 140*6000/440 + 4000 = 5909.
                if (mode > 560) {
                    mode = (mode - 560) * 6000 / 440;
                    mode = mode + 4000;
                } else {
                    mode = mode * 4000 / 560;
                }
                score = mode;
                if (table.bigBlindSeat == slot) {
                    // The big blind moves an eighth of the way toward 10000, since it already has
                    // chips in.
                    score = score * 7L + 10000L >> 3;
                }
                if (table.mode != 2) {
                    if (!conditionMet) {
                        // With ranks stored on 0..13, page equal to state means a pair, which also
                        // moves an eighth toward 10000; connected non-pairs lose an eighth
                        // instead.
                        if (page == state) {
                            score = score * 7L + 10000L >> 3;
                        }
                    } else {
                        score = score * 7L >> 3;
                    }
                    // A rank sum above 24 means two of the three highest ranks, which moves a
                    // sixteenth toward 10000.
                    if (page + state > 24) {
                        score = score * 15L + 10000L >> 4;
                    }
                }
            } else if (table.phase >= 3 && table.phase <= 5) {
                long base = score = evaluateSeat(table.phase);
                if (table.phase != 5) {
                    score = payoutHand(buffer, cursor, score);
                }
                // When hole-card draws did not raise the score and the category is below 5, the
                // buffer is rebuilt with the board only and scoreHand pulls the score down for
                // board draws.
                if (score <= base && dealer < 5) {
                    cursor = 0;
                    for (int i = 0; i < boardCount; i++) {
                        buffer[cursor++] = cards[i];
                    }
                    score = scoreHand(buffer, cursor, score);
                }
            }
            int index = table.phase - 2;
            int minDelay = lowerThresholds[index];
            int randomDelay = upperThresholds[index];
            long adjusted = adjustPayout((long) (int) score);
            // Default win percent used by adjustForPosition when simulateOdds does not run, as on
            // preflop.
            this.pending = 40;
            if (!table.extended && table.phase != 2) {
                adjusted = simulateOdds(adjusted, boardCount);
            }
            score = reduceForOpponents(adjustChance(applyMood((int) adjustForPosition(adjusted)), minDelay, randomDelay),
                    minDelay, randomDelay);
            // Score, thresholds and chooseAction together give the action code, and rewardCalc
            // sizes the bet from how far the score clears the upper threshold.
            storedValue = chooseAction(score, minDelay, randomDelay);
            highBet = rewardCalc((int) storedValue, score, randomDelay);
        }
        amount = highBet;
        cursor = 0;
        return score;
    }

    /**
     * Scores the made hand from the evaluator's best five: category, top rank, best other rank and
     * hole-card use. It blends in the preflop strength kept in mode and pulls weak categories down
     * on later streets. It reads state and page, so preflopStrength must have run earlier in the
     * hand. Example: a pair with top rank 10 and kicker 12 starts at 311 + 14 + 1700 + 3480 =
     * 5505.
     */
    public long evaluateSeat(int potValue) {
        int streetIndex = table.phase - 2;
        // info becomes the evaluator's result array {category, value without category}; the next
        // evaluateCards call overwrites it.
        info = evaluator.evaluateCards(buffer, cursor);
        dealer = info[0];
        int count = evaluator.state;
        // Sorting leaves the strongest card last, so this is the top rank on a 0..13 scale.
        int topRank = rankOf(evaluator.cards[count - 1], true) - 1;
        int matches = 0;
        int kicker = 0;
        for (int i = 0; i < count; i++) {
            int card;
            if ((card = evaluator.cards[i]) == holeCards[0] || card == holeCards[1]) {
                matches++;
            }
            int rank;
            if ((rank = rankOf(card, true) - 1) > kicker && rank != topRank) {
                kicker = rank;
            }
        }
        evaluator.clearHand();
        long strength = dealer * 311 + dealer * dealer * 14 + (topRank * 170 + kicker * 290);
        int extra;
        if ((extra = dealer - 3) > 0) {
            // Categories above three are blended toward 10000. A category of 5 gives (20000 +
            // strength)/3.
            strength = (10000 * extra + strength) / (1 + extra);
        }
        int pull = 0;
        if (topRank >= 10) {
            pull = 0 + (120 + (topRank - 10) * 25);
        }
        if (kicker >= 10) {
            pull += 50 + (kicker - 10) * 25;
            turn += 3;
        }
        long weighted = weight(strength, 10000, pull);
        int spread = 150;
        if (potValue == 3) {
            spread = 350;
        }
        if (potValue == 4) {
            spread = 250;
        }
        // Preflop strength weighs 35% on the flop, 25% on the turn and 15% otherwise.
        long blended = weight(weighted, mode, spread);
        // High card on the flop, or high card or pair on turn and river, is pulled further toward
        // 0, more strongly on later streets.
        if (streetIndex > 1 && dealer < 2 || streetIndex == 1 && dealer == 0) {
            blended = weight(blended, 0, 150 + streetIndex * 40 + (1 - dealer) * 70);
        }
        int holeBonus;
        if (dealer > 0) {
            // Each hole card among the best five adds 80, matching the top rank with the higher
            // hole card adds 80, and for two pair or better a hole card equal to the kicker adds
            // 50.
            holeBonus = matches * 80;
            if (this.state == topRank) {
                holeBonus += 80;
            }
            if (dealer > 1 && (page == kicker || this.state == kicker)) {
                holeBonus += 50;
            }
        } else {
            holeBonus = 0;
            if ((this.state == topRank || this.state == kicker) && this.state > 11) {
                holeBonus += 40;
            }
            if ((page == topRank || page == kicker) && page > 11) {
                holeBonus += 20;
            }
        }
        long result;
        // When the hole cards add nothing, a random pull of 120..618 toward 0 applies and the
        // aggression counter drops by 4. Weak bonuses get a random, possibly zero, pull down;
        // strong ones pull up and raise aggression.
        if (holeBonus == 0) {
            result = weight(blended, 0, 120 + randomInt(250) + randomInt(250));
            turn -= 4;
        } else if (holeBonus < 80) {
            result = weight(blended, 0, randomInt(400) - holeBonus * 2);
            turn -= 2;
        } else {
            result = weight(blended, 10000, holeBonus);
            turn += 2;
        }
        return result;
    }

    // 0 = raise, 1 = check or call, 2 = fold
    public int chooseAction(long strength, int low, int high) {
        int action = 1;
        int choice;
        if (strength < low) {
            // Below low, the opponent folds only when facing a bet while holding chips, and never
            // as the unraised big blind preflop; otherwise it checks.
            choice = table.currentBet > 0L && table.seats[slot].chips != 0L
                    && (table.bigBlindSeat != slot || table.phase != 2 || slotIndex != 0) ? 2 : 1;
        } else {
            // Between the thresholds, or when raising is not allowed, it checks or calls.
            if (strength <= high || !table.canRaise()) {
                return action;
            }
            choice = 0;
        }
        action = choice;
        return action;
    }

    /**
     * Returns 0 unless the action code is 0, a raise. Short stacks go all-in. Otherwise bet units
     * from category and aggression cap the size at the lower of maxBet and that many big blinds. A
     * curve on how far the score clears high scales that cap, and a random 30..149% is applied
     * before styles reshape it. Example: strength 7650 with high 5300 gives percent 50 and factor
     * 500, so a cap of 100 becomes 50 before the random step.
     */
    public long rewardCalc(int action, long strength, int high) {
        if (action != 1 && action != 2) {
            long bet;
            long raise;
            computed: {
                if (table.seats[slot].chips < table.minBet()) {
                    bet = table.seats[slot].chips;
                } else {
                    // Bet units come from 4 plus category terms plus the aggression counter. They
                    // are halved preflop and reduced at random heads-up, but never fall below 3.
                    long units = 4 + dealer + dealer * dealer / 6 + turn;
                    if (table.phase == 2) {
                        units /= 2L;
                    }
                    if (units < 1L) {
                        units = 1L;
                    }
                    if (table.activeCount == 2) {
                        units -= randomInt(2 + (int) (units >> 1));
                    }
                    if (units < 3L) {
                        units = 3L;
                    }
                    long cap = table.maxBet() > table.amount * units ? table.amount * units : table.maxBet();
                    int percent = (int) ((strength - high) * 100L / (10000 - high));
                    int factor = 150 + 500 * percent / 100 + 400 * percent * percent / 10000;
                    long base = factor * cap / 1000L;
                    raise = base * (30 + randomInt(120)) / 100L;
                    // Near-certain hands, above 9800, may multiply the raise by up to 4.
                    if (strength > 9800L) {
                        raise = raise * (10 + randomInt(6) * randomInt(8)) / 10L;
                    }
                    switch (kind) {
                        case 0:
                            break;
                        case 1:
                            raise >>= 1;
                            break;
                        case 5:
                            // Style 5 overbets by up to six big blinds when its win percent is
                            // above 90, and otherwise shaves a small blind.
                            bet = this.pending > 90 ? raise + table.amount * randomInt(7) : raise - table.smallBlind;
                            break computed;
                        case 6:
                            bet = raise + table.smallBlind * 5L;
                            break computed;
                        case 7:
                            // Style 7 with marker above 10 inflates the raise by a quarter, and
                            // falls back to 2..5 big blinds if that is still under three;
                            // otherwise it bets seven eighths.
                            if (marker > 10) {
                                if ((raise = raise * 10L >> 3) < table.amount * 3L) {
                                    bet = table.amount * (2 + randomInt(4));
                                    break computed;
                                }
                                return roundBet(raise);
                            }
                            bet = raise * 7L >> 3;
                            break computed;
                        case 8:
                            raise += table.smallBlind * 3L;
                            // Style 8 sometimes bets near two thirds of the pot with very strong
                            // hands, more often as its win percent rises.
                            if (strength > 8600L && randomInt(100) > 120 - (this.pending >> 1)) {
                                bet = 5L * raise + 11L * table.totalPot() >> 4;
                                break computed;
                            }
                            return roundBet(raise);
                        default:
                            return roundBet(raise);
                    }
                    // Styles 0 and 1 shift the raise by -4..+2 big blinds and triple it for three
                    // of a kind or better.
                    raise += table.amount * (randomInt(7) - 4);
                    if (dealer < 3) {
                        return roundBet(raise);
                    }
                    bet = raise * 3L;
                }
            }
            raise = bet;
            return roundBet(raise);
        }
        return 0L;
    }

    // Rounds to the betting unit and clamps to the legal range and the seat's chips
    public long roundBet(long bet) {
        // Example: bet 37 on the flop rounds to (37 + 5)/10*10 = 40 with unit 10; on the turn the
        // unit doubles to 20, and the bet gives 40 again. The minimum test uses the unrounded bet.
        long unit = table.amount;
        if (table.phase > 3) {
            unit *= 2L;
        }
        long rounded = (bet + (unit >> 1)) / unit * unit;
        if (bet < table.minBet()) {
            rounded = table.minBet();
        } else if (rounded >= table.maxBet()) {
            rounded = table.maxBet();
        }
        if (rounded > table.seats[slot].chips) {
            rounded = table.seats[slot].chips;
        }
        return rounded;
    }

    /**
     * Rates the two hole cards on a 0..1000 scale by merging rank, pair, suited and connectedness
     * terms through combine. It also stores the ranks in state and page and sets statusFlag for
     * suited cards and conditionMet for connected ones. evaluateSeat relies on these later in the
     * hand.
     */
    public int preflopStrength() {
        statusFlag = suitOf(holeCards[0]) == suitOf(holeCards[1]);
        conditionMet = false;
        // Ranks here run 0..13 with the ace highest.
        int low = rankOf(holeCards[0], true) - 1;
        int high = rankOf(holeCards[1], true) - 1;
        if (low > high) {
            int swap = low;
            low = high;
            high = swap;
        }
        state = high;
        page = low;
        int highWeight = high * high * 232 / 169 + low * low * 672 / 169 * 768 / 1000;
        int strength = combine(high * high * 521 / 169 * high * high / 169
                + low * low * 306 / 169 * low * low / 169 * low * low / 169 * 479 / 1000, highWeight, 286);
        if (low == high) {
            int pairScore = low * 951 / 13 * 389 / 1000;
            pairScore += 611;
            strength = combine(pairScore, strength, 286);
        }
        if (statusFlag) {
            int spread = high * 5 + low * 2;
            int suited = spread * 387 / 91 * spread / 91 * spread / 91 * spread / 91 * 522 / 1000;
            suited += 478;
            strength = combine(suited, strength, 530);
        }
        int top = high;
        // An ace with a card below 8 counts as rank 0 for connectedness, so low-card pairs with an
        // ace are judged as connected.
        if (low < 8 && high == 13) {
            top = 0;
        }
        int gap;
        if ((gap = low - top) < 0) {
            gap = -gap;
        }
        // room is the distance to the nearer end of the rank range, capped at 7. Cards near either
        // end have fewer straights open, which raises the blocked penalty.
        int room = 26 - top - low;
        if (top + low < room) {
            room = top + low;
        }
        if (room > 7) {
            room = 7;
        }
        // Gaps of 1..4 make the cards connected; each missing rank between them cuts the score
        // cubically.
        if (gap < 5 && gap > 0) {
            conditionMet = true;
            int connected = (top + low) * 564 / 26 * 490 / 1000;
            connected += 510;
            int missing = gap - 1;
            int gapped = connected * 1000 / (1000 + missing * missing * missing * 185);
            int blocked = 7 - room;
            int score = gapped * 1000 / (1000 + blocked * blocked * 106 / 10);
            if (!statusFlag) {
                score = score * 1000 / 1618;
            }
            strength = combine(score, strength, 286);
        }
        return strength;
    }

    /**
     * Merges two scores on a 0..1000 scale by keeping the larger and adding a factor/1000 share of
     * the smaller, scaled by the room left below 1000. Example: combine(600, 400, 286) =
     * 400*286/1000 = 114, times 400/1000 = 45, plus 600 = 645.
     */
    public static int combine(int first, int second, int factor) {
        if (first < second) {
            int swap = second;
            second = first;
            first = swap;
        }
        return second * factor / 1000 * (1000 - first) / 1000 + first;
    }

    /**
     * Draws two independent mood weights in 8..32; applyMood adds noise weighted by phase and
     * subtracts noise weighted by blindsPosted.
     */
    public void randomizeStyle() {
        blindsPosted = randomInt(25) + 8;
        phase = randomInt(25) + 8;
    }

    /**
     * Adds noise with a range of strength + 2000, weighted by the two mood weights, then clamps to
     * 0..10000. Equal weights center the noise on zero, and a larger phase makes the opponent
     * bolder.
     */
    public int applyMood(int strength) {
        int range = strength + 2000;
        int result;
        if ((result = strength + (phase * randomInt(range) - this.blindsPosted * randomInt(range)) / 100) > 10000) {
            result = 10000;
        }
        if (result < 0) {
            result = 0;
        }
        return result;
    }

    // Blends value towards target by pull/1000, clamped to 0..10000
    public static long weight(long value, int target, int pull) {
        // Example: weight(6000, 10000, 250) = (6000*750 + 10000*250)/1000 = 7000. Pulls are
        // limited to 0..990 per mille.
        if (pull < 0) {
            pull = 0;
        }
        if (pull > 990) {
            pull = 990;
        }
        long result;
        if ((result = (value * (1000 - pull) + target * pull) / 1000L) < 0L) {
            result = 0L;
        }
        if (result > 10000L) {
            result = 10000L;
        }
        return result;
    }

    // Monte Carlo estimate of the chance to win against the remaining players
    public long simulateOdds(long strength, int known) {
        // Styles 0 and 1 skip the simulation 70% of the time and keep the score as it is.
        if (kind <= 1 && randomInt(100) < 70) {
            return strength;
        }
        // Raise pressure counts as extra opponents, so heavy action is simulated against a larger
        // field.
        int players = table.activeCount + slotIndex;
        int trials = 30;
        if (players > 6) {
            trials = 20;
        } else if (players > 4) {
            trials = 22;
        }
        if (kind >= 8) {
            trials += 10;
        }
        int confidence;
        // Confidence scales later pulls: 30 trials give 305/45 = 6, and 40 trials give 9.
        if ((confidence = (10 * trials + 5) / 45) > 10) {
            confidence = 10;
        }
        int losses = 0;
        // The buffer is rebuilt as two hole cards then five board entries, so that positions
        // 0..known+1 hold the known cards.
        for (int i = 0; i < 2; i++) {
            buffer[i] = holeCards[i];
        }
        for (int i = 0; i < 5; i++) {
            buffer[i + 2] = cards[i];
        }
        for (int trial = 0; trial < trials; trial++) {
            for (int card = 0; card < 52; card++) {
                used[card] = true;
            }
            // 'known' is the board count; buffer holds two hole cards then the board, so indices
            // 0..known+1 are fixed.
            for (int k = 0; k < known + 2; k++) {
                used[buffer[k]] = false;
                work[k] = buffer[k];
            }
            // Cards up to index known+1 come from hole cards and board; the rest of the seven are
            // drawn from cards still marked true in used.
            int next = known + 2;
            while (next < 7) {
                int card = randomInt(52);
                if (used[card]) {
                    work[next++] = card;
                    used[card] = false;
                }
            }
            // The seven-card value of the opponent's own hand for this deal. Opponents reuse the
            // same board and differ only in work[0..1].
            evaluator.evaluateCards(work, 7);
            long own = evaluator.amount;
            evaluator.clearHand();
            for (int opponent = 1; opponent < players; opponent++) {
                int dealt = 0;
                do {
                    int card = randomInt(52);
                    if (used[card]) {
                        // Each opponent's two random cards replace the hole cards in work[0..1],
                        // so the board dealt for this trial stays shared.
                        work[dealt++] = card;
                        used[card] = false;
                    }
                } while (dealt < 2);
                evaluator.evaluateCards(work, 7);
                long other = evaluator.amount;
                evaluator.clearHand();
                if (other > own) {
                    losses++;
                    // One better opponent is enough to count the trial as lost, so the inner loop
                    // ends at once.
                    opponent = 1000;
                }
            }
        }
        // Example: 9 losses in 30 trials give 70. With no raise pressure this scales to 70*15/14 =
        // 75, and the figure is also kept in pending for later steps.
        int winPercent = 100 - losses * 100 / trials;
        this.pending = winPercent;
        int adjusted = winPercent * 15 / (14 + slotIndex);
        if (table.roundPot > 0L) {
            adjusted -= randomInt(5);
        }
        // Example: with 3 active seats the floor is 125/5 = 25, and it is quartered for style 8
        // and up.
        int floor = 125 / (2 + table.activeCount);
        if (kind >= 8) {
            floor >>= 2;
        }
        int target;
        int pull;
        if (adjusted > 85) {
            target = 10000;
            pull = (150 + (adjusted - 85) * 45) * confidence / 10;
        } else if (adjusted < floor) {
            target = 0;
            pull = (150 + (floor - adjusted) * 35) * confidence / 10;
        } else {
            long potTotal = table.totalPot();
            long minimum;
            if ((minimum = table.minBet()) == 0L) {
                minimum = table.amount;
            }
            // ratio compares the price of a minimum bet with the pot. Win chances below it pull
            // toward 0, middling ones toward 4444, and good ones toward 10000. Example: minimum 10
            // and pot 100 give ratio 10, so 75 pulls toward 10000 by (120 + 1125)*6/10 = 747.
            long ratio = 100L * minimum / potTotal;
            if (kind >= 8) {
                // Styles 8 and up judge the price against the pot expected after the later streets
                // and trust the result one step less.
                long share = potTotal / (14 * (known + 1));
                long projected = potTotal + table.activeCount * share * (6 - known);
                ratio = 100L * (table.minBet() + table.amount) / projected;
                confidence--;
            }
            if (adjusted < ratio) {
                target = 0;
                pull = (270 + ((int) ratio - adjusted) * 30) * confidence / 10;
            } else if (adjusted < ratio * 2L || adjusted < 50) {
                target = 4444;
                pull = 12 * confidence;
            } else {
                target = 10000;
                pull = (120 + adjusted * 15) * confidence / 10;
            }
        }
        return weight(strength, target, pull);
    }

    /**
     * Gives 0..bound-1 from the shared clock-seeded generator; bound must be positive.
     */
    public static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Builds the career screen controller. It takes the profile and canvas from PlayerProfile,
     * starts with six empty names and stacks, highlights seat 5, and builds the shared map
     * captions once.
     */
    public CardTable(int screenWidth, int screenHeight) {
        data = PlayerProfile.getInstance();
        canvas = data.gameCanvas;
        state = -1;
        statusFlag = false;
        conditionMet = false;
        firstView = true;
        extended = false;
        title = "";
        text = null;
        labels = new String[6];
        amounts = new long[6];
        slot = 0;
        slotIndex = 5;
        if (captions == null) {
            captions = buildCaptions();
        }
    }

    /**
     * Runs the entry work for the new screen first, then restarts the frame counter that paint
     * advances.
     */
    public void setState(int newState) {
        enterState(newState);
        slot = 0;
        this.state = newState;
    }

    public void enterState(int newState) {
        switch (newState) {
            case 1:
                loadMap();
                return;
            case 2:
                return;
            case 4:
                return;
            // The loading screen resets the profile's round and view and saves it at once.
            case 5:
                {
                    data.roundIndex = 0;
                    data.viewIndex = -1;
                    slot = 0;
                    GameCanvas.instance.setSoftLabels(0, -1);
                    data.save();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Writes all six seat stacks into the profile and saves it.
     */
    public void saveMoney() {
        for (int i = 0; i < amounts.length; i++) {
            data.stats[i] = amounts[i];
        }
        data.save();
    }

    /**
     * Starts or resumes the career. It sets the player name for seat 5 and loads stacks. If every
     * opponent is already out, it either reaches the final stage (stage 4 on a two-seat table
     * becomes stage 5) or advances the bracket, then shows the ending screen. Otherwise it applies
     * the stage reward.
     */
    public void initCareer() {
        slotIndex = 5;
        title = data.playerName.toUpperCase();
        statusFlag = data.stats[5] > 0L;
        setupNames(slotIndex, title);
        loadMoney();
        if (conditionMet) {
            if (data.heroIndex == 4 && data.tableSize <= 2) {
                data.heroIndex = 5;
                text = GameCanvas.getString(133);
            } else {
                advanceStage();
                loadMoney();
                saveMoney();
            }
            conditionMet = false;
            showCareerMessage = true;
            setState(4);
            return;
        }
        applyLevelReward();
        extended = false;
    }

    public void resetView(int previousState) {
        firstView = true;
    }

    /**
     * Only stages 0..4 have a reward; stage 5 keeps the previous one.
     */
    public void applyLevelReward() {
        byte stage;
        if ((stage = data.heroIndex) >= 0 && stage <= 4) {
            storedValue = levelRewards[stage];
            backSelection = 0;
        }
    }

    /**
     * Moves the career one step. Below the final table it halves the table size and the bracket
     * position, so 8 becomes 4 and 2. At a table of two it advances the stage, picks new opponent
     * names, starts the next bracket at 8 seats for stages 0..2 and 2 seats after that, and draws
     * a random position.
     */
    public void advanceStage() {
        this.data.viewIndex = -1;
        int opponentSet;
        if (this.data.tableSize == 2) {
            switch (this.data.heroIndex) {
                case 0:
                    text = GameCanvas.getString(129);
                    break;
                case 1:
                    text = GameCanvas.getString(130);
                    break;
                case 2:
                    text = GameCanvas.getString(131);
                    break;
                case 3:
                    text = GameCanvas.getString(132);
                    break;
                case 4:
                    text = GameCanvas.getString(133);
                    break;
                default:
                    break;
            }
            if (this.data.heroIndex < 5) {
                this.data.heroIndex++;
            }
            if (this.data.heroIndex >= 0 && this.data.heroIndex <= 2) {
                this.data.tableSize = 8;
            } else {
                this.data.tableSize = 2;
            }
            this.data.generateCardCodes();
            opponentSet = randomInt(this.data.tableSize);
        } else {
            text = GameCanvas.getString(128);
            this.data.tableSize /= 2;
            opponentSet = this.data.buttonIndex / 2;
        }
        this.data.buttonIndex = (byte) opponentSet;
        applyLevelReward();
        setupNames(slotIndex, title);
    }

    /**
     * Draws the current screen and counts frames. After more than 20 frames on the loading screen
     * it sends key 42 itself, so loading continues without input.
     */
    public void paint(Graphics graphics) {
        switch (state) {
            case 1:
                drawMap(graphics);
                break;
            case 2:
                drawTables(graphics);
                break;
            case 3:
                drawTables(graphics);
                drawIntro(graphics);
                break;
            case 4:
                drawEnding(graphics);
                break;
            case 5:
                drawLoading(graphics);
                if (slot > 20) {
                    canvas.keyPressed(42);
                }
                break;
            default:
                break;
        }
        slot++;
    }

    /**
     * Moves between career screens. Keys -12 and 35 step back, from map to menu, tables to map,
     * and intro to tables. Keys 8 and 42 step forward: map to tables, tables to the one-time
     * intro, then a pending switch to state 8. On the ending screen they return to the main menu
     * and save stacks, or finish the career at stage 5.
     */
    public void handleKey(int key) {
        if ((key == 8 || key == 42) && leftSoftkey != -1) {
            GameCanvas.playClick();
        }
        switch (key) {
            case -12:
            case 35:
                {
                    switch (state) {
                        case 1:
                            PlayerProfile.clearTable();
                            System.gc();
                            canvas.game.openMenu((byte) 7);
                            return;
                        case 2:
                            setState(1);
                            return;
                        case 3:
                            firstView = true;
                            setState(2);
                            return;
                        default:
                            return;
                    }
                }
            case 8:
            case 42:
                switch (state) {
                    case 1:
                        setState(2);
                        return;
                    case 2:
                        if (firstView) {
                            firstView = false;
                            setState(3);
                            return;
                        }
                        canvas.loadStep = 0;
                        GameCanvas.setPendingState(8);
                        return;
                    case 3:
                        canvas.loadStep = 0;
                        GameCanvas.setPendingState(8);
                        return;
                    case 4:
                    case 5:
                        if (state == 5) {
                            GameCanvas.state = GameCanvas.MAIN_MENU;
                            canvas.loadingStage = 3;
                            return;
                        }
                        showCareerMessage = false;
                        GameCanvas.state = GameCanvas.MAIN_MENU;
                        canvas.loadingStage = 2;
                        setState(1);
                        if (data.heroIndex == 5) {
                            canvas.loadingStage = 3;
                        } else {
                            loadMoney();
                            resetView(state);
                        }
                        saveMoney();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public void finishStage() {
        advanceStage();
        GameCanvas.state = GameCanvas.MAIN_MENU;
        canvas.loadingStage = 2;
        showCareerMessage = true;
        setState(4);
    }

    /**
     * Puts the player's name at playerSeat and fills the other seats with names from the profile's
     * name codes. The offset depends on the table size: 0 for eight seats, 5 for four and 10 for
     * two. Example: seat 3 at a four-seat table uses code index 8.
     */
    public void setupNames(int playerSeat, String playerName) {
        int[] order = new int[10];
        playerName.toLowerCase();
        for (int i = 0; i < 10; i++) {
            order[i] = i;
        }
        for (int i = 0; i < this.labels.length; i++) {
            if (i == playerSeat) {
                this.labels[i] = playerName;
            } else {
                int offset = 0;
                switch (data.tableSize) {
                    case 2:
                        offset = 10;
                        break;
                    case 4:
                        offset = 5;
                        break;
                    case 8:
                        offset = 0;
                        break;
                    default:
                        break;
                }
                this.labels[i] = GameCanvas.getString(data.cardCodes[offset + i]);
            }
        }
    }

    /**
     * Fresh careers give every seat the stage's starting stack, multiplied when an application
     * property, minus its last character, parses to a non-zero integer. Resumed careers copy saved
     * stacks and set conditionMet when all five opponents have none. Stage 5 leaves stacks as they
     * are.
     */
    public void loadMoney() {
        if (data.heroIndex == 5) {
            return;
        }
        if (!statusFlag) {
            int multiplier = 1;
            String property;
            if ((property = canvas.midlet.getAppProperty("UK-QA")) != null) {
                try {
                    if ((multiplier = Integer.parseInt(property.substring(0, property.length() - 1))) == 0) {
                        multiplier = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (int i = 0; i < 6; i++) {
                amounts[i] = levelStakes[data.heroIndex] * multiplier;
            }
            data.roundIndex = 0;
            data.viewIndex = -1;
            return;
        }
        long total = 0L;
        for (int i = 0; i < 6; i++) {
            amounts[i] = data.stats[i];
            if (i != 5) {
                total += amounts[i];
            }
        }
        conditionMet = total == 0L;
        statusFlag = false;
    }

    /**
     * Picks the map, caption, place name and dot row for stages 0..4. Stages 0..2 share one map
     * with a tier from the table size: 8 seats give 0, 4 give 1 and 2 give 2. Stages 3 and 4 share
     * the other map and dot row 3, with the marker on dot 0 or 1.
     */
    public void loadMap() {
        if (data.heroIndex < 5 && data.heroIndex >= 0) {
            int markerIndex;
            if (data.heroIndex >= 0 && data.heroIndex <= 2) {
                mapTitle = GameCanvas.getString(139);
                mapImage = loadPng("state_map");
                tierIndex = data.tableSize == 2 ? 2 : data.tableSize == 4 ? 1 : 0;
                markerIndex = tierIndex;
            } else {
                mapTitle = GameCanvas.getString(140);
                mapImage = loadPng("world_map");
                tierIndex = 0;
                markerIndex = data.heroIndex == 4 ? 1 : 0;
            }
            mapMarker = markerIndex;
            mapCaption = captions[data.heroIndex][tierIndex];
            switch (data.heroIndex) {
                case 0:
                    locationName = GameCanvas.getString(110);
                    break;
                case 1:
                    locationName = GameCanvas.getString(111);
                    break;
                case 2:
                    locationName = GameCanvas.getString(112);
                    break;
                case 3:
                    locationName = new StringBuffer().append(GameCanvas.getString(123)).append(" : ")
                            .append(GameCanvas.getString(121)).toString();
                    break;
                case 4:
                    locationName = GameCanvas.getString(122);
                    break;
                default:
                    break;
            }
            mapIndex = data.heroIndex == 4 ? 3 : (int) data.heroIndex;
            return;
        }
    }

    /**
     * Draws the map centred under the title bar, then the place name and caption under it, and one
     * dot per map point, yellow for the marker and cyan for the rest. The screen is taken as 132
     * pixels wide.
     */
    public static void drawMap(Graphics graphics) {
        int y = 44;
        if (mapImage != null) {
            GameCanvas.drawImage(graphics, mapImage, 66, 44, 17);
            y = 44 + (GameCanvas.getImageHeight(mapImage) + 13);
        }
        GameCanvas.fillRectColor(graphics, 0, 17, 132, 9, 13303811);
        GameCanvas.drawLabel(graphics, mapTitle, 66, 19, 17, 8);
        GameCanvas.fillRectColor(graphics, 0, y - 4, 132, 2, 13303811);
        GameCanvas.drawLabel(graphics, locationName, 66, y, 17, 8);
        GameCanvas.fillRectColor(graphics, 0, y + 8, 132, 2, 13303811);
        GameCanvas.drawWrappedTextClipped(graphics, mapCaption, 66, y + 8 + 4, 17, 5, 112, 176, 0);
        int left = 132 - GameCanvas.getImageWidth(mapImage) >> 1;
        for (int i = 0; i < mapX[mapIndex].length; i++) {
            GameCanvas.setColor(graphics, mapColors[mapMarker == i ? 1 : 0]);
            graphics.fillArc(mapX[mapIndex][i] + left, mapY[mapIndex][i] + 44, 4, 4, 0, 360);
        }
    }

    /**
     * Draws a 15-node bracket tree: one root, then 2, 4 and 8 nodes per row, spaced by spacing.
     * Nodes 1..2, 3..6 and 7..14 are the rows. Line k joins nodes 2k+1 and 2k+2 under their
     * parent. The node at highlight is yellow, and drawTables passes buttonIndex + tableSize - 1,
     * so four seats at position 2 light node 5.
     */
    public void drawBracket(Graphics graphics, int top, int width, int height, int spacing, int highlight) {
        int[] xs = new int[15];
        int[] ys = new int[8];
        xs[0] = 66;
        ys[0] = top;
        xs[1] = 33;
        xs[2] = 99;
        ys[1] = ys[2] = top + spacing;
        xs[3] = 16;
        xs[4] = 49;
        xs[5] = 82;
        xs[6] = 115;
        int row = top + spacing * 2;
        ys[6] = row;
        ys[5] = row;
        ys[4] = row;
        ys[3] = row;
        xs[7] = 8;
        xs[8] = 24;
        xs[9] = 41;
        xs[10] = 57;
        xs[11] = 74;
        xs[12] = 90;
        xs[13] = 107;
        xs[14] = 123;
        ys[7] = top + spacing * 3;
        int[] spans = {66, 33, 33, 16, 16, 16, 16};
        for (int k = 0; k < 7; k++) {
            drawBracketLine(graphics, xs[k * 2 + 1], ys[k * 2 + 1 >= 7 ? 7 : k * 2 + 1], spans[k], 1, 2, 7763574);
        }
        for (int k = 0; k < 15; k++) {
            GameCanvas.fillRectColor(graphics, xs[k] - (width >> 1), ys[k > 7 ? 7 : k], width, height,
                    highlight == k ? 16776960 : 7763574);
        }
    }

    /**
     * Draws the career overview: the bracket for stages 0..2 or a city picture for 3..4, then six
     * seat boxes in two columns. Boxes grey out for seats with no chips, and the highlighted
     * seat's outline blinks on one frame in five. Below come the stage title and a footer string
     * per stage.
     */
    public void drawTables(Graphics graphics) {
        int blink = slot % 5 == 1 ? 1 : 0;
        GameCanvas.fillRectColor(graphics, 0, 17, 132, 9, 13303811);
        int abroad;
        if ((abroad = data.heroIndex >= 3 && data.heroIndex <= 4 ? 1 : 0) == 0) {
            drawBracket(graphics, 27, 7, 3, 7, data.buttonIndex + (data.tableSize - 1));
        } else {
            if (cityImage == null) {
                cityImage = loadPng(data.heroIndex != 4 ? "paris" : "caribbean");
            }
            if (cityImage != null) {
                GameCanvas.drawImage(graphics, cityImage, 66, 32, 17);
            }
        }
        for (int s = 0; s < 6; s++) {
            int x = s < 3 ? 9 : 71;
            int y = 72 + s % 3 * 25;
            // Without the city picture the boxes move up 12 pixels to fill the gap.
            if (abroad != 0 && cityImage == null) {
                y -= 12;
            }
            GameCanvas.fillRectColor(graphics, x, y, 52, 22, 0);
            GameCanvas.drawRectOutline(graphics, x, y, 52, 22, 20625);
            GameCanvas.fillRectColor(graphics, x + 2, y + 2, 49, 10, amounts[s] > 0L ? 13303811 : 7763574);
            if (s == slotIndex && blink != 0) {
                GameCanvas.drawRectOutline(graphics, x, y, 52, 22, 16776960);
            }
            GameCanvas.drawLabel(graphics, labels[s], x + 5, y + 5 - 2, 20, 0);
            GameCanvas.drawLabel(graphics, GameCanvas.formatNumber(amounts[s], 6, true), x + 5, y + 4 + 10 - 1, 20, 0);
        }
        if (abroad == 0) {
            if (data.heroIndex == 0) {
                if (data.tableSize == 8) {
                    tableTitle = GameCanvas.getString(113);
                } else if (data.tableSize == 4) {
                    tableTitle = GameCanvas.getString(114);
                } else if (data.tableSize == 2) {
                    tableTitle = GameCanvas.getString(115);
                }
                footerIndex = 0;
            } else if (data.heroIndex == 1) {
                if (data.tableSize == 8) {
                    tableTitle = GameCanvas.getString(116);
                } else if (data.tableSize == 4) {
                    tableTitle = GameCanvas.getString(117);
                } else if (data.tableSize == 2) {
                    tableTitle = GameCanvas.getString(118);
                }
                footerIndex = 1;
            } else if (data.heroIndex == 2) {
                if (data.tableSize == 8) {
                    tableTitle = GameCanvas.getString(119);
                } else if (data.tableSize == 4) {
                    tableTitle = GameCanvas.getString(120);
                } else if (data.tableSize == 2) {
                    tableTitle = GameCanvas.getString(113);
                }
                footerIndex = 2;
            }
        } else if (data.heroIndex == 3) {
            tableTitle = new StringBuffer().append(GameCanvas.getString(141)).append(" : ").append(GameCanvas.getString(123))
                    .toString();
            footerIndex = 3;
        } else if (data.heroIndex == 4) {
            tableTitle = new StringBuffer().append(GameCanvas.getString(141)).append(" : ").append(GameCanvas.getString(122))
                    .toString();
            footerIndex = 4;
        }
        GameCanvas.drawLabel(graphics, tableTitle, 66, 19, 17, 8);
        int max = Math.max(159, 147);
        GameCanvas.drawLabel(graphics, GameCanvas.getString(146 + footerIndex), 66, max, 17, 8);
    }

    /**
     * Builds one caption per stage and tier: three tiers for stages 0..2 and one for stages 3..4.
     * Each joins a tier prefix and a place name, with the prefix list read in reverse so tier 0
     * takes the last prefix.
     */
    public static String[][] buildCaptions() {
        String[][] result = new String[5][];
        int[] tierIds = {124, 125, 126};
        for (int s = 0; s < 5; s++) {
            int tiers = s >= 0 && s <= 2 ? 3 : 1;
            result[s] = new String[tiers];
            for (int t = 0; t < tiers; t++) {
                String place = GameCanvas.getString(captionIds[s][t]);
                String prefix = GameCanvas.getString(s == 3 ? 125 : tierIds[tiers - t - 1]);
                result[s][t] = new String(new StringBuffer().append(prefix).append(": ").append(place).toString());
            }
        }
        return result;
    }

    public void drawIntro(Graphics graphics) {
        drawBox(graphics, 1);
        GameCanvas.drawLabel(graphics, GameCanvas.getString(134), 66, 44, 17, 8);
        GameCanvas.drawWrappedTextClipped(graphics, GameCanvas.getString(127), 66, 92, 3, 0, 112, 100, 0);
    }

    public static void drawLoading(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        GameCanvas.setColor(graphics, 420518);
        GameCanvas.fillRectColor(graphics, 0, 0, 132, 176, 0);
        GameCanvas.fillRectColor(graphics, 0, 84, 132, 8, 0);
        GameCanvas.fillRectColor(graphics, 0, 80, 132, 2, 16777215);
        GameCanvas.drawLabel(graphics, GameCanvas.getString(109), 66, 84, 17, 8);
        GameCanvas.fillRectColor(graphics, 0, 92, 132, 2, 16777215);
        GameCanvas.instance.setSoftLabels(0, -1);
    }

    /**
     * Loads the ending picture once and draws it below the logo. The text is centred in the space
     * left between the picture and the bottom; it defaults to the generic message when no stage
     * text was set.
     */
    public void drawEnding(Graphics graphics) {
        if (GameCanvas.cachedImage == null) {
            GameCanvas.cachedImage = loadPng("ending01");
        }
        int pictureHeight = 0;
        int logoHeight = 0;
        if (GameCanvas.cachedImage != null) {
            GameCanvas.drawImage(graphics, GameCanvas.cachedImage, 66, GameCanvas.getImageHeight(logoImage) + 1, 17);
            pictureHeight = GameCanvas.getImageHeight(GameCanvas.cachedImage);
            logoHeight = GameCanvas.getImageHeight(logoImage);
        }
        int y = (168 + pictureHeight + logoHeight + 1) / 2;
        if (text == null) {
            text = GameCanvas.getString(128);
        }
        GameCanvas.drawWrappedTextClipped(graphics, text, 66, y, 3, 0, 122, 176 - y, 0);
    }

    /**
     * Draws a black panel with a white outline, a title strip and double white edges. Style 1 is
     * the intro panel, style 2 is wider and taller when extended is set, and other styles draw at
     * zero size. Returns the panel height.
     */
    public int drawBox(Graphics graphics, int style) {
        boxHeight = 0;
        boxWidth = 0;
        boxY = 0;
        boxX = 0;
        switch (style) {
            case 1:
                boxX = 5;
                boxWidth = 122;
                boxY = 40;
                boxHeight = 88;
                break;
            case 2:
                boxX = -15;
                boxY = 22;
                boxWidth = 162;
                boxHeight = extended ? 132 : 117;
                break;
            default:
                break;
        }
        GameCanvas.fillRectColor(graphics, boxX, boxY, boxWidth, boxHeight, 0);
        GameCanvas.drawRectOutline(graphics, boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1, 16777215);
        GameCanvas.fillRectColor(graphics, boxX + 3, boxY + 2, boxWidth - 4, 10, 13303811);
        for (int k = 0; k < 2; k++) {
            GameCanvas.fillRectColor(graphics, boxX, boxY - 2 + k * (boxHeight + 3), boxWidth + 1, 1, 16777215);
            GameCanvas.fillRectColor(graphics, boxX + k * (boxWidth + 1), boxY - 1, 1, boxHeight + 2, 16777215);
        }
        return boxHeight;
    }

    /**
     * Draws a bracket connector: a bar at y - lift, a stub up from its middle to the parent, and
     * stubs at both ends.
     */
    public static void drawBracketLine(Graphics graphics, int x, int y, int width, int thickness, int lift, int color) {
        GameCanvas.fillRectColor(graphics, x, y - lift, width, thickness, color);
        GameCanvas.fillRectColor(graphics, x + (width >> 1), y - lift * 2, 1, lift, color);
        GameCanvas.fillRectColor(graphics, x, y - lift, 1, lift, color);
        GameCanvas.fillRectColor(graphics, x + width, y - lift, 1, lift, color);
    }

    public static Image loadPng(String name) {
        return loadImage(new StringBuffer().append("/").append(name).append(".png").toString());
    }

    public static void releaseMapImages() {
        mapImage = null;
        cityImage = null;
        GameCanvas.cachedImage = null;
        System.gc();
    }

    /**
     * Prepares pot splitting: a result table, score columns, a ranked-seat list, an 8-by-6 pot
     * table and five board slots.
     */
    public void initResult() {
        resultTable = new CardTable(0, 0, 0, 0, 0);
        scores = new long[6][2];
        holeCards = new int[6];
        potTable = new long[8][6];
        info = new int[5];
    }

    /**
     * Evaluator with no table, used by opponents. Only a true argument adds the arrays needed for
     * buildResult.
     */
    public CardTable(boolean withResult) {
        table = null;
        cards = new int[7];
        statusFlag = false;
        counts = new int[7];
        buffer = new int[15];
        resultTable = new CardTable(0, 0, 0, 0, 0);
        work = new int[2];
        info = null;
        mode = 0;
        if (withResult) {
            initResult();
        }
    }

    /**
     * Evaluator tied to a table, always with result arrays, so buildResult and setDeck's loadBoard
     * can use it.
     */
    public CardTable(CardTable parent) {
        this.table = null;
        cards = new int[7];
        statusFlag = false;
        counts = new int[7];
        buffer = new int[15];
        resultTable = new CardTable(0, 0, 0, 0, 0);
        work = new int[2];
        info = null;
        mode = 0;
        this.table = parent;
        initResult();
    }

    /**
     * Marks all seven card slots empty and clears value and category before a new hand.
     */
    public void clearHand() {
        for (int i = 0; i < 7; i++) {
            cards[i] = -1;
        }
        amount = 0L;
        slot = 0;
    }

    /**
     * Copies the table's five board cards into info, using mode as the write index, which ends at
     * 5.
     */
    public void loadBoard() {
        int[] source = table.cards;
        clearHand();
        mode = 0;
        for (int i = 0; i < 5; i++) {
            info[mode++] = source[i];
        }
    }

    /**
     * Builds the seat's hand from its two pocket cards plus the board cards shown in the table's
     * phase. Flop, turn and river give 5, 6 and 7 cards, and earlier phases give only the two.
     */
    public void prepareSeatHand(int seatIndex) {
        int boardCount = 0;
        clearHand();
        switch (table.phase) {
            case 3:
                boardCount = 3;
                break;
            case 4:
                boardCount = 4;
                break;
            case 5:
            case 6:
                boardCount = 5;
                break;
            default:
                break;
        }
        cards[0] = table.seats[seatIndex].pocket[0];
        cards[1] = table.seats[seatIndex].pocket[1];
        state = 2;
        for (int k = 0; k < boardCount; k++) {
            cards[state] = info[k];
            state++;
        }
    }

    public int evaluate() {
        classify();
        return slot;
    }

    public void clearMarks() {
        for (int i = 0; i < 7; i++) {
            counts[i] = 0;
        }
    }

    // slot receives the hand category: 0 high card .. 8 straight flush
    public void classify() {
        // Marks must start at zero because findGroups, findFlush and findStraight set only the
        // cards they use.
        clearMarks();
        slot = 0;
        for (int i = 0; i < 15; i++) {
            buffer[i] = 0;
        }
        for (int i = 0; i < state; i++) {
            int rank = rankOf(cards[i], true);
            buffer[rank]++;
        }
        // Slot 1 mirrors the ace count so that straights can start at the ace.
        buffer[1] = buffer[14];
        findGroups();
        if (state >= 5) {
            if (findFlush()) {
                // A flush suit is checked for a straight within that suit first. A flush that is
                // not straight only raises categories below 5, so a full house or quads keeps its
                // category.
                if (findStraight(slotIndex)) {
                    slot = 8;
                } else if (slot < 5) {
                    slot = 5;
                }
            }
            // Plain straights are looked for only below category 4, so a flush found above skips
            // this test.
            if (slot < 4 && findStraight(-1)) {
                slot = 4;
            }
        }
        sortAndScore();
    }

    /**
     * Scans group sizes 4 down to 2 and ranks high to low for the best group and one more. Quads
     * ignore the second group. Example: kings three times with fives twice gives trips plus a
     * pair, which is category 6.
     */
    public void findGroups() {
        int best = -1;
        int second = -1;
        int bestRank = -1;
        int secondRank = -1;
        for (int size = 4; size >= 2; size--) {
            for (int rank = 14; rank > 1; rank--) {
                if (buffer[rank] == size) {
                    if (best == -1) {
                        best = size;
                        bestRank = rank;
                    } else if (second == -1) {
                        second = size;
                        secondRank = rank;
                        break;
                    }
                }
            }
        }
        if (best == 4) {
            second = -1;
            secondRank = -1;
        }
        for (int k = 0; k < state; k++) {
            int rank;
            if ((rank = rankOf(cards[k], true)) == bestRank) {
                counts[k] = best;
            }
            if (rank == secondRank) {
                counts[k] = second;
            }
        }
        switch (best) {
            case 2:
                slot = second == 2 ? 2 : 1;
                break;
            case 3:
                slot = second >= 2 ? 6 : 3;
                break;
            case 4:
                slot = 7;
                break;
            default:
                return;
        }
    }

    /**
     * Returns the highest top rank of a five-rank window with at least `needed` ranks present, or
     * -1. The window ending at 5 reads slot 1, so ace-to-five counts.
     */
    public int findStraightTop(int needed) {
        int top = -1;
        for (int high = 14; high >= 5; high--) {
            int present = 0;
            for (int rank = high - 4; rank <= high; rank++) {
                if (buffer[rank] > 0) {
                    present++;
                }
            }
            if (present >= needed) {
                top = high;
                break;
            }
        }
        return top;
    }

    // suit < 0 looks for any straight, otherwise for a straight in that suit
    public boolean findStraight(int suit) {
        int top = -1;
        if (suit < 0) {
            top = findStraightTop(5);
        } else {
            // For each card of rank 5 or more taken as the top, counts ranks top..top-4 present in
            // the suit. Tops up to 7 read aces as 1, so the ace-to-five straight flush is found.
            // Breaking out after one match per rank keeps duplicates from counting twice.
            for (int k = 0; k < state; k++) {
                int rank;
                if ((rank = rankOf(cards[k], true)) >= 5) {
                    boolean aceHigh = rank > 7;
                    int found = 0;
                    for (int r = rank; r >= rank - 4; r--) {
                        for (int m = 0; m < state; m++) {
                            if (rankOf(cards[m], aceHigh) == r && suitOf(cards[m]) == suit) {
                                found++;
                                m = 99;
                            }
                        }
                    }
                    if (found >= 5 && rank > top) {
                        top = rank;
                    }
                }
            }
        }
        // Marks the five straight cards with 2, and an ace used low with 1 so that it sorts below
        // the others. statusFlag then tells sortAndScore whether aces rank high for this hand.
        if (top > -1) {
            clearMarks();
            statusFlag = true;
            boolean aceHigh = top > 7;
            for (int r = top; r >= top - 4; r--) {
                for (int m = 0; m < state; m++) {
                    int rank;
                    if ((rank = rankOf(cards[m], aceHigh)) == r && (suit < 0 || suitOf(cards[m]) == suit)) {
                        counts[m] = 2;
                        if (rank == 1) {
                            counts[m] = 1;
                            statusFlag = false;
                        }
                        m = 99;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Finds the first suit holding five or more cards, marks those cards and records the suit for
     * the straight-flush check; with no flush the suit stays -1.
     */
    public boolean findFlush() {
        slotIndex = -1;
        int matched = 0;
        int suit;
        for (suit = 0; suit < 4; suit++) {
            matched = 0;
            for (int k = 0; k < state; k++) {
                if (suitOf(cards[k]) == suit) {
                    matched++;
                }
            }
            if (matched >= 5) {
                break;
            }
        }
        if (matched < 5) {
            return false;
        }
        clearMarks();
        for (int k = 0; k < state; k++) {
            if (suitOf(cards[k]) == suit) {
                counts[k] = 1;
            }
        }
        slotIndex = suit;
        return true;
    }

    public void swapCards(int first, int second) {
        int card = cards[first];
        cards[first] = cards[second];
        cards[second] = card;
    }

    // Orders the best five cards and encodes them in base 15 plus the category
    public void sortAndScore() {
        // Sorts ascending by mark, then by rank, so the cards that form the hand end up last. Only
        // the last five are kept, and they are encoded in base 15 with the lowest kept card in the
        // ones place. The category is added times 759375, which is 15 to the fifth power, so any
        // higher category outranks every lower one.
        int factor = 1;
        amount = 0L;
        // Every hand other than a straight or straight flush ranks aces high; those two keep the
        // flag set by findStraight.
        if (slot != 4 && slot != 8) {
            statusFlag = true;
        }
        for (int i = 0; i < state; i++) {
            int rank = rankOf(cards[i], statusFlag);
            for (int j = i + 1; j < state; j++) {
                if (counts[i] > counts[j] || counts[i] == counts[j] && rank > rankOf(cards[j], statusFlag)) {
                    swapCards(i, j);
                    int mark = counts[i];
                    counts[i] = counts[j];
                    counts[j] = mark;
                    rank = rankOf(cards[i], statusFlag);
                }
            }
        }
        if (state > 5) {
            int drop;
            for (int k = drop = state - 5; k < state; k++) {
                cards[k - drop] = cards[k];
            }
            state = 5;
        }
        for (int i = 0; i < state; i++) {
            int rank = rankOf(cards[i], statusFlag);
            amount += factor * rank;
            factor *= 15;
        }
        amount += slot * 759375L;
    }

    /**
     * Ranks up to seven cards and returns the evaluator's shared two-element array {category,
     * value without category}. Callers must read it before the next call; the full value stays in
     * amount.
     */
    public int[] evaluateCards(int[] hand, int cardCount) {
        this.state = cardCount;
        for (int i = 0; i < this.state; i++) {
            cards[i] = hand[i];
        }
        work[0] = evaluate();
        work[1] = (int) (amount - slot * 759375L);
        return work;
    }

    /**
     * Settles a showdown. Folded playing seats get place 126, and each remaining playing seat's
     * best five, category and value go into the result table. rankSeats then places the seats,
     * distributePots pays them, and the result records each playing seat's chip change since its
     * round start.
     */
    public CardTable buildResult() {
        int ranked = 0;
        for (int s = 0; s < 6; s++) {
            resultTable.clearSeat(s, state);
        }
        for (int s = 0; s < 6; s++) {
            if (table.seats[s].state == 1) {
                if (table.seats[s].folded) {
                    resultTable.cards[s * 7 + 6] = 126;
                } else {
                    prepareSeatHand(s);
                    resultTable.cards[s * 7 + 5] = evaluate();
                    // Column 0 fills in ranking order and is sorted by rankSeats; column 1 is
                    // indexed by seat and stays put for tie checks.
                    scores[ranked][0] = amount;
                    scores[s][1] = amount;
                    holeCards[ranked] = s;
                    ranked++;
                    int base = s * 7;
                    for (int k = 0; k < state; k++) {
                        resultTable.cards[k + base] = cards[k];
                    }
                }
            }
        }
        rankSeats(ranked);
        distributePots(ranked);
        for (int s = 0; s < 6; s++) {
            if (table.seats[s].state == 1) {
                resultTable.amounts[s] = table.seats[s].chips - table.seats[s].roundStart;
            }
        }
        return resultTable;
    }

    /**
     * Sorts seats by value, best first, and gives equal values the same place. Example: values
     * 900, 900 and 500 give places 1, 1 and 2.
     */
    public void rankSeats(int count) {
        for (int i = 0; i < count - 1; i++) {
            long best = scores[i][0];
            int bestIndex = i;
            for (int j = i + 1; j < count; j++) {
                if (best != scores[j][0] && best < scores[j][0]) {
                    bestIndex = j;
                    best = scores[j][0];
                }
            }
            if (bestIndex != i) {
                long swap = scores[i][0];
                scores[i][0] = scores[bestIndex][0];
                scores[bestIndex][0] = swap;
                long seatSwap = holeCards[i];
                holeCards[i] = holeCards[bestIndex];
                holeCards[bestIndex] = (int) seatSwap;
            }
        }
        long place = 1L;
        resultTable.cards[holeCards[0] * 7 + 6] = 1;
        for (int i = 1; i < count; i++) {
            if (scores[i - 1][0] != scores[i][0]) {
                place += 1L;
            }
            resultTable.cards[holeCards[i] * 7 + 6] = (int) place;
        }
    }

    // Row 0 holds pot sizes, row 1 the capping seat, rows 2.. the eligible seats by rank
    public void distributePots(int count) {
        // Column 0 is the main pot and each seat with a side-pot total adds a column. Columns
        // after the first are sorted largest first, and each column is reduced by the next, so the
        // layers add back up to the pot. Example: pot 300 with totals 100 and 40 gives layers 200,
        // 60 and 40. Seats capping the columns before or at a column cannot win it.
        byte pots = 1;
        for (int i = 0; i < count; i++) {
            if (table.seats[holeCards[i]].sidePot > 0L) {
                pots++;
            }
        }
        this.potTable[0][0] = table.pot;
        this.potTable[1][0] = -1L;
        byte next = 1;
        for (int i = 0; i < count; i++) {
            if (table.seats[holeCards[i]].sidePot > 0L) {
                this.potTable[0][next] = table.seats[holeCards[i]].sidePot;
                this.potTable[1][next] = holeCards[i];
                next++;
            }
        }
        for (int p = 1; p < pots; p++) {
            long largest = this.potTable[0][p];
            int at = p;
            for (int q = p + 1; q < pots; q++) {
                if (largest < this.potTable[0][q]) {
                    at = q;
                    largest = this.potTable[0][q];
                }
            }
            if (at != p) {
                long size = this.potTable[0][p];
                this.potTable[0][p] = this.potTable[0][at];
                this.potTable[0][at] = size;
                long capSeat = this.potTable[1][p];
                this.potTable[1][p] = this.potTable[1][at];
                this.potTable[1][at] = capSeat;
            }
            this.potTable[0][p - 1] -= this.potTable[0][p];
        }
        for (int p = 0; p < pots; p++) {
            for (int r = 2; r < count + 2; r++) {
                this.potTable[r][p] = -1L;
            }
        }
        for (int p = 0; p < pots; p++) {
            byte row = 2;
            for (int r = 2; r < count + 2; r++) {
                int index;
                if (this.potTable[1][p] != -1L) {
                    int eligible = 1;
                    for (int k = 1; k < p + 1; k++) {
                        if (this.potTable[1][k] == holeCards[r - 2]) {
                            eligible = 0;
                            break;
                        }
                    }
                    if (eligible == 0) {
                        continue;
                    }
                    index = row;
                    row++;
                } else {
                    index = r;
                }
                this.potTable[index][p] = holeCards[r - 2];
            }
        }
        for (int p = 0; p < pots; p++) {
            byte ties = 1;
            long first = this.potTable[2][p];
            long other;
            // Counts seats tied with the best eligible seat by comparing values per seat. Each
            // tied seat gets the column's amount divided by the tie count, rounded down.
            for (int r = 2; r < count + 1 && (other = this.potTable[r + 1][p]) != -1L
                    && scores[(int) first][1] == scores[(int) other][1]; r++) {
                ties++;
            }
            for (int k = 0; k < ties; k++) {
                long share = this.potTable[0][p] / ties;
                if (this.potTable[k + 2][p] != -1L) {
                    table.seats[(int) this.potTable[k + 2][p]].win(share);
                }
            }
        }
    }

    /**
     * Cards 0..51 give suits 0..3, thirteen cards per suit.
     */
    public static int suitOf(int card) {
        return card / 13;
    }

    // 1 = ace .. 13 = king; 14 for an ace counted high
    public static int rankOf(int card, boolean aceHigh) {
        int rank;
        if ((rank = card % 13 + 1) == 1 && aceHigh) {
            return 14;
        }
        return rank;
    }

    /**
     * Image store: used tracks, per seat, whether the active character image is loaded.
     */
    public CardTable(int width, int height, int columns, int rows) {
        used = new boolean[6];
        new Vector<>();
    }

    public static CardTable getResources() {
        return resources;
    }

    /**
     * Loads the title images in one try, so a failure stops the images after it from loading.
     */
    public static void loadTitleImages() {
        try {
            publisherLogo = Image.createImage("/handsonlogo.png");
            licenseLogo = Image.createImage("/license_logo.png");
            titleImage = Image.createImage("/title.png");
            titleImage2 = Image.createImage("/title2.png");
            copyrightImage = Image.createImage("/c.png");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static void releaseTitleImages() {
        publisherLogo = null;
        licenseLogo = null;
        titleImage = null;
        titleImage2 = null;
        copyrightImage = null;
        System.gc();
    }

    /**
     * Loads the logo only once; the background is loaded with it only when the canvas flag asks
     * for it.
     */
    public static void loadLogo() {
        if (logoImage != null) {
            return;
        }
        try {
            logoImage = Image.createImage("/logo.png");
            if (GameCanvas.bgLoaded) {
                backgroundImage = Image.createImage("/bg.png");
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public void loadBuyMore() {
        if (buyMoreImage != null) {
            buyMoreImage = null;
        }
        try {
            buyMoreImage = loadImage("/buymore.png");
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static void releaseLogo() {
        logoImage = null;
        backgroundImage = null;
        System.gc();
    }

    /**
     * The frame tables are pointed at on every call, but images load only when cardNumbers is
     * null. The small card back falls back to the full one. With separate character images, all
     * six seats are first flagged active and then loaded as inactive, which forces a load;
     * otherwise a single shared sheet is used.
     */
    public void loadTableImages() {
        characterFrames = characterRects;
        labelFrames = labelRects;
        if (cardNumbers != null) {
            return;
        }
        try {
            sharedImage = PlayerProfile.leftBack;
            tableLogo = loadImage("/logotable.png");
            dealerImage = loadImage("/dealer.png");
            cardImage = loadImage("/card.png");
            cardPatterns = loadImage("/all_card_pattern.png");
            cardNumbers = loadImage("/all_card_number.png");
            cardBack = loadImage("/card_back.png");
            cardBackSmall = loadImage("/card_backS.png");
            if (cardBackSmall == null) {
                cardBackSmall = cardBack;
            }
            chipImage = loadImage("/all_chip.png");
            chipFrames = chipRects;
            if (GameCanvas.charBackLoaded || GameCanvas.charFrontLoaded) {
                for (int i = 0; i < 6; i++) {
                    used[i] = true;
                    loadCharacter(i, false);
                }
                GameCanvas.charSideLoaded = false;
            }
            if (GameCanvas.charSideLoaded && characterImages == null) {
                characterImages = new Image[1];
                characterImages[0] = loadImage("/char.png");
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public static void releaseTableImages() {
        characterFrames = null;
        labelFrames = null;
        cardNumbers = null;
        sharedImage = null;
        tableLogo = null;
        dealerImage = null;
        cardImage = null;
        cardPatterns = null;
        cardBack = null;
        cardBackSmall = null;
        chipImage = null;
        chipFrames = null;
        for (int i = 0; i < bodyImages.length; i++) {
            bodyImages[i] = null;
        }
        for (int i = 0; i < faceImages.length; i++) {
            faceImages[i] = null;
        }
        characterImages = null;
        System.gc();
    }

    /**
     * Picks the image number: the seat number, 11 for seat 5 when the profile's music flag is off,
     * plus 6 for the active pose. It loads only when the seat's loaded pose differs and either
     * side images are in use or nothing is loaded yet. Example: seat 2 active with back images
     * loads the number 8 files into slot 2.
     */
    public void loadCharacter(int seatIndex, boolean active) {
        int imageIndex = seatIndex;
        if (seatIndex == 5 && !PlayerProfile.getInstance().musicOn) {
            imageIndex = 11;
        }
        if (active && (GameCanvas.charBackLoaded || GameCanvas.charSideLoaded)) {
            imageIndex += 6;
        }
        if (GameCanvas.charBackLoaded || GameCanvas.charFrontLoaded) {
            int index = imageIndex % 6;
            if (used[index] != active && (GameCanvas.charSideLoaded || bodyImages[index] == null)) {
                try {
                    bodyImages[index] = loadImage(
                            new StringBuffer().append("/charb").append(imageIndex).append(".png").toString());
                    if (GameCanvas.charBackLoaded) {
                        faceImages[index] = loadImage(
                                new StringBuffer().append("/charf").append(imageIndex).append(".png").toString());
                    }
                    used[index] = active;
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            return;
        }
    }

    /**
     * Returns null when the image cannot be read, so callers must allow a missing image.
     */
    public static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException e) {}
        return image;
    }

    // Each record: two bytes of data followed by a UTF name
    public static void loadNames() {
        // Loads only while names is null. With no resource, nameData becomes empty and names stays
        // null, so a later call tries again. A read failure partway leaves the entries after it
        // null.
        if (names == null) {
            try {
                InputStream input;
                if ((input = "".getClass().getResourceAsStream("/names.bin")) == null) {
                    nameData = new byte[0];
                    return;
                }
                DataInputStream stream = new DataInputStream(input);
                int count = stream.readUnsignedByte();
                names = new String[count];
                nameData = new byte[count << 1];
                int position = 0;
                int index = 0;
                while (index < count) {
                    nameData[position++] = stream.readByte();
                    nameData[position++] = stream.readByte();
                    names[index++] = stream.readUTF();
                }
                stream.close();
                return;
            } catch (IOException e) {
                return;
            }
        }
    }

    public static String[] getNames() {
        return names;
    }

    public static byte[] getNameData() {
        return nameData;
    }

    /**
     * Each seat owns seven ints: five card slots, then category and place. Card slots below
     * cardCount start at 63 and the rest at 0, place 127 means no result, and the label and amount
     * clear too.
     */
    public void clearSeat(int seatIndex, int cardCount) {
        int base = seatIndex * 7;
        this.cards[base + 5] = 0;
        this.cards[base + 6] = 127;
        amounts[seatIndex] = 0L;
        labels[seatIndex] = "";
        for (int k = 0; k < 5; k++) {
            this.cards[k + base] = k < cardCount ? 63 : 0;
        }
    }

    /**
     * Result table: six seats of seven ints each, cleared with all five card slots set.
     */
    public CardTable(int first, int second, int third, int fourth, int fifth) {
        cards = new int[42];
        amounts = new long[6];
        labels = new String[6];
        clearSeats();
    }

    public void clearSeats() {
        for (int i = 0; i < 6; i++) {
            clearSeat(i, 5);
        }
    }

    public final String baseString() {
        return super.toString();
    }

    /**
     * Both branches, like toString, end in Object's default text.
     */
    public String describe() {
        if (variant != -1) {
            return super.toString();
        }
        return baseString();
    }

    /**
     * Copies the items in order into a new array of the given capacity, so the head moves to 0 and
     * the tail to the item count.
     */
    public void resize(int capacity) {
        Object[] grown = new Object[capacity];
        int count = 0;
        while (size() > 0) {
            grown[count] = poll();
            count++;
        }
        slotIndex = 0;
        mode = count;
        queue = grown;
        this.slot = capacity;
    }

    /**
     * Returns null when empty; otherwise clears the head slot and moves the head forward with
     * wrap.
     */
    public synchronized Object poll() {
        if (size() <= 0) {
            return null;
        }
        Object item = queue[slotIndex];
        queue[slotIndex] = null;
        slotIndex = wrap(slotIndex);
        return item;
    }

    /**
     * Distance from head to tail, adding the capacity when the tail has wrapped behind the head.
     */
    public synchronized int size() {
        int count;
        if ((count = mode - slotIndex) < 0) {
            count += slot;
        }
        if (GameCanvas.isLocked()) {
        }
        return count;
    }

    public synchronized boolean isEmpty() {
        if (slotIndex == mode) {
            return true;
        }
        return false;
    }

    public int wrap(int index) {
        index++;
        if (index >= slot) {
            index = 0;
        }
        return index;
    }

    /**
     * Message queue with a pool of 20 reusable messages, a ring of capacity 20 and a growth step
     * of 5; dealer holds the pool size.
     */
    public CardTable(int first, int second, int third, int fourth, int fifth, int sixth) {
        variant = -1;
        pool = new Message[20];
        slot = 20;
        state = 5;
        queue = new Object[20];
        for (int i = 0; i < 20; i++) {
            pool[i] = new Message();
        }
        dealer = 20;
    }

    /**
     * Returns the first message not in use, or grows the pool by five and returns the last new
     * one. A returned message is marked in use only when enqueued.
     */
    public synchronized Message obtain() {
        for (int i = 0; i < dealer; i++) {
            if (!pool[i].inUse) {
                return pool[i];
            }
        }
        Message[] larger = new Message[5 + dealer];
        System.arraycopy(pool, 0, larger, 0, dealer);
        for (int i = 0; i < 5; i++) {
            larger[dealer + i] = new Message();
        }
        pool = larger;
        dealer += 5;
        return pool[dealer - 1];
    }

    /**
     * Grows the ring by the growth step when only one slot is free, keeping one slot empty so that
     * a full queue never looks empty.
     */
    public synchronized void enqueue(Message event) {
        event.inUse = true;
        if (size() >= slot - 1) {
            resize(slot + state);
        }
        queue[mode] = event;
        mode = wrap(mode);
    }

    /**
     * Marks the message free again before returning it. Callers must check isEmpty first, as
     * takeInto does, since poll gives null on an empty queue.
     */
    public synchronized Message take() {
        Message event;
        (event = (Message) poll()).inUse = false;
        return event;
    }

    public synchronized boolean takeInto(Message target) {
        if (isEmpty()) {
            return false;
        }
        take().copyTo(target);
        return true;
    }

    /**
     * Menu system. cards holds one layout triple per menu id, menuItems the string ids of each
     * menu's items, and counts each menu's title id. The selection bar sits at x 2 with width 128,
     * and the first page is 1.
     */
    public CardTable(int first, int second, int third, int fourth, int fifth, int sixth, int seventh) {
        variant = 1;
        pending = 0;
        // Per menu: item x, first item y, last item y
        cards = new int[]{7, pending + 88, 168, 10, pending + 58, 140, 0, 0, 0, 33, pending + 58, 140, 0, 0, 0, 30,
                pending + 35, 146, 20, pending + 58, pending + 117, 10, pending + 88, 117, 0, 0, 0, 0, 0, 0, 25,
                pending + 58, 140, 0, 0, 0, 0, 0, 0};
        menuItems = new int[][]{{3, 4, 5, 6, 7, 151}, {70, 8, 48, 84, 69}, new int[0], {9, 10, 11}, new int[0],
                {63, 62, 12, 64, 164, 13}, {47, 65}, {139, 140}, new int[0], new int[0], new int[0], new int[0],
                new int[0]};
        title = null;
        counts = new int[]{47, 62, 12, 64, -1, -1, 63, 65, -1, -1, -1, -1, -1};
        decisionState = 2;
        turn = 128;
        page = 1;
        activeCount = 0;
        selection = 0;
        gameData = PlayerProfile.getInstance();
        menuCanvas = gameData.gameCanvas;
        table = getResources();
    }

    /**
     * Assigns item positions in order, with the extra item only when the buy menu is enabled, and
     * exit last. Exit is item 5 of six with the extra item and item 4 of five without.
     */
    public void buildMainMenu() {
        int count = 0;
        count++;
        playItem = 0;
        count++;
        optionsItem = 1;
        count++;
        aboutItem = 2;
        count++;
        helpItem = 3;
        if (GameCanvas.buyMenuEnabled) {
            count++;
            extraItem = 4;
        }
        exitItem = count++;
        int[] items = new int[count];
        items[playItem] = 63;
        items[optionsItem] = 62;
        items[aboutItem] = 12;
        items[helpItem] = 64;
        if (GameCanvas.buyMenuEnabled) {
            items[extraItem] = 164;
        }
        items[exitItem] = 2;
        menuItems[5] = items;
    }

    /**
     * Same scheme for the options menu: sound, speed and vibration, an optional style item, then
     * back last.
     */
    public void buildOptionsMenu() {
        int count = 0;
        count++;
        soundItem = 0;
        count++;
        speedItem = 1;
        count++;
        vibrationItem = 2;
        if (styleOptionEnabled) {
            count++;
            styleItem = 3;
        }
        optionsBackItem = count++;
        menuItems[1] = new int[count];
        menuItems[1][soundItem] = 70;
        menuItems[1][speedItem] = 8;
        menuItems[1][vibrationItem] = 48;
        if (styleOptionEnabled) {
            menuItems[1][styleItem] = 84;
        }
        menuItems[1][optionsBackItem] = 69;
    }

    public void initMenus() {
        buildMainMenu();
        buildOptionsMenu();
        openMenu((byte) 5);
    }

    public void openMenu(byte menu, int item) {
        openMenu(menu);
        selection = (byte) item;
    }

    /**
     * Clears labels so that loadMenu rebuilds them for the new menu; menuId must be set first
     * because loadMenu reads it. The career menu preselects by stage. The buy screens set a
     * deadline 5 seconds away, after which paintMenu restarts the game.
     */
    public void openMenu(byte menu) {
        labels = null;
        menuId = menu;
        loadMenu(menu);
        if (menu == 7) {
            selection = (byte) (gameData.heroIndex >= 3 ? 1 : 0);
        }
        if (menu == 11 || menu == 10) {
            amount = System.currentTimeMillis() + 5000L;
        }
        if (menu == 10) {
            table.loadBuyMore();
        }
    }

    /**
     * Draws the header, then either the career screens, a popup, or the items. Once a buy screen's
     * deadline passes it restarts the game instead.
     */
    public void paintMenu(Graphics graphics) {
        if (menuId != 11 && menuId != 10 || amount >= System.currentTimeMillis()) {
            if (redrawAfterPopup) {
                drawHeader(graphics);
                drawItems(graphics, labels);
                redrawAfterPopup = false;
                return;
            }
            drawHeader(graphics);
            if (menuId == 8) {
                PlayerProfile.table.paint(graphics);
                return;
            }
            if (popupVisible) {
                GameCanvas.drawMessageBox(graphics, popupText, popupType, GameCanvas.state);
                return;
            }
            drawItems(graphics, labels);
            return;
        }
        menuCanvas.restartGame();
    }

    /**
     * Fills the background and draws the logo, header line and texts, then sets soft-key labels
     * per menu unless a popup owns them. In the options menu the left key is offered only on the
     * last item, which is back.
     */
    public void drawHeader(Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        GameCanvas.fillRectColor(graphics, 0, 0, 132, 176, 9811);
        int lineY;
        if ((lineY = 2 + GameCanvas.getImageHeight(logoImage) / 2) < 8) {
            lineY = 8;
        }
        int logoWidth = GameCanvas.getImageWidth(logoImage);
        GameCanvas.fillRectColor(graphics, logoWidth + 2, lineY, 132 - (logoWidth + 4), 1, 16777215);
        if (headerText == null) {
            headerText = GameCanvas.getString(107);
        }
        GameCanvas.drawLabelSpaced(graphics, headerText, 131, lineY - 1, 40, 0, 2);
        if (menuId == 5) {
            if (subHeaderText == null) {
                subHeaderText = GameCanvas.getString(108);
            }
            GameCanvas.drawLabel(graphics, subHeaderText, 131, lineY + 3, 24, 2);
        }
        GameCanvas.drawImage(graphics, logoImage, 1, 0, 20);
        if (!popupVisible) {
            leftSoftkey = -1;
            rightSoftkey = -1;
            if (showCareerMessage) {
                leftSoftkey = 0;
            } else {
                switch (menuId) {
                    case 0:
                        if (selection == 0) {
                            leftSoftkey = 0;
                        }
                        rightSoftkey = 1;
                        break;
                    case 1:
                        if (selection == activeCount - 1) {
                            leftSoftkey = 0;
                        }
                        rightSoftkey = 1;
                        break;
                    case 2:
                    case 4:
                        rightSoftkey = 1;
                        break;
                    case 3:
                    case 6:
                        leftSoftkey = 0;
                        rightSoftkey = 1;
                        break;
                    case 5:
                        leftSoftkey = 0;
                        rightSoftkey = 2;
                        break;
                    case 7:
                        leftSoftkey = 0;
                        rightSoftkey = 1;
                        break;
                    case 8:
                        leftSoftkey = 0;
                        if (!showCareerMessage) {
                            rightSoftkey = 1;
                        }
                        break;
                    case 9:
                        leftSoftkey = 3;
                        rightSoftkey = 1;
                        break;
                    case 10:
                        leftSoftkey = 12;
                        rightSoftkey = 2;
                        break;
                    case 11:
                        leftSoftkey = 3;
                        rightSoftkey = 2;
                        break;
                    case 12:
                        leftSoftkey = 3;
                        rightSoftkey = 1;
                        break;
                    default:
                        break;
                }
            }
            GameCanvas.instance.setSoftLabels(leftSoftkey, rightSoftkey);
        }
    }

    /**
     * Spaces items evenly from the first y toward the last y. Example: main menu rows 35 to 146
     * with six items step (146 - 35)/6 = 18, giving 35, 53, 71 and so on.
     */
    public int itemY(int index) {
        if (activeCount > 0) {
            return mode + index * ((dealer - mode) / activeCount);
        }
        return 0;
    }

    /**
     * Draws the title, money line, selection bar and item labels, plus values for the play and
     * options menus. Page text goes to menus 2 and 4, centred text to 9, 11 and 12, and the buy
     * picture to 10. The main menu blinks an extra label in the full version.
     */
    public void drawItems(Graphics graphics, String[] items) {
        if (showCareerMessage) {
            text = GameCanvas.lookupWord(46);
            GameCanvas.drawWrappedTextClipped(graphics, text, 66, 78, 17, 5, 112, 136, 0);
            return;
        }
        drawTitle(graphics);
        if (menuId == 0) {
            drawMoney(graphics);
        }
        if (activeCount > 0) {
            drawSelectionBar(graphics, decisionState, itemY(selection), turn);
        }
        for (int i = 0; i < activeCount; i++) {
            int font = 0;
            if (menuId == 0 && i == 0) {
                font = 3;
            }
            if (menuId == 7) {
                if (i == 0 && gameData.heroIndex >= 3) {
                    font = 2;
                }
                if (i == 1 && gameData.heroIndex < 3) {
                    font = 2;
                }
            }
            GameCanvas.drawLabel(graphics, items[i], slotIndex, itemY(i), 20, font);
            if (menuId == 0 || menuId == 1) {
                GameCanvas.measureWord(items[i], 0);
                drawValue(graphics, i, itemY(i));
            }
        }
        if (menuId != 4 && menuId != 2) {
            if (menuId != 9 && menuId != 11 && menuId != 12) {
                if (menuId == 10) {
                    drawBuyMore(graphics);
                }
            } else {
                drawCenteredText(graphics);
            }
        } else {
            drawPageText(graphics);
        }
        if (menuId == 5 && !GameCanvas.isDemo && System.currentTimeMillis() % 1000L > 500L) {
            GameCanvas.drawLabel(graphics, GameCanvas.getString(159), 128, itemY(0), 24, 0);
        }
    }

    /**
     * Shows page `page` of the text, with an up arrow when earlier pages exist and a down arrow
     * when more remain.
     */
    public void drawScrollText(Graphics graphics, int x, int y, int anchor) {
        graphics.setClip(0, 0, 132, 176);
        GameCanvas.drawWrappedTextClipped(graphics, text, x, y, anchor, 5, 112, 136, page - 1);
        graphics.setClip(0, 0, 132, 176);
        if (page > 1) {
            GameCanvas.drawTriangle(graphics, 127, y, 3, (byte) 2, 16777215);
        }
        if (marker > 0 && page - 1 < marker) {
            GameCanvas.drawTriangle(graphics, 127, y + 136 - 5, 3, (byte) 3, 16777215);
        }
    }

    public void drawPageText(Graphics graphics) {
        drawScrollText(graphics, 10, 30, 20);
    }

    public void drawCenteredText(Graphics graphics) {
        drawScrollText(graphics, 66, 88, 3);
    }

    public static void drawBuyMore(Graphics graphics) {
        if (buyMoreImage != null) {
            GameCanvas.setColor(graphics, 10832);
            graphics.fillRect(0, 0, 132, 176);
            GameCanvas.drawImage(graphics, buyMoreImage, 66, 88, 3);
        }
        GameCanvas.instance.setSoftLabels(12, 2);
    }

    /**
     * Picks the value text for the item. The play menu shows a setting, difficulty, blind,
     * tournament switch and buy-in; the buy-in is 200 times the blind, so blind 50 shows 10000.
     * The options menu shows sound, speed, vibration and style. Arrows mark the selected item when
     * it has a value.
     */
    public boolean drawValue(Graphics graphics, int item, int y) {
        if (menuId == 0) {
            switch (item) {
                case 0:
                    valueText = "";
                    break;
                case 1:
                    valueText = new StringBuffer().append(gameData.gameState).append("").toString();
                    break;
                case 2:
                    // Each value string is fetched once and kept in its static field.
                    if (difficultyHighText == null) {
                        difficultyHighText = GameCanvas.getString(49);
                    }
                    if (difficultyMidText == null) {
                        difficultyMidText = GameCanvas.getString(50);
                    }
                    if (difficultyLowText == null) {
                        difficultyLowText = GameCanvas.getString(51);
                    }
                    valueText = gameData.streak == 2 ? difficultyHighText
                            : gameData.streak == 1 ? difficultyMidText : difficultyLowText;
                    break;
                case 3:
                    valueText = blindLabels[blindLevel];
                    break;
                case 4:
                    if (quickOnText == null) {
                        quickOnText = GameCanvas.getString(71);
                    }
                    if (quickOffText == null) {
                        quickOffText = GameCanvas.getString(72);
                    }
                    valueText = gameData.tournament ? quickOnText : quickOffText;
                    break;
                case 5:
                    valueText = GameCanvas.formatNumber(blindValues[blindLevel] * 200, 3, true);
                    break;
                default:
                    break;
            }
        } else if (menuId == 1) {
            if (item == soundItem) {
                if (soundOnText == null) {
                    soundOnText = GameCanvas.getString(71);
                }
                if (soundOffText == null) {
                    soundOffText = GameCanvas.getString(72);
                }
                valueText = gameData.soundOn ? soundOnText : soundOffText;
            } else if (item == speedItem) {
                if (speedLowText == null) {
                    speedLowText = GameCanvas.getString(59);
                }
                if (speedMidText == null) {
                    speedMidText = GameCanvas.getString(60);
                }
                if (speedHighText == null) {
                    speedHighText = GameCanvas.getString(61);
                }
                valueText = gameData.speed == 0 ? speedLowText : gameData.speed == 1 ? speedMidText : speedHighText;
            } else if (item == vibrationItem) {
                if (vibrationOnText == null) {
                    vibrationOnText = GameCanvas.getString(71);
                }
                if (vibrationOffText == null) {
                    vibrationOffText = GameCanvas.getString(72);
                }
                valueText = gameData.vibration ? vibrationOnText : vibrationOffText;
            } else if (styleOptionEnabled && item == styleItem) {
                if (styleText == null) {
                    styleText = GameCanvas.getString(85);
                }
                if (altStyleText == null) {
                    altStyleText = GameCanvas.getString(86);
                }
                valueText = gameData.handMode == 0 ? styleText : altStyleText;
            } else if (item == optionsBackItem) {
                valueText = "";
            }
        }
        GameCanvas.drawLabel(graphics, valueText, 122, y, 24, 0);
        if (!valueText.equals("") && item == selection) {
            GameCanvas.drawTriangle(graphics, 122 - (5 + GameCanvas.measureWord(valueText, 0)), y, 3, (byte) 0, 16777215);
            GameCanvas.drawTriangle(graphics, 125, y, 3, (byte) 1, 16777215);
        }
        return false;
    }

    public void drawTitle(Graphics graphics) {
        if (title == null) {
            return;
        }
        GameCanvas.fillRectColor(graphics, 0, 17, 132, 9, 13303811);
        GameCanvas.drawLabel(graphics, title, 66, 19, 17, 8);
    }

    public void drawMoney(Graphics graphics) {
        int y = title == null ? 29 : 44;
        if (menuId != 0) {
            return;
        }
        y -= 11;
        if (moneyLabel == null) {
            moneyLabel = GameCanvas.getString(155);
        }
        GameCanvas.drawLabel(graphics, new StringBuffer().append(moneyLabel).append(" : ").toString(), 51, y + 22, 24, 0);
        GameCanvas.drawLabel(graphics, GameCanvas.formatNumber(gameData.chips + gameData.bonus, 6, true), 122, y + 22,
                24, 0);
    }

    public String[] loadMenu(byte menu) {
        activeCount = menuItems[menuId].length;
        slotIndex = (byte) cards[menu * 3];
        mode = cards[menu * 3 + 1];
        dealer = cards[menu * 3 + 2];
        if (labels == null) {
            labels = new String[activeCount];
            int at = 0;
            for (int k = 0; k < menuItems[menuId].length; k++) {
                String label = GameCanvas.getString(menuItems[menuId][k]);
                if (GameCanvas.buyMenuEnabled && menuId == 5 && k == extraItem) {
                    label = GameCanvas.buyLabel;
                }
                labels[at] = label;
                at++;
            }
        }
        setBackTarget(menu);
        if (menu == 0) {
            if (gameData.bonus > 0L) {
                gameData.chips += gameData.bonus;
                gameData.bonus = 0L;
            }
            updateBlindLevel();
        }
        if (menu == 2) {
            text = GameCanvas.getString(58);
            int index;
            while ((index = text.indexOf("\u00a9")) >= 0) {
                text = new StringBuffer().append(text.substring(0, index)).append("(C)")
                        .append(text.substring(index + 1)).toString();
            }
            text = new StringBuffer().append(text).append("\n\n")
                    .append(menuCanvas.midlet.getAppProperty("MIDlet-Vendor")).toString();
            text = new StringBuffer().append(text).append("\n")
                    .append(menuCanvas.midlet.getAppProperty("MIDlet-Name")).toString();
            text = new StringBuffer().append(text).append("\nV")
                    .append(menuCanvas.midlet.getAppProperty("MIDlet-Version")).toString();
            if (!GameCanvas.isDemo) {
                text = new StringBuffer().append(text).append(" ").append(GameCanvas.getString(159)).toString();
            }
            kind = GameCanvas.measureLines(text, 5, 112) - 1;
            marker = kind - 17;
            if (marker < 0) {
                marker = 0;
            }
            page = 1;
        }
        if (menu == 9) {
            if (GameCanvas.isDemo) {
                text = GameCanvas.getString(167);
                text = new StringBuffer().append(text).append("\n").append(GameCanvas.getString(168)).toString();
                text = new StringBuffer().append(text).append("\n").append(GameCanvas.getString(169)).toString();
            } else {
                text = GameCanvas.demoInfo;
            }
            page = 1;
            marker = 0;
        }
        if (menu == 11) {
            text = GameCanvas.demoInfo;
            page = 1;
            marker = 0;
        }
        if (menu == 12) {
            text = GameCanvas.demoInfoLive;
            page = 1;
            marker = 0;
        }
        int titleId;
        if ((titleId = counts[menu]) >= 0) {
            title = GameCanvas.getString(titleId);
        } else {
            title = null;
        }
        if (menu == 11 || menu == 9) {
            title = GameCanvas.buyLabel;
        }
        return labels;
    }

    /**
     * Returns the highest blind whose double the chips cover. Example: 150 chips allow index 2,
     * blind 50. When even the smallest blind is too dear, the result stays at the last index.
     */
    public static byte highestAffordableBlind() {
        byte best = (byte) (blindValues.length - 1);
        for (byte index = 0; index < blindValues.length; index++) {
            if (gameData.chips >= blindValues[index] << 1) {
                best = index;
            }
        }
        return best;
    }

    // Pairs of (menu, selection) that the back key returns to
    public void setBackTarget(byte menu) {
        // Built on each call so that it reads the current item positions. Menu 4 returns to
        // whatever help item was selected.
        byte[] targets = {6, 0, 5, (byte) optionsItem, 5, (byte) aboutItem, 5, (byte) helpItem, 3, 0, 5,
                (byte) mainDefaultItem, 5, (byte) playItem, 6, 1, 7, 0, 5, (byte) extraItem, 9, 0, 5, 0, 5, 0};
        backMenu = targets[menu * 2];
        backSelection = menu == 4 ? this.selection : targets[menu * 2 + 1];
    }

    public static void clickSound(int key) {
        if ((key == 8 || key == 42) && leftSoftkey != -1) {
            GameCanvas.playClick();
        }
    }

    /**
     * Handles a key for the open menu. Career screens get keys passed through. A popup takes keys
     * first, and so does the career message. Then -12 and 35 go back, 1 and 6 move, 2 and 5 change
     * values, and 8 and 42 confirm. The return value is true only when the career screen or a buy
     * screen took the key.
     */
    public boolean menuKey(int key) {
        clickSound(key);
        if (menuId == 8) {
            PlayerProfile.table.handleKey(key);
            return true;
        }
        if (popupVisible) {
            switch (key) {
                // Key -12 never acts on a popup: type 0 breaks out here, and other types fall
                // through to a type-0 check that fails. Only key 35 closes type-0 popups.
                case -12:
                    if (popupType == 0) {
                        break;
                    }
                case 35:
                    if (popupType == 0) {
                        closePopup();
                    }
                    break;
                case 8:
                case 42:
                    // Confirming the exit popup opens a buy or exit screen depending on the
                    // version flags, or restarts. In the options menu it resets money and career;
                    // in the career menu it resets the career and starts it.
                    if (menuId == 5) {
                        if (GameCanvas.buyExitEnabled) {
                            if (GameCanvas.isDemo) {
                                openMenu((byte) 10);
                            } else {
                                openMenu((byte) 11);
                            }
                        } else if (!GameCanvas.isDemo) {
                            openMenu((byte) 11);
                        } else {
                            menuCanvas.restartGame();
                        }
                    } else if (menuId == 1) {
                        resetAndSave(true, true);
                    } else if (menuId == 7) {
                        resetAndSave(false, true);
                        startCareer();
                    }
                    popupVisible = false;
                    break;
                default:
                    break;
            }
            return false;
        }
        if (showCareerMessage) {
            if (key == 8 || key == 42) {
                showCareerMessage = false;
                selection = 0;
            }
            return false;
        }
        switch (key) {
            case -12:
            case 35:
                switch (menuId) {
                    case 1:
                        {
                            gameData.save();
                            break;
                        }
                    case 5:
                        showPopup(GameCanvas.getString(68), 0, (byte) 2);
                        return false;
                    case 10:
                    case 11:
                        amount = System.currentTimeMillis();
                        return true;
                    default:
                        break;
                }
                selection = backSelection;
                openMenu(backMenu);
                break;
            case 1:
                if (menuId != 4 && menuId != 2) {
                    if (menuId == 7) {
                        return false;
                    }
                    selection--;
                    if (selection < 0) {
                        selection = (byte) (activeCount - 1);
                        if (menuId == 0) {
                            // The play menu's last item is not selectable, so wrapping upward
                            // skips it and wrapping downward returns early.
                            selection--;
                        }
                    }
                    break;
                }
                scroll(-1);
                break;
            case 2:
            case 5:
                if (menuId == 0) {
                    switch (selection) {
                        case 1:
                            // Game state cycles within 2..6: left from 2 jumps to 6, and right
                            // from 6 jumps to 2.
                            gameData.gameState += key == 2 ? gameData.gameState > 2 ? -1 : 4
                                    : gameData.gameState < 6 ? 1 : -4;
                            break;
                        case 2:
                            gameData.streak += key == 2 ? -1 : 1;
                            if (gameData.streak < 0) {
                                gameData.streak = 2;
                            }
                            if (gameData.streak > 2) {
                                gameData.streak = 0;
                            }
                            maxBlindLevel = highestAffordableBlind();
                            break;
                        case 3:
                            // The blind level wraps within 0..maxBlindLevel, and the chosen blind
                            // value goes to the profile.
                            blindLevel += key == 2 ? blindLevel > 0 ? -1 : (int) maxBlindLevel
                                    : blindLevel < maxBlindLevel ? 1 : -maxBlindLevel;
                            gameData.handsPlayed = blindValues[blindLevel];
                            break;
                        case 4:
                            gameData.tournament = !gameData.tournament;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (menuId == 1) {
                    if (selection == soundItem) {
                        gameData.soundOn = !gameData.soundOn;
                        break;
                    }
                    if (selection == speedItem) {
                        gameData.speed += key != 2 ? gameData.speed > 0 ? -1 : 2 : gameData.speed < 2 ? 1 : -2;
                        break;
                    }
                    if (selection == vibrationItem) {
                        gameData.vibration = !gameData.vibration;
                        break;
                    }
                    if (styleOptionEnabled && selection == styleItem) {
                        // Style toggles between 0 and 1, and the music flag follows it, which also
                        // picks seat 5's character image.
                        gameData.handMode++;
                        gameData.handMode &= 1;
                        gameData.musicOn = gameData.handMode == 0;
                    }
                    break;
                }
                if (menuId == 7) {}
                break;
            case 6:
                if (menuId != 4 && menuId != 2) {
                    if (menuId == 7) {
                        return false;
                    }
                    selection++;
                    if (menuId == 0) {
                        if (selection == activeCount - 1) {
                            selection = 0;
                        }
                        break;
                    }
                    if (selection == activeCount) {
                        selection = 0;
                    }
                    break;
                }
                scroll(1);
                break;
            case 8:
            case 42:
                switch (menuId) {
                    case 0:
                        if (selection == 0) {
                            gameData.chips += gameData.bonus;
                            gameData.bonus = 0L;
                            // Starting with fewer than 100 chips resets money and shows a notice
                            // instead of entering the game.
                            if (gameData.chips < 100L) {
                                resetAndSave(true, false);
                                updateBlindLevel();
                                showPopup(GameCanvas.getString(52), 1, (byte) 4);
                            } else {
                                GameCanvas.mode = 0;
                                GameCanvas.setPendingState(8);
                                menuCanvas.loadStep = 0;
                            }
                        }
                        break;
                    case 1:
                        if (selection == optionsBackItem) {
                            showPopup(GameCanvas.getString(66), 0, (byte) 3);
                            System.gc();
                        }
                        break;
                    // Builds the help text for the chosen item, counts its pages, then opens the
                    // help page with the item's label as title.
                    case 3:
                        {
                            String label = labels[selection];
                            if (selection == 0) {
                                text = GameCanvas.getString(156);
                                if (!GameCanvas.isDemo) {
                                    text = new StringBuffer().append(text).append("\n\n").append(GameCanvas.getString(158))
                                            .toString();
                                } else if (GameCanvas.buyMenuEnabled) {
                                    text = new StringBuffer().append(text).append("\n\n").append(GameCanvas.getString(54))
                                            .toString();
                                }
                            } else {
                                text = GameCanvas.getString(selection == 1 ? 55 : 56);
                            }
                            kind = GameCanvas.measureLines(text, 5, 112) - 1;
                            marker = kind - 17;
                            if (marker < 0) {
                                marker = 0;
                            }
                            openMenu((byte) 4);
                            title = label;
                            page = 1;
                            break;
                        }
                    case 5:
                        if (selection == exitItem) {
                            showPopup(GameCanvas.getString(68), 0, (byte) 2);
                            break;
                        }
                        if (selection == playItem) {
                            // The full version with no default level opens a notice screen instead
                            // of the game modes.
                            if (!GameCanvas.isDemo && GameCanvas.defaultLevel <= 0) {
                                openMenu((byte) 12);
                                return false;
                            }
                            openMenu((byte) 6, 0);
                            break;
                        }
                        if (selection == optionsItem) {
                            openMenu((byte) 1, 0);
                            break;
                        }
                        if (selection == aboutItem) {
                            openMenu((byte) 2);
                            break;
                        }
                        if (selection == helpItem) {
                            openMenu((byte) 3, 0);
                            break;
                        }
                        if (GameCanvas.buyMenuEnabled && selection == extraItem) {
                            openMenu((byte) 9);
                        }
                        break;
                    case 6:
                        if (selection == 0) {
                            openMenu((byte) 0);
                            selection = 0;
                        }
                        if (selection == 1) {
                            openMenu((byte) 7);
                        }
                        break;
                    case 7:
                        if (selection != 0 && selection != 1) {
                            break;
                        }
                        if (gameData.heroIndex == 5) {
                            showPopup(GameCanvas.getString(138), 0, (byte) 8);
                            break;
                        }
                        startCareer();
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        releaseLogo();
                        GameCanvas.state = GameCanvas.OPEN_URL;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Keeps the page within 1..marker+1.
     */
    public void scroll(int delta) {
        page += delta;
        if (page < 1) {
            page = 1;
        }
        if (page > marker + 1) {
            page = marker + 1;
        }
    }

    public static void resetAndSave(boolean resetMoney, boolean resetCareer) {
        resetProgress(resetMoney, resetCareer);
        gameData.save();
    }

    /**
     * Money reset gives 10000 chips and no bonus. Career reset clears stacks, returns to stage 0
     * on an eight-seat table, redraws opponent names and picks a random bracket position.
     */
    public static void resetProgress(boolean resetMoney, boolean resetCareer) {
        if (resetMoney) {
            gameData.chips = 10000L;
            gameData.bonus = 0L;
        }
        if (resetCareer) {
            for (int i = 0; i < 6; i++) {
                gameData.stats[i] = 0L;
            }
            gameData.heroIndex = 0;
            gameData.tableSize = 8;
            gameData.roundIndex = 0;
            gameData.viewIndex = 0;
            gameData.generateCardCodes();
            gameData.buttonIndex = (byte) randomInt(gameData.tableSize);
        }
    }

    /**
     * The new career table must exist before its state and setup, and menu 8 then routes painting
     * and keys to it.
     */
    public void startCareer() {
        PlayerProfile.createTable();
        PlayerProfile.table.setState(1);
        PlayerProfile.table.initCareer();
        GameCanvas.mode = 1;
        openMenu((byte) 8);
    }

    /**
     * Drops back to the smallest blind when chips no longer cover the current one, then stores the
     * chosen blind in the profile.
     */
    public void updateBlindLevel() {
        maxBlindLevel = highestAffordableBlind();
        if (maxBlindLevel < blindLevel) {
            blindLevel = 0;
        }
        gameData.handsPlayed = blindValues[blindLevel];
    }

    /**
     * Sets popup text and soft keys by type. Unknown types still show the popup but leave the soft
     * keys unchanged.
     */
    public static void showPopup(String message, int type, byte origin) {
        popupText = message;
        popupType = type;
        popupVisible = true;
        int right;
        switch (type) {
            case 0:
                leftSoftkey = 0;
                right = 4;
                break;
            case 1:
                leftSoftkey = 0;
                right = -1;
                break;
            case 2:
                leftSoftkey = 0;
                right = 2;
                break;
            case 3:
                leftSoftkey = -1;
                right = -1;
                break;
            default:
                return;
        }
        rightSoftkey = right;
    }

    /**
     * Asks the next paint to redraw the menu items without the popup.
     */
    public static void closePopup() {
        redrawAfterPopup = true;
        popupText = null;
        popupVisible = false;
    }

    public static void drawSelection(Graphics graphics, int x, int y, int width, int height) {
        GameCanvas.drawBox(graphics, x, y - 2, width, height, 24741, true);
    }

    public static void drawSelectionBar(Graphics graphics, int x, int y, int width) {
        drawSelection(graphics, x, y, width, 9);
    }

    public String toString() {
        if (variant != 1) {
            return describe();
        }
        return super.toString();
    }
}
