/*
 * Draws the card-table screen of a six-seat game on a 132 by 176 canvas and advances its animation
 * state once per frame. paint runs a fixed order of painters: the gradient backdrop and scrolling
 * panel, the bottom bar, the shared cards and seats with their bets, the action rows or banner,
 * and the options overlay. After painting, computeState and applyStep move the step counter.
 * handleCommand connects the controller, table and images that paint reads, and reset (command 6)
 * sets the layout values every painter depends on. Most state is shared through static flags of
 * CardTable, GameController2 and this class, so a painter often sets a flag that a later painter
 * or the next frame reads. Seat positions come from the offset tables through
 * numberedLabelIndexOf, and most horizontal positions follow the scroll pair offset and scrollX.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PopupView {
    /**
     * setSuspended keeps this the opposite of suspended. While it is false, paintRowOfCards places
     * the next shared card in its slot at once instead of sliding it in.
     */
    private static boolean enabled = true;
    /**
     * Forced to false by setSuspended outside mode 2. While true, banners start centred with a
     * shorter timer, each scroll step is half the content width, bets are not moved to the centre,
     * and prepareQueue builds the showdown queue even before the game is over.
     */
    public static boolean suspended = false;
    public PlayerProfile profile = PlayerProfile.getInstance();
    public GameCanvas canvas;
    /**
     * Stays null until handleCommand receives command 4, and table is taken from its roundState at
     * the same time.
     */
    public GameController2 controller;
    public CardTable table;
    public CardTable images;
    /**
     * While true, paintSeat skips the bet text of every seat; paintMessageBox sets it back to
     * false when a banner ends.
     */
    public static boolean hideDigits = false;
    /**
     * Set by reset to the same value as panelTop. Marks the bottom of the table area: the bottom
     * bar starts one pixel above it, and clipping is restored to a height of screenHeight - 1.
     */
    public static int screenHeight;
    /**
     * Width of the scrolling backdrop: the width of CardTable.sharedImage, or 132 when that image
     * is absent.
     */
    public static int contentWidth = 0;
    /**
     * Equal to 132 - contentWidth, so it is 0 for a 132-pixel backdrop and negative for a wider
     * one. It is the lowest value scrollX may take.
     */
    public static int leftMargin = 0;
    private static int panelTop;
    private static int textY;
    public static int labelWidth;
    public static int panelHeight;
    /**
     * Added to the part-0 y offset of every seat in numberedLabelIndexOf; reset leaves it at 0.
     */
    public static int scrollOffset;
    /**
     * Number of steps a seat animation lasts; updateSeatState picks it again on every frame.
     * defaultLimit keeps the starting value of 11 so it can be restored.
     */
    public static byte limit = 11;
    public static final byte defaultLimit = limit;
    /**
     * Row of frameLookup used by paintSeatIcon, chosen by selectLabel together with the label
     * text.
     */
    public static int pattern = 0;
    /**
     * Copy of table.phase, refreshed by updateSeatState except during odds display, game over or
     * showdown. It starts at -1 and reset sets it to 0.
     */
    public int phase = -1;
    public int messageTimer;
    /**
     * offset and scrollX always move by the same amount, so scrollX - offset stays equal to
     * contentWidth; reset starts them at leftMargin - contentWidth and leftMargin.
     */
    public int offset = 0;
    public int scrollX = 0;
    /**
     * Animation step counter. applyStep raises it by one while computeState returns 2 and sets it
     * back to -1 when it reaches limit; -1 means idle.
     */
    public byte step;
    /**
     * Seat being animated or revealed, or -1 for none. paintBackground copies
     * controller.activeSlot into it, and paintCardRow and paintSummary set it directly.
     */
    public byte selected;
    /**
     * Result of computeState from the latest paint; isPopupActive reports whether it is 1.
     */
    public byte popupState;
    /**
     * Number of shared cards already slid into place; paintRowOfCards raises it once per finished
     * slide.
     */
    public byte revealCount = 0;
    /**
     * Three action rows. An empty third row means they have not been built yet, and
     * buildStatusLines fills them only in that case.
     */
    public String[] lines = {"", "", ""};
    /**
     * paintStatsPanel overwrites these with the real card face size plus a two-pixel frame each
     * time it draws, so positions computed from them follow the loaded card image; reset seeds
     * them with 12 and 18.
     */
    public int cardWidth = 0;
    public int cardHeight = 0;
    /**
     * Width taken by the hero's two hole cards at the bottom right; paintLines moves the action
     * rows left by this amount so the two do not overlap.
     */
    public int menuWidth = 0;
    public String label = new String();
    /**
     * Text style passed to drawLabel for label. selectLabel picks style 10 when the text fits in
     * 42 pixels in that style, and style 3 otherwise.
     */
    public int labelAlign = 3;
    /**
     * Distance in pixels the incoming shared card has travelled; it grows by 10 per frame and
     * returns to 0 when the card lands.
     */
    public int pulse = 0;
    public int drawX = 0;
    public int drawY = 0;
    /**
     * Total of bets taken from highlighted seats; while it is above zero and turnEnabled is set,
     * paintBetValue moves the chip stacks to the table centre.
     */
    public int pot = 0;
    public boolean potMoving = false;
    /**
     * stepX and stepY are a third of the distance from a stack to the centre point (66, 86); steps
     * counts the frames of the move up to 10.
     */
    public int stepX = 0;
    public int stepY = 0;
    public int steps = 0;
    /**
     * Marker colours for chip stacks, taken from colors by the number of three-digit groups in the
     * amount; colorAlt is -1 for amounts below 1000.
     */
    public int colorMain = -1;
    public int colorAlt = -1;
    /**
     * Indexed by group count minus one: an amount of 1 to 3 digits uses colors[0], 4 to 6 digits
     * colors[1], and so on.
     */
    public int[] colors = {16777215, 7196662, 3716425, 16765440, 16225308, 11035560, 15538979, 9803157, 0};
    /**
     * Number of valid entries at the front of queue; reset sets it to 1.
     */
    public int queueCount = 0;
    /**
     * Seat order for the showdown and the summary list; unused entries hold -1 after reset.
     */
    public int[] queue = {-1, -1, -1, -1, -1, -1};
    /**
     * Where each seat's hole cards start during the showdown, stored by paintChipPile without the
     * scroll offset; paintCardRow adds offset back when it draws.
     */
    public int[] cardX = new int[6];
    public int[] cardY = new int[6];
    /**
     * How far the second face-down card has slid to the right of the first; once it equals
     * cardWidth + 3 the cards are spread and cardsShown is set.
     */
    public int cardOffset = 0;
    /**
     * cursor is the seat whose cards are being revealed at the showdown; timer counts frames since
     * the cursor moved and is -1 while idle.
     */
    public int cursor = -1;
    public int timer = -1;
    public boolean cardsShown = false;
    /**
     * Per seat, whether its hole cards are drawn face up at the showdown and in the summary.
     */
    public boolean[] faceUp = new boolean[6];
    /**
     * 0 means prepareQueue still has to build the queue; prepareQueue sets it to 1. In
     * paintSummary, values above 12 show the second page of the list.
     */
    public int summaryCounter = 0;
    /**
     * Number of cards, counted down from slot 4 of a hand, that isHighlighted compares;
     * describeCards sets it to 5 and reset to 0.
     */
    public int depth = 0;
    /**
     * Per-seat frame counter of the action bubble. -1 marks a finished bubble, which paintCardSlot
     * turns back to 0 on the next frame.
     */
    public int[] animFrame = new int[6];
    /**
     * Banner text shown by paintMessageBox; null means no banner.
     */
    public String message = new String();
    /**
     * Recomputed for each seat by paintSeat, so between seats it holds the value of the seat
     * painted last.
     */
    public boolean highlight;
    /**
     * True for the two-row menu shown in phase 1 while cards are hidden, instead of the three
     * action rows.
     */
    public boolean showMenu;
    /**
     * Scroll direction requests that updateScroll(2) carries out on each frame until the scroll
     * reaches an end.
     */
    public boolean moveRight;
    public boolean moveLeft;
    /**
     * atMin means offset is 0, so the backdrop shows its right end; atMax means scrollX equals
     * leftMargin, the left end.
     */
    public boolean atMax;
    public boolean atMin;
    /**
     * Six parts of 12 values each, indexed as part * 12 + seat * 2 + variant. Part 0 is a seat's
     * base x and parts 1 to 5 are offsets of its drawn elements from that base.
     */
    public static final short[] xOffsets = {3, 3, 11, 13, 75, 79, 144, 144, 216, 206, 217, 217, 24, 24, 23, 23, 12, 12, -14, -14, -26, -16, -46, -46, 63, 63, 38, 38, 12, 12, 17, 17, -32, -25, -24, -24, 49, 49, 35, 35, 19, 19, -10, -10, -41, -31, -51, -51, -3, -3, -10, -12, -30, -30, 30, 30, 6, 16, 4, 4, 31, 31, 37, 37, 26, 26, -20, -20, -20, -20, -36, -36};
    /**
     * Base y values used in place of the part-0 values of refOffsetsB when
     * GameCanvas.charBackLoaded is false, indexed by seat * 2 + variant.
     */
    private static final short[] refOffsetsA = {122, 118, 59, 57, 38, 41, 41, 41, 56, 55, 112, 112};
    /**
     * Same layout as xOffsets, holding the y values: absolute base y in part 0 and per-element
     * offsets in parts 1 to 5.
     */
    public static final short[] refOffsetsB = {122, 118, 49, 44, 36, 40, 35, 40, 44, 44, 112, 112, -45, -45, -5, 0, -6, -6, 0, 0, 2, 2, -28, -28, -27, -27, 12, 12, 2, 2, 7, 0, 7, 7, -46, -46, -32, -32, 10, 10, 10, 10, 20, 13, 3, 3, -42, -42, -27, -27, -13, -13, -16, -20, -11, -18, -12, -12, -32, -32, -35, -35, -12, -12, 1, 1, -3, -3, 9, 9, -39, -39};
    public int lineWidth = 0;
    public int lineHeight = 0;
    /**
     * Rows per page of the showdown summary; each row height is the table area height minus the
     * header, divided by this count.
     */
    public static int visibleRows = 6;
    /**
     * Four numbered option labels, built once by initMenu and shown by paintMenuScreen.
     */
    public static String[] menuItems;
    /**
     * Per option row: enabledFlags shows the footer button while that row is current, visibleFlags
     * draws the left and right arrows, and menuTypes 3 and 4 add an on/off value from
     * canvas.player.
     */
    public boolean[] enabledFlags = {false, false, true, true};
    public boolean[] visibleFlags = {true, true, false, false};
    public int[] menuTypes = {3, 4, 7, 5};
    public String[] rowLabels;
    public boolean[] rowSelected;
    public boolean[] rowActive;
    public int[] rowTypes;
    public boolean[] rowFlags;
    /**
     * Horizontal centre of the banner text; it slides 33 pixels per frame and stops at 66 while
     * the banner is fully shown.
     */
    public int textX = 0;
    /**
     * These four labels are rebuilt by reset with a one-character prefix before the looked-up
     * string.
     */
    private static String rightLabel;
    private static String altTitle;
    private static String titleLabel;
    private static String leftLabel;
    /**
     * Start and end colours in pairs; loadGradient(n) uses entries 2n and 2n + 1.
     */
    private static final int[] colorPairs = {7434629, 2368548, 1379080, 5254432, 16252069, 8154204, 3155218, 8809537, 6814463, 1056289};
    /**
     * 33 colours made by buildGradient, one for each five-pixel band of the backdrop.
     */
    private static int[] gradient;

    /**
     * Builds "n. text"; for example numberedLabel(2, 48) gives "2. " followed by string 48.
     */
    private static String numberedLabel(int n, int id) {
        StringBuffer sb;
        (sb = new StringBuffer()).append(String.valueOf(n));
        sb.append(". ");
        sb.append(GameCanvas.getString(id));
        return sb.toString();
    }

    /**
     * Only the first call builds the labels; later calls find menuItems set and keep it, so the
     * array is shared by every instance.
     */
    public static void initMenu() {
        if (menuItems == null) {
            menuItems = new String[4];
            menuItems[0] = numberedLabel(1, 79);
            System.gc();
            menuItems[1] = numberedLabel(2, 48);
            System.gc();
            menuItems[2] = numberedLabel(3, 64);
            System.gc();
            menuItems[3] = numberedLabel(4, 15);
        }
    }

    /**
     * controller and table are not set here; they stay null until command 4, which paint needs
     * first.
     */
    public PopupView(GameCanvas canvas) {
        int[] spareX = {5, 15, 115};
        int[] spareY = {105, 55, 30};
        int[] spareLeft = {-1, -1, -1, -1, -1, -1};
        int[] spareRight = {-1, -1, -1, -1, -1, -1};
        this.canvas = canvas;
        // images is taken from GameCanvas.images, so it has to be loaded before this object is
        // created.
        images = GameCanvas.images;
        initMenu();
    }

    /**
     * Command 4 binds controller and table, which paint reads, so it must come before the first
     * paint. Command 5 loads the gradient used by paintBackground, and outside mode 2 the tab
     * image.
     */
    public final void handleCommand(int commandCode) {
        switch (commandCode) {
        case 4:
            controller = canvas.controller;
            table = controller.roundState;
            images.loadTableImages();
            break;
        case 6:
            // Restores the layout and all per-round animation state through reset.
            reset();
            break;
        case 8:
            // Routes the select key to handleSelectKey, which picks a banner text from the phase.
            handleSelectKey();
            break;
        case 7:
            // Closes the blocking banner and clears suspension; outside mode 2 setSuspended forces
            // false in any case.
            CardTable.menuOpen = false;
            setSuspended(false);
            break;
        case 5:
            if (GameCanvas.mode != 2) {
                profile.loadTab(0);
            }
            loadGradient(0);
            break;
        }
    }

    /**
     * Each layer draws over the ones before it, so the order of the calls below sets the stacking.
     * Scrolling is applied only after drawing, so movement shows on the next frame. The step
     * counter is advanced last, using the flags set while painting.
     */
    public final void paint(Graphics g) {
        g.setClip(0, 0, 132, 176);
        paintBackground(g);
        paintSoftBars(g);
        paintTable(g);
        paintMenuLayer(g);
        paintSpecial(g);
        // Scrolling pauses while the sound state is on, matching the other counters that hold
        // still in that state.
        if (!CardTable.isSoundStateOn()) {
            updateScroll(2);
        }
        // Clearing redraw here means a request raised during this frame affects only the painters
        // that came after it.
        CardTable.redraw = false;
        popupState = computeState();
        applyStep(popupState);
    }

    private void paintBackground(Graphics g) {
        // During the showdown with cards spread, paintCardRow drives selected from its cursor, so
        // the copy from activeSlot is skipped.
        if (controller.lastCommand != 4 || !cardsShown) {
            selected = (byte) controller.activeSlot;
        }
        if (CardTable.dealing) {
            step = -1;
            selected = -1;
        }
        // Mode 1 clamps the scroll pair and chooses a direction before the redraw test below reads
        // redraw and autoPlay.
        updateScroll(1);
        // The backdrop is redrawn only when asked, while no seat is highlighted and either
        // scrolling or no step is running, or on the showdown; otherwise the previous frame is
        // drawn over as it stands.
        if (CardTable.redraw || !highlight && (CardTable.autoPlay || step <= 0) || controller.lastCommand == 4) {
            GameCanvas.fillRectColor(g, 0, 0, 132, 176, 0);
            // 33 bands of 5 pixels cover y 0 to 164, one band for each gradient entry.
            for (int idx = 0, yy = 0; idx <= 32; ++idx, yy += 5) {
                GameCanvas.setColor(g, gradient[idx]);
                g.fillRect(0, yy, 132, 5);
            }
            if (profile.tabImage != null) {
                // scrollX - contentWidth equals offset, so the tab image scrolls with the panel;
                // in compact mode a mirrored copy is anchored by its right edge at scrollX +
                // contentWidth.
                GameCanvas.drawImage(g, profile.tabImage, scrollX - contentWidth, scrollOffset, 20);
                if (profile.compact) {
                    drawRegionAt(g, profile.tabImage, scrollX + contentWidth, scrollOffset, 24);
                }
            }
            // Two copies of leftBack meet at scrollX: the mirrored one starts there (anchor 20,
            // top-left) and the plain one ends there (anchor 24, top-right).
            drawRegionAt(g, PlayerProfile.leftBack, scrollX, 0, 20);
            GameCanvas.drawImage(g, PlayerProfile.leftBack, scrollX, 0, 24);
            if (CardTable.tableLogo != null) {
                // contentWidth + offset equals scrollX, so the logo is centred on the seam where
                // the two halves of leftBack meet, 51 pixels from the top.
                GameCanvas.drawImage(g, CardTable.tableLogo, contentWidth - GameCanvas.getImageWidth(CardTable.tableLogo) / 2 + offset, 51, 20);
            }
        }
    }

    private void paintSoftBars(Graphics g) {
        paintTopBar(g);
        paintFooter(g);
    }

    // Draws the image mirrored horizontally
    private static void drawRegionAt(Graphics g, Image image, int x, int y, int anchor) {
        g.drawRegion(image, 0, 0, GameCanvas.getImageWidth(image), GameCanvas.getImageHeight(image), 2, x, y, anchor);
    }

    private void paintTable(Graphics g) {
        // Refreshes phase and limit before any seat is drawn, because both decide what the seat
        // painters show.
        updateSeatState();
        paintSeats(g);
        if (controller.lastCommand == 5) {
            paintSummary(g);
        }
    }

    private void paintMenuLayer(Graphics g) {
        if (!CardTable.autoPlay && !CardTable.dealing) {
            // Outside betting, or with no seat selected, the rows are cleared so buildStatusLines
            // makes them again for the next betting turn.
            if (!CardTable.betting || selected == -1) {
                if (lines[2].length() != 0) {
                    for (int idx = 0; idx < lines.length; ++idx) {
                        lines[idx] = "";
                    }
                }
            } else {
                // Holds step at 0 while the player chooses an action, so the animation does not
                // advance during the choice.
                step = 0;
                paintMessage(g);
            }
        }
        if (CardTable.menuOpen) {
            paintMessageBox(g);
        }
    }

    private void paintSpecial(Graphics g) {
        // Only sound state 1 draws the options overlay; other states add nothing here.
        switch (CardTable.soundState) {
        case 1:
            paintMenuScreen(g);
            break;
        }
    }

    private void paintSeats(Graphics g) {
        // The clip leaves out the bottom bar, so seat drawing cannot spill into it.
        g.setClip(0, 0, 132, screenHeight - 1);
        paintBoard(g);
        paintSeatCards(g);
        if (controller.lastCommand == 4) {
            // The showdown ends once the seat just before pendingSeat is the selected one and has
            // finished, either because its slot 6 is 127 or its timer has passed limit; the
            // controller then gets action 5 and the rest of this frame's seat painting is skipped.
            if (selected != -1 && selected == previousSeat(CardTable.pendingSeat) && (CardTable.instance.cards[selected * 7 + 6] == 127 || timer > limit)) {
                controller.dispatchAction(5);
                controller.activeSlot = -1;
                CardTable.updateScreen = false;
                return;
            }
            paintCardRow(g);
        }
        paintBets(g);
    }

    private void paintBoard(Graphics g) {
        // Shared cards appear on the showdown or in phases 3 to 6. Outside the showdown, phase 3
        // gives three cards and phase 6 is capped at five; the showdown always asks for five.
        if (controller.lastCommand == 4 || phase >= 3 && phase <= 6) {
            paintRowOfCards(g, controller.lastCommand != 4 && phase <= 5 ? phase : 5);
        }
        // The pot label moves half as far as the scroll, so it drifts more slowly than the seats.
        int x = 16 + (scrollX - leftMargin) / 2;
        int y = 74;
        if (CardTable.titleVisible && CardTable.heroSeat != -1) {
            // While the title is showing, the hero's side pot and the pot are set to zero, so both
            // labels read zero.
            table.seats[CardTable.heroSeat].sidePot = 0L;
            table.pot = 0L;
        }
        GameCanvas.drawLabel(g, new StringBuffer().append(GameCanvas.getString(43)).append(' ').append(GameCanvas.formatNumber(table.pot, 6, false)).toString(), x, y, 20, 0);
        long sidePot;
        // A second line shows the pot minus the hero's side pot, only when that side pot is
        // positive.
        if (CardTable.heroSeat != -1 && (sidePot = table.seats[CardTable.heroSeat].sidePot) > 0L) {
            GameCanvas.drawLabel(g, new StringBuffer().append(GameCanvas.getString(44)).append(' ').append(GameCanvas.formatNumber(table.pot - sidePot, 6, false)).toString(), x, y + 6, 20, 0);
        }
    }

    private void paintSeatCards(Graphics g) {
        int seat;
        for (seat = 0; seat < 6; ++seat) {
            // The dealer marker is drawn before the seat check below, so it appears even for seats
            // that are skipped.
            if (controller.lastCommand >= 0 && table.dealer != -1 && seat == table.dealer) {
                paintSeatSprite(g, seat);
            }
            // State 0 is always skipped; state 2 is drawn only while table.phase is 0; every other
            // state is drawn.
            if (table.seats[seat].state == 0 || table.seats[seat].state == 2) {
                if (table.seats[seat].state != 2 || table.phase != 0) {
                    continue;
                }
            }
            paintSeat(g, seat);
        }
    }

    private void paintBets(Graphics g) {
        menuWidth = 0;
        // The hero's hole cards appear at the bottom right in phases 2 to 5, only while the hero
        // is in state 1 and before command 4.
        if (CardTable.heroSeat != -1 && phase >= 2 && phase <= 5) {
            if (table.seats[CardTable.heroSeat].state != 1 || controller.lastCommand >= 4) {
                return;
            }
            // Two cards with one-pixel gaps and a border: with cardWidth 12 this is 28, so the
            // first card starts at x 105.
            menuWidth = (cardWidth + 1) * 2 + 2;
            int barWidth = cardHeight + 2;
            int startX = 132 - menuWidth + 1;
            int barY = screenHeight - barWidth;
            paintStatsPanel(g, startX, barY, CardTable.seatFlags[CardTable.heroSeat][0], CardTable.seatFlags[CardTable.heroSeat][2]);
            paintStatsPanel(g, startX + cardWidth + 2, barY, CardTable.seatFlags[CardTable.heroSeat][1], CardTable.seatFlags[CardTable.heroSeat][3]);
        }
    }

    private void paintSeatSprite(Graphics g, int seat) {
        // Adds the part-5 offset to the seat base, the same point paintSeat uses for the dealer
        // marker.
        int sx = numberedLabelIndexOf((byte) 0, seat, (byte) 0) + offset + numberedLabelIndexOf((byte) 5, seat, (byte) 0);
        int sy = numberedLabelIndexOf((byte) 0, seat, (byte) 1) + numberedLabelIndexOf((byte) 5, seat, (byte) 1);
        if (CardTable.dealerImage != null) {
            GameCanvas.drawImage(g, CardTable.dealerImage, sx, sy, isLeftSide(seat) ? 20 : 24);
        } else {
            GameCanvas.setColor(g, 0xFFFF00);
            g.fillArc(sx - 4, sy - 4, 8, 8, 0, 360);
        }
    }

    private static void paintTopBar(Graphics g) {
        // An 11-pixel bar starting one pixel above screenHeight, with a one-pixel line of a second
        // colour at screenHeight.
        GameCanvas.fillRectColor(g, 0, screenHeight - 1, 132, 11, 0);
        GameCanvas.fillRectColor(g, 0, screenHeight, 132, 1, 0xCB0003);
    }

    private void paintFooter(Graphics g) {
        if (controller.inSubMenu) {
            return;
        }

        // The notice colour and title are used while the options overlay is open, unless the menu
        // is showing with the detail view open and the menu index is not 2.
        boolean showNotices = CardTable.soundState == 1 && (!showMenu || !CardTable.inDetail || controller.menuIndex == 2);
        GameCanvas.setColor(g, showNotices ? 61183 : 13303811);

        // The tab starts labelWidth pixels left of x 140, so its right part runs past the
        // 132-pixel screen edge.
        int labelX = 140 - labelWidth;
        // Nine lines from panelTop + 8 up to panelTop, each starting one pixel further left, give
        // the tab a slanted left edge that is 8 pixels wider at the top.
        for (int start = panelTop + 8, lineX = labelX; start >= panelTop; --start, --lineX) {
            g.drawLine(lineX, start, 132, start);
        }
        GameCanvas.drawLabel(g, showNotices ? titleLabel : altTitle, labelX, textY, 20, 13);
    }

    private void paintSeat(Graphics g, int seat) {
        // On command 2, while a step runs without autoPlay or redraw, only the selected seat and
        // seats with a running bubble are repainted; the rest keep the previous frame's pixels.
        if (!(CardTable.redraw || controller.lastCommand != 2 || seat == selected || CardTable.autoPlay || step <= 0 || animFrame[seat] != 0)) {
            return;
        }
        int baseX = numberedLabelIndexOf((byte) 0, seat, (byte) 0) + offset;
        int baseY = numberedLabelIndexOf((byte) 0, seat, (byte) 1);
        // Only the selected seat is highlighted, and only while no banner, lock, scroll, pot move
        // or turn flag is active.
        highlight = seat == selected && !CardTable.autoPlay && !CardTable.menuOpen && !CardTable.tableLocked && !potMoving && !CardTable.turnEnabled;
        int img = 0;
        int imgW = 0;
        int imgH = 0;
        boolean hasAvatar = false;
        if (seat < 6) {
            img = seat;
            // The hero with music off takes frame 11 when character images are loaded, and
            // otherwise the next seat's frame.
            if (seat == CardTable.heroSeat && !profile.musicOn) {
                if (GameCanvas.charFrontLoaded || GameCanvas.charBackLoaded) {
                    img = 11;
                } else {
                    ++img;
                }
            }
            // Avatar size comes from characterFrames, whose rows hold width and height at [2] and
            // [3]; without that table the body image size is used.
            if (CardTable.characterImages != null) {
                imgW = CardTable.characterFrames[img][2];
                imgH = CardTable.characterFrames[img][3];
                hasAvatar = true;
            } else if (GameCanvas.charFrontLoaded || GameCanvas.charBackLoaded) {
                imgW = GameCanvas.getImageWidth(CardTable.bodyImages[img % 6]);
                imgH = GameCanvas.getImageHeight(CardTable.bodyImages[img % 6]);
                hasAvatar = true;
            }
        }
        if (highlight) {
            // The label sound is asked for only on the bubble's first frame, for the hero while it
            // owns currentSlot.
            label = selectLabel(seat, animFrame[seat] == 0 && GameController2.currentSlot == seat && seat == CardTable.heroSeat);
        }
        // Elements are drawn in number order, 1 to 5, whatever the order of the cases below, and
        // each one takes its position from part element of the offset tables.
        for (int element = 1; element <= 5; ++element) {
            drawX = baseX + numberedLabelIndexOf((byte) element, seat, (byte) 0);
            drawY = baseY + numberedLabelIndexOf((byte) element, seat, (byte) 1);
            switch (element) {
            case 1:
                paintSeatFrame(g, seat);
                // Seats 1 to 4 draw the avatar with element 1, before the bet text, while seats 0
                // and 5 draw it with element 2, over the bet text.
                if (hasAvatar && seat != 0 && seat != 5) {
                    if (CardTable.characterImages != null) {
                        drawSpriteFrame(g, CardTable.characterImages[0], CardTable.characterFrames, baseX, baseY, img, isLeftSide(seat) ? 36 : 40);
                    } else if (GameCanvas.charFrontLoaded || GameCanvas.charBackLoaded) {
                        GameCanvas.drawImage(g, CardTable.bodyImages[img % 6], baseX, baseY, isLeftSide(seat) ? 36 : 40);
                    }
                }
                break;
            case 2:
                if (!hideDigits) {
                    paintBetText(g, seat);
                }
                if (GameCanvas.charBackLoaded && seat != 0 && seat != 5) {
                    // The icon is placed at the avatar's top edge: at baseX on left seats and one
                    // avatar width to the left on right seats.
                    paintSeatIcon(g, seat, baseX - (isLeftSide(seat) ? 0 : imgW), baseY - imgH);
                }
                if (hasAvatar && seat == 0 || seat == 5) {
                    if (CardTable.characterImages != null) {
                        drawSpriteFrame(g, CardTable.characterImages[0], CardTable.characterFrames, baseX, baseY, img, isLeftSide(seat) ? 36 : 40);
                    } else if (GameCanvas.charFrontLoaded || GameCanvas.charBackLoaded) {
                        GameCanvas.drawImage(g, CardTable.bodyImages[img % 6], baseX, baseY, isLeftSide(seat) ? 36 : 40);
                    }
                }
                break;
            case 5:
                if (seat == table.dealer) {
                    if (CardTable.dealerImage != null) {
                        GameCanvas.drawImage(g, CardTable.dealerImage, drawX, drawY, isLeftSide(seat) ? 20 : 24);
                    } else {
                        GameCanvas.setColor(g, 0xFFFF00);
                        g.fillArc(drawX - 4, drawY - 4, 8, 8, 0, 360);
                    }
                }
                break;
            case 4:
                paintChipPile(g, seat);
                break;
            case 3:
                paintBetValue(g, table.seats[seat].bet, drawX, drawY, seat);
                if (GameCanvas.charBackLoaded && (seat == 0 || seat == 5)) {
                    paintSeatIcon(g, seat, baseX - (isLeftSide(seat) ? 0 : imgW), baseY - imgH);
                }
                break;
            }
        }
    }

    private void paintSeatFrame(Graphics g, int seat) {
        if (!table.seats[seat].folded && phase >= 2 && phase <= 5) {
            // Two small card backs two pixels apart, the second drawn on top; on left seats the
            // back copy sits lower and on right seats higher.
            GameCanvas.drawImage(g, CardTable.cardBackSmall, drawX + 2, drawY + (isLeftSide(seat) ? 2 : -2), isLeftSide(seat) ? 20 : 24);
            GameCanvas.drawImage(g, CardTable.cardBackSmall, drawX, drawY, isLeftSide(seat) ? 20 : 24);
        }
    }

    private void paintBetText(Graphics g, int seat) {
        String seatBalance = String.valueOf(table.seats[seat].bet);
        // Zero bets and anything while the table is locked produce no text.
        if (!CardTable.tableLocked && !seatBalance.equals("0")) {
            String formatted = GameCanvas.formatNumber(Long.parseLong(seatBalance), 3, false);
            int textWidth = GameCanvas.measureWord(formatted, 0);
            // The background box ends two pixels right of drawX, and the text is right-anchored
            // one pixel left of drawX.
            fillRectColor2(g, drawX - (textWidth + 4), drawY - 1, textWidth + 6, 7, 0);
            GameCanvas.drawLabel(g, formatted, drawX - 1, drawY, 24, 0);
        }
    }

    private void paintChipPile(Graphics g, int seat) {
        // Draws the 46 by 16 name-and-stake box at this element's point before the showdown
        // positions are recorded.
        paintCardSlot(g, seat, drawX, drawY, 46, 16);
        if (controller.lastCommand == 4) {
            // Left seats place two card backs against the right edge of the box (46 - 2 * width -
            // 1); right seats start at the box's left edge 46 pixels back. offset is taken off so
            // the stored point does not depend on the scroll.
            cardX[seat] = drawX + (seat < 3 ? 46 - GameCanvas.getImageWidth(CardTable.cardBack) * 2 - 1 : -46) - offset;
            cardY[seat] = drawY - GameCanvas.getImageHeight(CardTable.cardBack);
            // Seats 2 and 3 are moved 10 pixels down.
            if (seat == 2 || seat == 3) {
                cardY[seat] += 10;
            }
        }
    }

    private void paintCardSlot(Graphics g, int index, int x, int y, int width, int height) {
        // From command 4 on the boxes are not drawn, so the showdown cards have the space.
        if (controller.lastCommand >= 4) {
            return;
        }

        // A finished bubble becomes idle again and gives up currentSlot, so another seat can start
        // its own.
        if (animFrame[index] == -1) {
            GameController2.currentSlot = -1;
            animFrame[index] = 0;
        }

        // Sets redraw so the painters after this one still draw their content.
        CardTable.redraw = true;
        // The bubble shows for the seat owning currentSlot when it is highlighted, or when it is
        // the seat just before selected while the table is unlocked and not scrolling.
        if (GameController2.currentSlot == index && (highlight || index == previousSeat(selected) && !CardTable.tableLocked && !CardTable.autoPlay)) {
            GameCanvas.fillRectColor(g, isLeftSide(index) ? x : x - width, y, width, height, 0);
            GameCanvas.drawRectOutline(g, isLeftSide(index) ? x : x - width, y, width, height - 1, 0xFFFF00);
            if (animFrame[index] < 9) {
                // (x * 2 ± width) / 2 is the box centre on either side, and (y * 2 + height) / 2 -
                // 2 is just above its middle.
                GameCanvas.drawLabel(g, label, (x * 2 + (isLeftSide(index) ? width : -width)) / 2, (y * 2 + height) / 2 - 2, 17, labelAlign);
            } else if (animFrame[index] >= 9) {
                // From frame 9 the bubble shows the seat's current chips, refreshing seatStakes so
                // the idle box shows the same value.
                CardTable.seatStakes[index] = GameCanvas.formatNumber(table.seats[index].chips, 6, false);
                GameCanvas.drawLabel(g, CardTable.seatLabels[index], (isLeftSide(index) ? x : x - width) + 2, y + 2, 20, 0);
                GameCanvas.drawLabel(g, new StringBuffer().append('$').append(CardTable.seatStakes[index]).toString(), (isLeftSide(index) ? x + width : x) - 1, y + height - 2, 40, 3);
            }

            if (!CardTable.isSoundStateOn() && GameController2.currentSlot == index) {
                ++animFrame[index];
                // Hands activeSlot over to table.turn at frame limit - 1; with limit 9 that is
                // frame 8.
                if (index == selected && animFrame[index] == limit + 1 - 2) {
                    controller.activeSlot = table.turn;
                }

                // Frame 10 ends the bubble: the frame becomes -1 and the seat's bet state -1, so
                // the label is not chosen again.
                if (animFrame[index] > 9) {
                    animFrame[index] = -1;
                    CardTable.seatBetStates[index] = -1;
                    return;
                }
            }
        } else {
            GameCanvas.fillRectColor(g, isLeftSide(index) ? x : x - width, y, width, height, 0);
            // The idle box outline and text styles depend on whichever seat paintSeat highlighted
            // last.
            GameCanvas.drawRectOutline(g, isLeftSide(index) ? x : x - width, y, width, height - 1, highlight ? 0xFFFF00 : 7763574);
            GameCanvas.drawLabel(g, CardTable.seatLabels[index], (isLeftSide(index) ? x : x - width) + 2, y + 2, 20, highlight ? 0 : 2);
            GameCanvas.drawLabel(g, new StringBuffer().append('$').append(CardTable.seatStakes[index]).toString(), (isLeftSide(index) ? x + width : x) - 1, y + height - 2, 40, highlight ? 3 : 2);
        }

    }

    private void paintRowOfCards(Graphics g, int count) {
        // While bets move to the centre, outside the showdown and odds display one card fewer is
        // counted, and otherwise none; this path never starts a slide.
        if (CardTable.turnEnabled) {
            int adjusted;
            if (controller.lastCommand != 4 && !CardTable.showingOdds) {
                --count;
                adjusted = count;
            } else {
                adjusted = 0;
            }
            count = adjusted;
        }

        // The lock stays set until every card due has landed, which keeps bet text and chip stacks
        // hidden during a slide.
        CardTable.tableLocked = true;
        if (CardTable.menuOpen) {
            return;
        }

        int slideX = 0;
        int[] slotX = new int[5];
        for (int idx = 0; idx < 5; ++idx) {
            // Slots are 13 pixels apart with cardWidth 12; with scrollX at leftMargin they start
            // at x 3, 16, 29, 42 and 55, and move 5 pixels left when atMin is true.
            slotX[idx] = 3 + (scrollX - leftMargin) / 3 * 2 + (cardWidth + 1) * idx + (atMin ? -5 : 0);
        }
        if (revealCount < count && !CardTable.turnEnabled) {
            // Slide the next card in from the screen edge
            if (enabled) {
                if (!CardTable.isSoundStateOn()) {
                    pulse += 10;
                }
                // The card enters from the left edge while scrollX is below 66 and from the right
                // edge otherwise.
                slideX = scrollX < 66 ? 0 + pulse : 132 - pulse;
            }
            // Once the card reaches its slot, all cards up to it are drawn face up and the count
            // moves on, unless the sound state is on.
            if (!enabled || (scrollX < 66 ? slideX >= slotX[revealCount] : slideX <= slotX[revealCount])) {
                for (int idx = 0; idx <= revealCount; ++idx) {
                    paintStatsPanel(g, slotX[idx], 54, CardTable.seatStats[idx][0], CardTable.seatStats[idx][1]);
                }
                if (!CardTable.isSoundStateOn()) {
                    ++revealCount;
                }
                pulse = 0;
                return;
            }
            // Entering from the right, the back is drawn before the landed cards so it passes
            // under them; from the left it is drawn after, two pixels higher.
            if (scrollX >= 66) {
                GameCanvas.drawImage(g, CardTable.cardBack, slideX, 54, 20);
            }
            if (revealCount > 0) {
                for (int idx = 0; idx < revealCount; ++idx) {
                    paintStatsPanel(g, slotX[idx], 54, CardTable.seatStats[idx][0], CardTable.seatStats[idx][1]);
                }
            }
            if (scrollX < 66) {
                GameCanvas.drawImage(g, CardTable.cardBack, slideX, 52, 20);
            }
        } else {
            CardTable.tableLocked = false;
            // Fewer than three due cards show nothing, so the row appears only from the first
            // three cards on.
            if (count < 3) {
                return;
            }
            for (int idx = 0; idx < count; ++idx) {
                paintStatsPanel(g, slotX[idx], 54, CardTable.seatStats[idx][0], CardTable.seatStats[idx][1]);
            }
        }
    }

    private void paintStatsPanel(Graphics g, int x, int y, int rank, int suit) {
        // cardNumbers holds 13 equal columns, one per rank, so each column is a thirteenth of the
        // image width.
        int colWidth = GameCanvas.getImageWidth(CardTable.cardNumbers) / 13;
        int colHeight = GameCanvas.getImageHeight(CardTable.cardNumbers);
        int cardW = 10;
        int cardH = 15;
        if (CardTable.cardImage != null) {
            cardW = GameCanvas.getImageWidth(CardTable.cardImage) - 2;
            cardH = GameCanvas.getImageHeight(CardTable.cardImage) - 2;
        }
        // cardPatterns holds four columns, matching the division by four in drawSpriteClipped.
        int suitWidth = CardTable.labelFrames[0][2] / 4;

        // Written on every call, so after any card is drawn cardWidth and cardHeight match the
        // loaded face image plus its frame.
        cardWidth = cardW + 2;
        cardHeight = cardH + 2;
        // In the summary, seats whose cards are not face up, other than the hero, are drawn as
        // cardImage only, or not at all without it.
        if (controller.lastCommand == 5 && (selected == -1 || !faceUp[selected]) && selected != CardTable.heroSeat) {
            if (CardTable.cardImage == null) {
                return;
            }
            GameCanvas.drawImage(g, CardTable.cardImage, x, y, 20);
            return;
        }
        GameCanvas.drawRectOutline(g, x, y, cardWidth - 1, cardHeight - 1, 0);
        // During the summary or once showdown cards are spread, cards that are not part of the
        // described hand get the second fill colour.
        GameCanvas.fillRectColor(g, x + 1, y + 1, cardW, cardH, !isHighlighted(rank, suit) && (controller.lastCommand == 5 || cardsShown) ? 7763574 : 0xFFFFFF);
        // Rank 1 takes column 0 of the rank strip.
        drawSpriteSlice(g, CardTable.cardNumbers, x + 2, y + 2, colWidth, colHeight, rank - 1, 20);
        drawSpriteClipped(g, CardTable.cardPatterns, CardTable.labelFrames, x + (cardWidth - suitWidth) / 2, y + cardHeight - 2, 0, suit, 36);
    }

    private boolean isHighlighted(int suit, int rank) {
        // Checks card slots 4 down to 5 - depth of the selected seat's seven-entry record; with
        // depth 5 that is slots 4 to 0, with depth 0 none. Each card code c gives c % 13 + 1 for
        // the first argument and c / 13 for the second, so code 27 matches (2, 2).
        if (controller.lastCommand >= 4 && selected != -1 && faceUp[selected]) {
            int handBase = selected * 7;
            for (int check = 4; check > 4 - depth; --check) {
                if (suit == CardTable.instance.cards[check + handBase] % 13 + 1 && rank == CardTable.instance.cards[check + handBase] / 13) {
                    return true;
                }
            }
        }

        return false;
    }

    private void paintBetValue(Graphics g, long value, int targetX, int targetY, int seat) {
        // A seat's bet is added to the pot once, on the bubble's first frame while it is
        // highlighted and selected.
        if (highlight && seat == selected && animFrame[seat] == 0) {
            pot += table.seats[seat].bet;
        }

        // Move the collected bet towards the table centre
        if (CardTable.turnEnabled && pot > 0 && !suspended) {
            // While moving, the stack shows the seat's previous value from GameController2 instead
            // of the value passed in.
            value = GameController2.previousValues[seat];
            potMoving = true;
            if (!CardTable.autoPlay) {
                CardTable.selectLeft = atMax;
                CardTable.selectRight = atMin;
                CardTable.updateScreen = true;
            }

            // Each step covers a third of the distance, and the move is capped at three steps. A
            // stack at x 20 has stepX 46 / 3 = 15 and reaches x 65 after three steps.
            stepX = Math.abs(66 - targetX) / 3;
            stepY = Math.abs(86 - targetY) / 3;
            // At step 10 the move ends: flags are cleared, the pot is emptied and the scroll is
            // sent back toward the selected seat's side.
            if (steps == 10) {
                if (phase < 6 || controller.lastCommand == 4) {
                    CardTable.menuOpen = true;
                }

                CardTable.selectRight = false;
                CardTable.selectLeft = false;
                CardTable.updateScreen = false;
                CardTable.turnEnabled = false;
                potMoving = false;
                moveLeft = selected > 2;
                moveRight = !moveLeft;
                steps = 0;
                pot = 0;
            } else {
                int dir = 66 < targetX ? -1 : 1;
                int move = stepX * (steps <= 3 ? steps : 3) * dir;
                targetX += move;
                dir = 86 < targetY ? -1 : 1;
                move = stepY * (steps < 3 ? steps : 3) * dir;
                targetY += move;
                // Steps advance once per frame, only while painting the first counted seat and
                // only while the scroll is at the centre point, so the move waits for the scroll.
                if (seat == firstSeatIndex() && isFullSeat() && !CardTable.isSoundStateOn()) {
                    ++steps;
                }
            }
        } else {
            // With no pot to move, a waiting banner is shown blocking and the move state is
            // cleared.
            if (CardTable.turnEnabled && message != null) {
                CardTable.menuOpen = true;
            }

            potMoving = false;
            CardTable.turnEnabled = false;
            steps = 0;
        }

        if (!CardTable.tableLocked && !CardTable.menuOpen && value != 0L) {
            int baseY = targetY;
            String str = String.valueOf(value);
            // numGroups is the number of three-digit groups, len / 3 rounded up.
            int numGroups = str.length() / 3 + (str.length() % 3 != 0 ? 1 : 0);
            // Amounts above six digits keep only their top two groups: 1234567 has three groups
            // and keeps "1234".
            String digits = str.length() > 6 ? str.substring(0, str.length() - 3 * (numGroups - 2)) : str;
            int digitCount = digits.length();
            int[][] slotInfo = new int[digitCount][7];
            // The last three kept digits use colorAlt and the digits before them colorMain.
            colorMain = colors[numGroups - 1];
            colorAlt = numGroups > 1 ? colors[numGroups - 2] : -1;
            int digitWidth = GameCanvas.getImageWidth(CardTable.chipImage) / 3;
            int lastSlot = -1;
            // Seats 0 to 2 lay digits out left to right from the most significant; other seats go
            // right to left from the least significant.
            boolean leftMode = seat == 0 || seat == 1 || seat == 2;
            for (int digit = 0; digit < digitCount; ++digit) {
                int slotIdx = leftMode ? digit : digitCount - 1 - digit;
                int digValue = Integer.parseInt(new StringBuffer().append(digits.charAt(slotIdx)).append("").toString());
                slotInfo[slotIdx][5] = slotIdx >= digitCount - 3 ? colorAlt : colorMain;
                // Column in the chip sheet by digit position within its group: counting from the
                // right, units take 0, tens 1 and hundreds 2. With "1234", digit 1 gets 0, 2 gets
                // 2, 3 gets 1 and 4 gets 0.
                slotInfo[slotIdx][6] = (digitCount - slotIdx) % 3 == 0 ? 2 : (digitCount - slotIdx) % 3 - 1;

                // Split each digit into chip stacks of 5, 4, 3, 2 and 1
                for (int k = 5; k > 0; --k) {
                    // Greedy split: 9 gives a stack of 5 and one of 4, and 7 gives 5 and 2.
                    slotInfo[slotIdx][k - 1] = digValue / k;
                    digValue %= k;
                    if (slotInfo[slotIdx][k - 1] != 0) {
                        // A second stack of the same digit is drawn three pixels lower and
                        // overlapping the first, and the move after it undoes the shift, so the
                        // next digit still starts one digit width further on.
                        if (lastSlot == slotInfo[slotIdx][6]) {
                            targetX += leftMode ? -(digitWidth + 3) : digitWidth + 3;
                            targetY += 3;
                        }

                        // Stacks are left out on steps 5 and 7 of a pot move, which makes them
                        // blink near the centre.
                        if (steps != 5 && steps != 7) {
                            drawSpriteClipped(g, CardTable.chipImage, CardTable.chipFrames, targetX, targetY, k - 1, slotInfo[slotIdx][6], 36);
                            // Two one-pixel bars form a small cross in the marker colour on top of
                            // the chip.
                            GameCanvas.fillRectColor(g, targetX + 1, targetY + 1 - CardTable.chipFrames[k - 1][3], 3, 1, slotInfo[slotIdx][5]);
                            GameCanvas.fillRectColor(g, targetX + 2, targetY + 1 - CardTable.chipFrames[k - 1][3] - 1, 1, 3, slotInfo[slotIdx][5]);
                        }

                        targetX += lastSlot == slotInfo[slotIdx][6] ? (leftMode ? digitWidth + 3 : -(digitWidth + 3)) : (leftMode ? digitWidth : -digitWidth);
                        lastSlot = slotInfo[slotIdx][6];
                    }
                }

                targetY = baseY;
            }

        }
    }

    private boolean isFullSeat() {
        // True only when scrollX is exactly half the content width, 66 for a 132-pixel backdrop.
        if (scrollX == contentWidth / 2) {
            return true;
        }

        return false;
    }

    private static int numberedLabelIndexOf(byte part, int seat, byte axis) {
        int idx = seat * 2;
        // Each seat has two variants; the side choice comes from PlayerProfile.isOption when
        // charSideLoaded is set, and from DEFAULTS_ENABLED otherwise.
        idx += GameCanvas.charSideLoaded ? (PlayerProfile.isOption(seat) ? 0 : 1) : (PlayerProfile.DEFAULTS_ENABLED[seat] ? 0 : 1);
        if (axis == 0) {
            return xOffsets[part * 12 + idx];
        }
        // Only part 0 is absolute and gets scrollOffset; the other parts are offsets from it.
        int base = part == 0 ? scrollOffset : 0;
        // Without the back images, part 0 is moved to the refOffsetsA base and every other part
        // back by the same amount. Seat 2, variant 0, gives a part-0 y of 2 + 36 = 38, equal to
        // refOffsetsA[4].
        if (!GameCanvas.charBackLoaded) {
            base = part == 0 ? base + (refOffsetsA[0 + idx] - refOffsetsB[0 + idx]) : base - (refOffsetsA[0 + idx] - refOffsetsB[0 + idx]);
        }
        return base + refOffsetsB[part * 12 + idx];
    }

    private void buildStatusLines() {
        // Rows are built once per betting turn and stay until paintMenuLayer clears them.
        if (lines[2].length() != 0) {
            return;
        }

        showMenu = !canvas.player.showCards && phase == 1;
        if (showMenu) {
            lines[0] = "";
            lines[1] = new StringBuffer().append("1.").append(GameCanvas.getString(table.currentBet == 0L ? 17 : 18)).toString();
            lines[2] = new StringBuffer().append("2.").append(GameCanvas.getString(15)).toString();
            return;
        }

        // Compares the current bet with the hero's bet. For example, bet 100 against a hero bet of
        // 40 with 50 chips left sets showBeat and showCombo (100 ≥ 90), so row 1 shows string 24
        // and pendingDouble is raised.
        boolean showRemaining = table.currentBet > 0L && table.currentBet == table.seats[CardTable.heroSeat].bet;
        boolean showBeat = table.currentBet > 0L && table.currentBet > table.seats[CardTable.heroSeat].bet;
        boolean showCombo = table.currentBet >= table.seats[CardTable.heroSeat].bet + table.seats[CardTable.heroSeat].chips;
        if (!showRemaining && showBeat) {
            if (showCombo) {
                CardTable.pendingDouble = true;
                lines[0] = new StringBuffer().append("1.").append(GameCanvas.getString(24)).toString();
            } else {
                lines[0] = new StringBuffer().append("1.").append(GameCanvas.getString(21)).toString();
            }
        } else {
            lines[0] = new StringBuffer().append("1.").append(GameCanvas.getString(19)).toString();
        }

        // Row 2 shows string 24 when raising is not allowed but calling is and the hero can cover;
        // otherwise string 22 when there is a bet to meet or match, and string 20 when there is
        // none.
        if (!table.canRaise() && table.canCall() && !showCombo) {
            lines[1] = new StringBuffer().append("2.").append(GameCanvas.getString(24)).toString();
        } else if (showBeat || showRemaining) {
            lines[1] = new StringBuffer().append("2.").append(GameCanvas.getString(22)).toString();
        } else {
            lines[1] = new StringBuffer().append("2.").append(GameCanvas.getString(20)).toString();
        }

        lines[2] = new StringBuffer().append("3.").append(GameCanvas.getString(23)).toString();
    }

    private void paintLines(Graphics g, String[] rows) {
        // The two-row menu is a fixed 66 pixels wide at the right edge; the action rows size to
        // their widest text and sit left of the hero's cards.
        lineWidth = showMenu ? 66 : 37;
        lineHeight = 9;
        int xPos = showMenu ? 132 : 132 - menuWidth;
        int yPos = screenHeight - 1;

        if (!showMenu) {
            lineWidth = 1;
            for (int idx = 0; idx < 3; ++idx) {
                int width;
                if (!rows[idx].equals("") && (width = GameCanvas.measureWord(rows[idx], 1)) > lineWidth) {
                    // Six pixels are added below as padding, so even empty rows give a width of 7.
                    lineWidth = (byte) width;
                }
            }
            lineWidth += 6;
        }

        if (controller.inSubMenu) {
            // Inside the sub-menu the bet box replaces the rows, using xPos as its width and yPos
            // as its bottom.
            drawSummaryBox(g, table.mode, xPos, yPos);
            return;
        }
        int highlightRow = 0;
        if (showMenu) {
            highlightRow = controller.choice + 1;
        } else {
            // Maps the controller choice to a row: choices 0 and 4 mark row 1, 1 and 3 row 0, and
            // 2 row 2.
            switch (controller.choice) {
            case 0:
            case 4:
                highlightRow = 1;
                break;
            case 1:
            case 3:
                highlightRow = 0;
                break;
            case 2:
                highlightRow = 2;
                break;
            }
        }

        for (int row = 0; row < 3; ++row) {
            if (!rows[row].equals("")) {
                // Rows stack upward from the bottom: row 0 is 27 pixels above yPos and row 2 is 9
                // pixels above. Row 1 keeps its own colours while pendingDouble is set.
                GameCanvas.fillRectColor(g, xPos - lineWidth, yPos - lineHeight * (3 - row), lineWidth, lineHeight, row == 1 && CardTable.pendingDouble ? 12763842 : row == highlightRow ? 16745472 : 16766976);
                GameCanvas.drawRectOutline(g, xPos - lineWidth, yPos - lineHeight * (3 - row), lineWidth, lineHeight, 0);
                GameCanvas.drawLabel(g, rows[row], xPos - lineWidth + 2, yPos - lineHeight * (3 - row) + 3, 20, row == 1 && CardTable.pendingDouble ? 0 : 1);
            }
        }

        // The footer button is left out while the options overlay is open.
        if (!controller.inSubMenu && CardTable.soundState != 1) {
            g.setClip(0, 0, 132, 176);
            GameCanvas.drawFooterButton(g, panelTop + 1, 16745472, 13);
        }
    }

    private void paintMessage(Graphics g) {
        // In phase 1 with cards shown and the controller flagged, no rows are drawn.
        if (controller.flagged && canvas.player.showCards && phase == 1) {
            return;
        }

        buildStatusLines();
        paintLines(g, lines);
    }

    private void drawSummaryBox(Graphics g, int pointer, int boxWidth, int offsetY) {
        int panelWidth = boxWidth;
        // The box top is four rows of lineHeight above the given bottom.
        int boxTop = offsetY - lineHeight * 4;
        // Mode 2 shows a plain panel with string 40 and the current bet plus the controller's bet.
        if (pointer == 2) {
            GameCanvas.fillRectColor(g, 0, boxTop, panelWidth, lineHeight * 3 + 2, 16766976);
            GameCanvas.drawRectOutline(g, 0, boxTop, panelWidth, lineHeight * 3 + 2, 13369858);
            GameCanvas.fillRectColor(g, 2, boxTop + 2, panelWidth - 4, 8, 13369858);
            GameCanvas.fillRectColor(g, 2, boxTop + 2 + 16, panelWidth - 4, 8, 13369858);
            boxTop += 3;
            GameCanvas.drawLabel(g, GameCanvas.getString(40), panelWidth / 2, boxTop, 17, 0);
            boxTop += 8;
            GameCanvas.drawLabel(g, GameCanvas.formatNumber(table.currentBet + controller.bet, 9, true), panelWidth / 2, boxTop, 17, 1);
            boxTop += 8;
        } else {
            GameCanvas.fillRectColor(g, 0, boxTop - 3, panelWidth, 16, 16775065);
            GameCanvas.fillRectColor(g, 0, boxTop - 2, panelWidth - 3, 9, 19072);
            fillRectColor2(g, -2, boxTop - 1, GameCanvas.measureWord(GameCanvas.getString(40), 1) + 10, 10, 16775065);
            GameCanvas.fillRectColor(g, 0, boxTop + 8, panelWidth, 18, 16766976);
            GameCanvas.fillRectColor(g, 0, boxTop + 26, panelWidth, 8, 13369858);
            int slot = controller.pointer;
            // Five equal buttons share the width; this local step hides the step field inside this
            // method.
            int step = boxWidth / 5;

            for (int idx = 0; idx < 5; ++idx) {
                GameCanvas.fillRectColor(g, step * idx, boxTop + 8 + 4, step, 10, slot == idx ? 13369858 : idx % 2 == 0 ? 19072 : 24741);
                GameCanvas.drawLabel(g, CardTable.buttonLabels[idx], step * idx + step / 2, boxTop + 8 + 6, 17, 0);
                // On the first three buttons, arrows show whether the bet can still go up toward
                // maxBet or down toward minBet.
                if (slot == idx && idx < 3) {
                    controller.pendingRelease = false;
                    int arrowY1 = boxTop + 8 - 1;
                    int arrowY2 = boxTop + 8 + 8 + 5;
                    if (table.maxBet() > controller.bet) {
                        GameCanvas.drawTriangle(g, step * idx + step / 2 - 1, arrowY1, 3, (byte) 2, 0xFF0000);
                    }

                    if (table.minBet() < controller.bet) {
                        GameCanvas.drawTriangle(g, step * idx + step / 2 - 1, arrowY2, 3, (byte) 3, 0xFF0000);
                    }
                }
            }

            GameCanvas.drawLabel(g, GameCanvas.getString(40), 3, boxTop + 1, 20, 1);
            GameCanvas.drawLabel(g, GameCanvas.formatNumber(table.currentBet + controller.bet, 8, true), panelWidth - 5, boxTop, 24, 0);
            boxTop += 26;
        }
        GameCanvas.drawLabel(g, leftLabel, 3, boxTop + 1, 20, 0);
        GameCanvas.drawLabel(g, rightLabel, panelWidth - 3, boxTop + 1, 24, 0);
    }

    private String selectLabel(int seat, boolean playSound) {
        // Each bet state sets the label text, the icon row in pattern and, on request, a sound;
        // unknown states leave an empty label with pattern 0.
        switch (CardTable.seatBetStates[seat]) {
        case 1:
            label = GameCanvas.getString(21);
            pattern = 1;
            if (playSound) {
                canvas.soundPlayer.playSound(5);
            }
            break;
        case 2:
            label = GameCanvas.getString(23);
            pattern = 3;
            if (playSound) {
                canvas.soundPlayer.playSound(9);
            }
            break;
        case 3:
            label = GameCanvas.getString(19);
            pattern = 2;
            if (playSound) {
                canvas.soundPlayer.playSound(5);
            }
            break;
        case 4:
            label = GameCanvas.getString(22);
            pattern = 1;
            if (playSound) {
                canvas.soundPlayer.playSound(7);
            }
            break;
        case 5:
            label = GameCanvas.getString(24);
            pattern = 1;
            if (playSound) {
                canvas.soundPlayer.playSound(8);
            }
            break;
        case 6:
            label = GameCanvas.getString(17);
            pattern = 1;
            if (playSound) {
                canvas.soundPlayer.playSound(5);
            }
            break;
        case 0:
            label = GameCanvas.getString(20);
            pattern = 1;
            if (playSound) {
                canvas.soundPlayer.playSound(7);
            }
            break;
        case 7:
            label = GameCanvas.getString(18);
            pattern = 1;
            if (playSound) {
                canvas.soundPlayer.playSound(5);
            }
            break;
        default:
            label = "";
            pattern = 0;
            break;
        }

        labelAlign = 3;
        // Short labels get style 10 and longer ones style 3.
        if (GameCanvas.measureWord(label, 10) < 42) {
            labelAlign = 10;
        }

        return label;
    }

    private String describeCards(int seat) {
        int handStart = seat * 7;
        String caption = new String();
        String color = new String();
        // Slot 5 of the seat's seven-entry record holds the hand category, 0 to 8, and slot 4 the
        // card whose rank names the hand.
        int value = CardTable.instance.cards[handStart + 5];
        String result = new String();
        switch (value) {
        case 0:
            result = GameCanvas.getString(25);
            break;
        case 1:
            result = GameCanvas.getString(26);
            break;
        case 2:
            result = GameCanvas.getString(27);
            break;
        case 3:
            result = GameCanvas.getString(28);
            break;
        case 4:
            result = GameCanvas.getString(29);
            break;
        case 5:
            result = new StringBuffer().append(' ').append(GameCanvas.getString(30)).toString();
            break;
        case 6:
            result = GameCanvas.getString(31);
            break;
        case 7:
            result = GameCanvas.getString(32);
            break;
        case 8:
            // Category 8 picks string 33 when the slot-4 card code is a multiple of 13, and string
            // 34 otherwise.
            result = CardTable.instance.cards[4 + handStart] % 13 == 0 ? GameCanvas.getString(33) : GameCanvas.getString(34);
            break;
        default:
            break;
        }

        // Makes isHighlighted compare all five hand slots for the rest of the showdown.
        depth = 5;
        // Categories giving strings 27 and 31 name two ranks, from slots 1 and 4; category 5 and
        // string 33 name none; all others name the slot-4 rank. A slot-4 code of 11 gives rank 12,
        // so the caption starts with "Q ".
        if (!result.equals(GameCanvas.getString(27)) && !result.equals(GameCanvas.getString(31))) {
            if (result.equals(new StringBuffer().append(' ').append(GameCanvas.getString(30)).toString()) || result.equals(GameCanvas.getString(33))) {
                color = "";
            } else {
                color = new StringBuffer().append(rankName(CardTable.instance.cards[4 + handStart] % 13 + 1)).append(' ').toString();
            }
        } else {
            color = new StringBuffer().append(rankName(CardTable.instance.cards[1 + handStart] % 13 + 1)).append(", ").append(rankName(CardTable.instance.cards[4 + handStart] % 13 + 1)).append(' ').toString();
        }

        return caption = new StringBuffer().append(color).append(result).toString();
    }

    private static String rankName(int value) {
        String caption = new String();
        // 11 to 13 become J, Q and K; 1 and 14 become A; any other value is printed as digits, so
        // 10 gives "10".
        return caption = value == 11 ? "J" : value == 12 ? "Q" : value == 13 ? "K" : (value != 1 && value != 14 ? new StringBuffer().append(value).append("").toString() : "A");
    }

    private static boolean hasPendingAction() {
        return false;
    }

    private void advanceSeatCursor() {
        // Restarts the wait for the new seat, and the spread offset is set to its final value so
        // paintCardRow stops animating it.
        timer = 0;
        // Moves to the next counted seat, wrapping from the last one back to the first.
        if (cursor == lastSeatIndex()) {
            cursor = firstSeatIndex();
        } else {
            ++cursor;
        }

        cardOffset = cardWidth + 3;
        // Coming back to pendingSeat ends the walk without adding to the queue; otherwise seats
        // whose slot 6 is 127 are passed over, with wrap-around, and the seat found is added to
        // the queue.
        if (cursor != CardTable.pendingSeat) {
            while (cursor < 6) {
                if (cursor > lastSeatIndex()) {
                    cursor = firstSeatIndex();
                }

                if (CardTable.instance.cards[cursor * 7 + 6] != 127) {
                    break;
                }

                ++cursor;
            }

            queue[queueCount] = cursor;
            ++queueCount;
        }
    }

    private void paintCardRow(Graphics g) {
        if (CardTable.turnEnabled) {
            return;
        }

        // A seat whose wait has passed limit hands over to the next one before drawing.
        if (timer > limit) {
            advanceSeatCursor();
        }

        if (!CardTable.menuOpen) {
            // Until fully spread, the second card moves 13 pixels for each step: step 0 gives 13,
            // and with cardWidth 12 the next step reaches the cap of 15.
            if (cardOffset != cardWidth + 3) {
                cardOffset = (step + 1) * 13;
            }

            if (cardOffset >= cardWidth + 3) {
                cardOffset = cardWidth + 3;
            }
        }

        int idx;
        for (idx = 0; idx < 6; ++idx) {
            // Only seats still in the hand are drawn: two backs while hidden, with the second slid
            // by cardOffset, or two faces cardWidth + 3 apart once face up.
            if (CardTable.instance.cards[idx * 7 + 6] != 127 && !table.seats[idx].folded) {
                if (!faceUp[idx]) {
                    GameCanvas.drawImage(g, CardTable.cardBack, cardX[idx] + offset - 1, cardY[idx] - 1, 20);
                    if (cardOffset <= cardWidth + 3) {
                        GameCanvas.drawImage(g, CardTable.cardBack, cardX[idx] + offset + cardOffset - 1, cardY[idx] - 1, 20);
                    }
                } else {
                    paintStatsPanel(g, cardX[idx] + offset, cardY[idx], CardTable.seatFlags[idx][0], CardTable.seatFlags[idx][2]);
                    paintStatsPanel(g, cardX[idx] + offset + cardWidth + 3, cardY[idx], CardTable.seatFlags[idx][1], CardTable.seatFlags[idx][3]);
                }
            }
        }

        if (cardsShown) {
            // Points the scroll toward the cursor's side of the table.
            CardTable.selectLeft = cursor < 3 && cursor != -1;
            CardTable.selectRight = !CardTable.selectLeft;
            CardTable.updateScreen = true;
            selected = (byte) cursor;
            if (timer > -1 && (selected != -1 && !CardTable.autoPlay && !hasPendingAction() && !table.seats[selected].folded || selected == CardTable.heroSeat)) {
                // The reveal is timed: the first card shows after 2 frames, and the second card
                // and the caption after 4, when the seat is also marked face up.
                if (timer > 1) {
                    paintStatsPanel(g, cardX[selected] + offset, cardY[selected], CardTable.seatFlags[selected][0], CardTable.seatFlags[selected][2]);
                }

                if (timer > 3) {
                    paintStatsPanel(g, cardX[selected] + offset + cardWidth + 3, cardY[selected], CardTable.seatFlags[selected][1], CardTable.seatFlags[selected][3]);
                    faceUp[selected] = true;
                    if (!table.seats[selected].folded) {
                        int val = CardTable.instance.cards[selected * 7 + 5];
                        String caption = describeCards(selected);
                        // The caption starts 10 pixels left of the cards for seats 0, 1 and 3 and
                        // 50 pixels left otherwise. It is at least 90 pixels wide and is pulled
                        // back to end 4 pixels short of the right edge.
                        int startX = cardX[selected] - (selected != 0 && selected != 1 && selected != 3 ? 50 : 10) + offset;
                        int rectWidth = GameCanvas.measureWord(caption, 1) + 10;
                        if (rectWidth < 90) {
                            rectWidth = 90;
                        }

                        if (startX + rectWidth > 132) {
                            startX = 132 - rectWidth - 4;
                        }

                        int centerText = startX + (rectWidth >> 1);
                        GameCanvas.fillRectColor(g, startX, cardY[selected] - 13, rectWidth, 10, 0xFFFFFF);
                        GameCanvas.drawRectOutline(g, startX, cardY[selected] - 13, rectWidth, 10, 0);
                        // Categories 5 and 8 add an icon from the second label frame, chosen by
                        // the slot-0 card code / 13, just left of the text, and the text moves 5
                        // pixels right to make room.
                        if (val == 5 || val == 8) {
                            centerText += 5;
                            int handStart = selected * 7;
                            drawSpriteClipped(g, CardTable.cardPatterns, CardTable.labelFrames, centerText - (2 + GameCanvas.measureWord(caption, 1) / 2 + CardTable.labelFrames[1][2] / 4), cardY[selected] - 12, 1, CardTable.instance.cards[0 + handStart] / 13, 20);
                        }

                        GameCanvas.drawLabel(g, caption, centerText, cardY[selected] - 10, 17, 1);
                    }
                }
            }

            // Folded or empty seats skip their wait by jumping past limit.
            if (cardsShown && (table.seats[cursor].folded || table.seats[cursor].state == 0)) {
                // Folded or empty seats skip their wait by jumping past limit.
                timer = limit + 1;
            }

            if (!CardTable.isSoundStateOn()) {
                // While scrolling the timer is held at -1, so a reveal waits until the scroll
                // stops.
                timer = CardTable.autoPlay ? -1 : timer + 1;
            }
        }

        // Once the spread finishes, the reveal starts at pendingSeat, which also becomes the first
        // queue entry.
        if (!cardsShown && cardOffset == cardWidth + 3) {
            cardsShown = true;
            queue[0] = cursor = CardTable.pendingSeat;
        }

    }

    private byte collectActiveSeats() {
        byte total = 0;

        // Seats whose slot 6 is not 127 are copied to the front of queue in seat order; entries
        // after the count keep their old values.
        for (byte i = 0; i < 6; ++i) {
            if (CardTable.instance.cards[i * 7 + 6] != 127) {
                queue[total] = i;
                ++total;
            }
        }

        return total;
    }

    private void sortQueue() {
        // Orders the queue by the slot-6 value, lowest first, with ties kept in seat order. Seats
        // 1 and 4 with values 2 and 1 become 4, 1.
        for (int i = 0; i < queueCount; ++i) {
            for (int j = i + 1; j < queueCount; ++j) {
                if (CardTable.instance.cards[queue[i] * 7 + 6] > CardTable.instance.cards[queue[j] * 7 + 6] || CardTable.instance.cards[queue[i] * 7 + 6] == CardTable.instance.cards[queue[j] * 7 + 6] && queue[i] > queue[j]) {
                    int temp = queue[i];
                    queue[i] = queue[j];
                    queue[j] = temp;
                }
            }
        }
    }

    public final void prepareQueue() {
        // This runs once until summaryCounter returns to 0. Face-up flags are set only in mode 0
        // or when suspended, for seats that have not folded and for the player's seat.
        if (summaryCounter == 0) {
            // Clears any banner before the summary is shown.
            message = null;
            if (CardTable.gameOver || suspended) {
                queueCount = collectActiveSeats();
                if (GameCanvas.mode == 0 || suspended) {
                    for (int i = 0; i < queueCount; ++i) {
                        faceUp[queue[i]] = !table.seats[queue[i]].folded || queue[i] == CardTable.heroSeat;
                    }
                }
            }

            // Sorting also runs when the queue was not rebuilt, over the queueCount entries
            // already there.
            sortQueue();
            summaryCounter = 1;
        }

    }

    private void paintSummary(Graphics g) {
        try {
            int blockHeight = visibleRows;
            // With screenHeight 168 and six rows, each row is (168 - 9) / 6 = 26 pixels and startY
            // is (168 - 167) / 2 + 10 = 10.
            int rowHeight = (screenHeight - 9) / blockHeight;
            int startY = (screenHeight - (blockHeight * rowHeight + 9 + 2)) / 2 + 9 + 1;
            if (queueCount == 0) {
                prepareQueue();
            }

            GameCanvas.fillRectColor(g, 0, 0, 132, screenHeight, 0);
            GameCanvas.fillRectColor(g, 0, startY - 10, 132, 9, 0xCB0003);
            GameCanvas.drawLabel(g, GameCanvas.getString(45), 66, startY - 9 + 1, 17, 0);
            // Arrows appear only when the queue is longer than a page: one on the right for the
            // first page, and one on the left once summaryCounter passes 12.
            if (queueCount > blockHeight) {
                int arrowX = summaryCounter > 12 ? 5 : 127;
                GameCanvas.drawTriangle(g, arrowX, 2, 3, summaryCounter > 12 ? (byte) 0 : (byte) 1, 0xFFFFFF);
            }

            // On the second page entries are shifted by one page, and the loop stops after the
            // last queue entry.
            for (int idx = 0; idx < blockHeight && (queueCount > blockHeight && summaryCounter > 12 ? idx + blockHeight : idx) <= queueCount - 1; ++idx) {
                int entryIndex = queueCount > blockHeight && summaryCounter > 12 ? idx + blockHeight : idx;
                byte seat = (byte) queue[entryIndex];
                CardTable.showingPopup = queueCount <= blockHeight || summaryCounter > 12;
                int rowTop = startY + idx * rowHeight;
                int nameY = rowTop + 2;
                int detailY = nameY + 8 - 1;
                int backgroundColor = idx % 2 == 0 ? 20625 : 16251;
                GameCanvas.fillRectColor(g, 0, rowTop, 132, rowHeight, backgroundColor);
                // A slot-6 value of 1 marks the top entry with string 42 and style 3 on its name
                // and amount.
                boolean firstPlace = CardTable.instance.cards[seat * 7 + 6] == 1;
                if (firstPlace) {
                    GameCanvas.drawLabel(g, GameCanvas.getString(42), 3, detailY, 20, 3);
                }

                GameCanvas.drawLabel(g, CardTable.instance.labels[seat], 3, nameY, 20, firstPlace ? 3 : 0);
                // Amounts below 1, zero included, get a "-" sign, and the size is shown without
                // its sign.
                GameCanvas.drawLabel(g, new StringBuffer().append(CardTable.instance.amounts[seat] < 1L ? "-" : "+").append(GameCanvas.formatNumber(Math.abs(CardTable.instance.amounts[seat]), 6, false)).toString(), 127, nameY, 24, firstPlace ? 3 : 0);
                if (table.seats[seat].folded) {
                    GameCanvas.drawLabel(g, GameCanvas.getString(23), 3, detailY, 20, 0);
                }

                for (int col = 0; col < 5; ++col) {
                    // Sets selected to this seat so paintStatsPanel decides face-up drawing for
                    // it; the same hole and shared cards are drawn again on each pass of this
                    // loop, at x 33, 46 and 66 + 13 * col.
                    selected = seat;
                    paintStatsPanel(g, 33, detailY, CardTable.seatFlags[seat][0], CardTable.seatFlags[seat][2]);
                    paintStatsPanel(g, 46, detailY, CardTable.seatFlags[seat][1], CardTable.seatFlags[seat][3]);
                    paintStatsPanel(g, 66 + 13 * col, detailY, CardTable.seatStats[col][0], CardTable.seatStats[col][1]);
                }
            }

            // Marks the title as shown once the list has been drawn.
            CardTable.titleVisible = true;
        } catch (Exception ex) {
            // Any exception in the summary is printed and stops only the summary, so paint goes on
            // with the later layers.
            ex.printStackTrace();
        }

    }

    public static boolean isInputLocked() {
        // Input is locked while the detail or scroll view is open, during the mode-1 popup with
        // the profile table in state 5, after the round ends, or in sound state 5.
        if (!CardTable.inDetail && !CardTable.inScroll && (GameCanvas.state != GameCanvas.POPUP_ACTIVE || GameCanvas.mode != 1 || PlayerProfile.table.state != 5) && !CardTable.roundDone && CardTable.soundState != 5) {
            return false;
        }

        return true;
    }

    private void paintMenuScreen(Graphics g) {
        g.setClip(0, 0, 132, 176);
        // The detail view shows a dialog with string 16 and soft keys 0 and -1 instead of the
        // option list.
        if (CardTable.inDetail) {
            GameCanvas.fillRectColor(g, 0, 0, 132, 176, 9811);
            GameCanvas.drawDialog(g, 110, 40, 0, CardTable.confirmed, GameCanvas.state);
            GameCanvas.drawLabel(g, GameCanvas.getString(16), 66, 83, 17, 0);
            GameCanvas.instance.setSoftLabels(0, -1);
            return;
        }

        if (CardTable.inScroll) {
            GameCanvas.fillRectColor(g, 0, 0, 132, 176, 9811);
            GameCanvas.fillRectColor(g, 0, 11, 132, 9, 0xCB0003);
            GameCanvas.drawLabel(g, GameCanvas.getString(64), 66, 13, 17, 8);
            // Text starts at scrollPos - 1; an up arrow shows once scrolled and a down arrow while
            // more remains below.
            GameCanvas.drawWrappedTextClipped(g, controller.text, 10, 30, 20, 5, 112, 136, controller.scrollPos - 1);
            g.setClip(0, 0, 132, 176);
            if (controller.scrollPos > 1) {
                GameCanvas.drawTriangle(g, 127, 30, 3, (byte) 2, 0xFFFFFF);
            }

            if (controller.scrollMax > 0 && controller.scrollPos - 1 < controller.scrollMax) {
                GameCanvas.drawTriangle(g, 127, 161, 3, (byte) 3, 0xFFFFFF);
            }

            GameCanvas.instance.setSoftLabels(-1, 1);
        } else {
            rowLabels = menuItems;
            rowSelected = enabledFlags;
            rowActive = visibleFlags;
            rowTypes = menuTypes;
            // Built fresh for each frame with every entry false, so no row is drawn greyed out.
            rowFlags = new boolean[rowLabels.length];
            CardTable.buttonCount = rowLabels.length;
            // Rows are 9 pixels high; four options give a 41-pixel box that ends at screenHeight,
            // so with screenHeight 168 it starts at y 127.
            int boxHeight = 9 * CardTable.buttonCount + 5;
            int boxTop = screenHeight + 1 - boxHeight - 1;

            // Skip over disabled entries
            for (int adjusted = 0; adjusted < rowFlags.length && rowFlags[controller.menuIndex]; ++adjusted) {
                controller.menuIndex = (controller.menuIndex + 1) % rowFlags.length;
            }

            int idx = controller.menuIndex;
            GameCanvas.fillRectColor(g, 45, boxTop, 87, boxHeight, 0);
            GameCanvas.drawRectOutline(g, 46, boxTop + 1, 85, boxHeight - 2, 61183);

            for (int row = 0; row < CardTable.buttonCount; ++row) {
                int y = boxTop + 3 + 9 * row;
                String item = rowLabels[row];
                int itemY = y + 0 + 2;
                int style = row == idx ? 1 : 0;
                if (rowFlags != null && rowFlags.length > row && rowFlags[row]) {
                    style = 2;
                }

                // The current row gets a highlight bar, plus left and right arrows when its
                // visible flag is set.
                if (idx == row) {
                    GameCanvas.fillRectColor(g, 48, y, 82, 9, 61183);
                    if (rowActive[idx]) {
                        GameCanvas.drawTriangle(g, 104, itemY, 3, (byte) 0, 0);
                        GameCanvas.drawTriangle(g, 125, itemY, 3, (byte) 1, 0);
                    }
                }

                GameCanvas.drawLabel(g, item, 50, itemY, 20, style);
                // Type 3 shows string 71 or 72 by showCards, and type 4 by soundOn.
                if (rowTypes[row] == 3) {
                    GameCanvas.drawLabel(g, GameCanvas.getString(canvas.player.showCards ? 71 : 72), 116, itemY, 17, style);
                }

                if (rowTypes[row] == 4) {
                    GameCanvas.drawLabel(g, GameCanvas.getString(canvas.player.soundOn ? 71 : 72), 116, itemY, 17, style);
                }
            }

            if (rowSelected[idx]) {
                GameCanvas.drawFooterButton(g, panelTop + 1, 61183, 13);
            }

        }
    }

    private static void fillRectColor2(Graphics g, int x, int y, int width, int height, int color) {
        // The two fills overlap into a box covering x + 1 to x + width - 2, whose first and last
        // rows are one pixel shorter at each end, so its corners are cut.
        GameCanvas.fillRectColor(g, x + 1, y + 1, width - 2, height - 2, color);
        GameCanvas.fillRectColor(g, x + 1 + 1, y, width - 2 - 2, height, color);
    }

    private void paintMessageBox(Graphics g) {
        if (CardTable.turnEnabled) {
            return;
        }

        if (message != null) {
            // In phase 1 during the animation, before the title shows, the text is replaced by
            // string 153.
            if (phase == 1 && !CardTable.titleVisible && CardTable.animating) {
                message = GameCanvas.getString(153);
            }

            // Banner fades in and out with the timer
            int bannerColor = messageTimer % 10 > 1 && messageTimer % 10 <= 9
                    ? messageTimer % 10 > 2 && messageTimer % 10 <= 8 ? messageTimer % 10 > 3 && messageTimer % 10 <= 7 ? 0 : 5263440 : 9408399
                    : 15132390;
            // Timer values ending in 4 to 7 give the solid middle colour 0; values ending in 3 or
            // 8, 2 or 9, and 0 or 1 step out through three other colours.
            if (messageTimer > 0) {
                GameCanvas.fillRectColor(g, 0, 88, 132, 12, bannerColor);
                GameCanvas.measureWord(message, 0);
                GameCanvas.drawLabel(g, message, textX, 92, 17, 0);
            }

            // With the title visible the timer stops once the colour reaches 0, so the banner
            // stays until something else clears it.
            if ((!CardTable.titleVisible || bannerColor != 0) && !CardTable.isSoundStateOn()) {
                --messageTimer;
            }

            if (CardTable.titleVisible && messageTimer > 5) {
                GameCanvas.fillRectColor(g, 0, 87, 132, 1, 0xFFFFFF);
                GameCanvas.fillRectColor(g, 0, 100, 132, 1, 0xFFFFFF);
            }

            if (CardTable.titleVisible) {
                return;
            }

            if (!CardTable.isSoundStateOn()) {
                // From 132 the text moves to 99, then 66, holds at 66 while the timer runs from 7
                // down to 3, then leaves at 33, 0 and -33.
                if (messageTimer <= 7 && messageTimer >= 3) {
                    if (textX < 66) {
                        textX = 66;
                    }
                } else {
                    textX -= 33;
                }
            }

            // A banner ends when its text has left the screen on the left, or, while suspended, as
            // soon as it starts to leave the centre.
            if (suspended && textX < 66 || textX + GameCanvas.measureWord(message, 0) < 0) {
                CardTable.menuOpen = false;
                // In phase 1, the end of the animation banner chains straight into string 35.
                if (CardTable.animating && phase == 1) {
                    showText(GameCanvas.getString(35));
                    CardTable.animating = false;
                    return;
                }

                // In phase 0, the controller's active seat becomes the bubble owner once the
                // banner is gone.
                if (phase == 0) {
                    GameController2.currentSlot = controller.activeSlot;
                }

                message = null;
                hideDigits = false;
            }
        }

    }

    public final void handleSelectKey() {
        // Clears soundOff so updateSeatState does not call this again on the next frame.
        CardTable.soundOff = false;
        if (controller.lastCommand == 4) {
            showText(GameCanvas.getString(39));
            return;
        }

        int labelSpecifier = 0;
        // Phase 0 shows string 45 while the title is visible and otherwise string 153 or 35.
        // Phases 3 to 5 show strings 36 to 38 unless the game is over, and phase 2 shows the
        // pending status text once, in quotes.
        switch (phase) {
        case 0:
            if (CardTable.titleVisible) {
                labelSpecifier = 45;
            } else {
                labelSpecifier = CardTable.animating ? 153 : 35;
                CardTable.animating = false;
            }
            break;
        case 2:
            if (CardTable.statusText == null) {
                return;
            }

            showText(new StringBuffer().append('\"').append(CardTable.statusText).append('\"').toString());
            CardTable.statusText = null;
            return;
        case 3:
            if (CardTable.gameOver) {
                return;
            }

            labelSpecifier = 36;
            break;
        case 4:
            if (CardTable.gameOver) {
                return;
            }

            labelSpecifier = 37;
            break;
        case 5:
            if (CardTable.gameOver) {
                return;
            }

            labelSpecifier = 38;
            break;
        default:
            return;
        }

        showText(GameCanvas.getString(labelSpecifier));
    }

    public final void showText(String msg) {
        // The banner blocks the table on the showdown when no pot move is running, or before phase
        // 3 when odds are not showing.
        if (controller.lastCommand == 4 && !CardTable.turnEnabled || !CardTable.showingOdds && phase < 3) {
            CardTable.menuOpen = true;
        }

        // It starts off the right edge, or centred at 66 while suspended or while the title shows,
        // so paintMessageBox skips the slide-in.
        textX = !suspended && !CardTable.titleVisible ? 132 : 66;
        textX = !suspended && !CardTable.titleVisible ? 132 : 66;
        // Seven frames when suspended start the banner at its solid middle colour.
        messageTimer = suspended ? 7 : 10;
        message = msg;
        CardTable.soundOff = false;
    }

    private void drawSpriteFrame(Graphics g, Image sheet, byte[][] rects, int startX, int startY, int frameIdx, int defaultAlign) {
        // Always takes column 0 of the frame.
        drawSpriteClipped(g, sheet, rects, startX, startY, frameIdx, 0, defaultAlign);
    }

    private static void drawSpriteClipped(Graphics g, Image sheet, byte[][] rects, int startX, int startY, int frameIdx, int maxDepth, int defaultAlign) {
        // Each rects row holds x, y, width and height of a frame in the sheet.
        int frameW = rects[frameIdx][2];
        byte frameH = rects[frameIdx][3];
        // Anchors 24 and 40 (right) and 36 and 40 (bottom) move the origin left by the frame width
        // and up by its height.
        int originX = startX - (defaultAlign != 24 && defaultAlign != 40 ? 0 : frameW);
        int originY = startY - (defaultAlign != 36 && defaultAlign != 40 ? 0 : frameH);
        // The chip sheet has three columns and the pattern sheet four, so the frame width drops to
        // one column and maxDepth picks the column.
        if (sheet == CardTable.chipImage) {
            frameW /= 3;
        }

        if (sheet == CardTable.cardPatterns) {
            frameW /= 4;
        }

        // Clipping to one cell lets the whole sheet be drawn shifted so only the wanted cell
        // shows; the clip is then restored to the table area.
        g.setClip(originX, originY, frameW, frameH);
        GameCanvas.drawImage(g, sheet, originX - rects[frameIdx][0] - maxDepth * frameW, originY - rects[frameIdx][1], 20);
        g.setClip(0, 0, 132, screenHeight - 1);
    }

    private static void drawSpriteSlice(Graphics g, Image sprite, int startX, int startY, int width, int height, int depth, int maxDepth) {
        // Anchor handling matches drawSpriteClipped. A strip wider than one cell is indexed along
        // x, otherwise along y, and with anchor 40 a sheet larger both ways uses its second row.
        int x = startX - (maxDepth != 24 && maxDepth != 40 ? 0 : width);
        int y = startY - (maxDepth != 36 && maxDepth != 40 ? 0 : height);
        g.setClip(x, y, width, height);
        if (GameCanvas.getImageWidth(sprite) > width && GameCanvas.getImageHeight(sprite) > height && maxDepth == 40) {
            GameCanvas.drawImage(g, sprite, x - width * depth, y - height, 20);
        } else if (GameCanvas.getImageWidth(sprite) > width) {
            GameCanvas.drawImage(g, sprite, x - width * depth, y, 20);
        } else if (GameCanvas.getImageHeight(sprite) > height) {
            GameCanvas.drawImage(g, sprite, x, y - height * depth, 20);
        }

        g.setClip(0, 0, 132, screenHeight - 1);
    }

    private void updateSeatState() {
        if (!CardTable.showingOdds && !CardTable.gameOver && controller.lastCommand != 4) {
            // phase is frozen during odds display, game over and showdown, so those screens keep
            // the phase they started with.
            phase = (byte) table.phase;
        }

        if (CardTable.soundOff) {
            handleSelectKey();
        }

        // Commands 0, 3 and 5 end the animation at the current step, and command 4 lasts 8 steps.
        // Otherwise 9 steps are used in extended tables, when the hero has folded, or in phases
        // above 0 when the selected seat and the seat to act are on opposite halves of the table,
        // and 11 in every other case.
        switch (controller.lastCommand) {
        case 0:
        case 3:
        case 5:
            limit = step;
            break;
        case 4:
            limit = 8;
            break;
        default:
            if (defaultLimit < 9 && selected != -1) {
                if (table.extended || CardTable.heroSeat != -1 && table.seats[CardTable.heroSeat].folded) {
                    limit = 9;
                    break;
                }
                if (phase <= 0) {
                    break;
                }
                if (isLeftSide(selected) != isLeftSide(table.turn)) {
                    limit = 9;
                    break;
                }
            }
            limit = defaultLimit;
            break;
        }

        // Any open banner without the title, table lock, scroll or pot move restores the default
        // of 11.
        if (!CardTable.titleVisible && CardTable.menuOpen || CardTable.tableLocked || CardTable.autoPlay || CardTable.turnEnabled) {
            limit = defaultLimit;
        }

    }

    private void updateScroll(int mode) {
        // During odds display or game over, scrolling runs only on the showdown.
        if (CardTable.showingOdds || CardTable.gameOver) {
            if (controller.lastCommand == 4) {
            } else {
                return;
            }
        }

        // Stops scrolling at the centre point so bets can be collected there.
        if (CardTable.turnEnabled && isFullSeat()) {
            return;
        }

        if (mode != 1) {
            if (mode == 2) {
                // The gap depends on player speed: speed 0 gives contentWidth / 2, speed 1
                // contentWidth / 4 and speed 2 contentWidth / 8, so 33 pixels for a 132-pixel
                // backdrop at speed 1.
                int gap = contentWidth / (8 / (3 - canvas.player.speed));
                if (suspended || controller.lastCommand == 4) {
                    gap = contentWidth / 2;
                }

                if (moveLeft) {
                    offset -= gap;
                    scrollX -= gap;
                } else {
                    if (!moveRight) {
                        return;
                    }

                    offset += gap;
                    scrollX += gap;
                }
            }

            return;
        }

        // Clamps to the two ends: past the right end offset goes to 0 with scrollX at
        // contentWidth, and past the left end scrollX goes to leftMargin, in both cases keeping
        // their difference at contentWidth.
        if (offset > 0) {
            offset = 0;
            scrollX = contentWidth;
        }

        if (scrollX < leftMargin) {
            offset = leftMargin - contentWidth;
            scrollX = leftMargin;
        }

        atMin = offset == 0;
        atMax = scrollX == leftMargin;
        // When a scroll reaches an end, movement stops and step restarts: at limit when the seat
        // to act is the selected non-hero seat outside the showdown, else at 0.
        if (CardTable.autoPlay && (atMin || atMax)) {
            moveRight = false;
            moveLeft = false;
            if (!CardTable.updateScreen) {
                step = controller.lastCommand == 4 ? 0 : (selected == table.turn && selected != CardTable.heroSeat ? limit : 0);
            }

            CardTable.redraw = true;
        } else if (CardTable.updateScreen && CardTable.selectRight || !CardTable.updateScreen && !isLeftSide(selected) && !atMax) {
            CardTable.redraw = true;
            if (CardTable.selectRight && scrollX == leftMargin) {
                return;
            }

            moveLeft = true;
            moveRight = false;
            if (!CardTable.updateScreen) {
                step = -1;
                selected = -1;
            }
        } else if (CardTable.updateScreen && CardTable.selectLeft || selected != -1 && isLeftSide(selected) && !atMin) {
            CardTable.redraw = true;
            if (CardTable.selectLeft && offset == 0) {
                return;
            }

            moveRight = true;
            moveLeft = false;
            if (!CardTable.updateScreen) {
                step = -1;
                selected = -1;
            }
        }

        // autoPlay means a scroll is running or the view rests between ends, and it stays false
        // while updateScreen is set, unless bets are moving or showdown cards are spread.
        CardTable.autoPlay = (moveLeft || moveRight || !atMin && !atMax) && (!CardTable.updateScreen || potMoving || cardsShown);
    }

    private byte computeState() {
        // State 1 means the step count reached limit, state 0 holds the count, and state 2
        // advances it.
        if (step == limit) {
            return 1;
        }
        // The count holds during scrolling, dealing, sound state on, betting with a seat selected
        // or at its limit, and on commands 1 to 3 and 5 unless a seat is selected with fast
        // forward on.
        if (CardTable.autoPlay && (!CardTable.autoPlay || CardTable.updateScreen) || CardTable.dealing || CardTable.isSoundStateOn() || CardTable.betting && (selected != -1 || step >= limit) || controller.lastCommand > 0 && (selected == -1 || !GameCanvas.instance.fastForward) && controller.lastCommand != 4) {
            return 0;
        }
        return 2;
    }

    private void applyStep(byte state) {
        switch (state) {
        case 2:
            ++step;
            break;
        case 1:
            step = -1;
            // Fast forward is cleared on finished animations before the showdown.
            if (controller.lastCommand < 4) {
                canvas.fastForward = false;
            }
            break;
        }
    }

    public final boolean isPopupActive() {
        // True only on a frame where step reached limit.
        return popupState == 1;
    }

    public final void reset() {
        System.gc();
        for (int idx = 0; idx < lines.length; ++idx) {
            lines[idx] = "";
        }

        // Prefixed labels for the footer tab and bet box; labelWidth keeps the wider tab title
        // plus 4 pixels and, further down, 9 more.
        rightLabel = new StringBuffer().append('#').append(GameCanvas.getString(77)).toString();
        altTitle = new StringBuffer().append('#').append(GameCanvas.getString(78)).toString();
        titleLabel = new StringBuffer().append('#').append(GameCanvas.getString(77)).toString();
        leftLabel = new StringBuffer().append('*').append(GameCanvas.getString(73)).toString();
        labelWidth = Math.max(GameCanvas.measureWord(titleLabel, 13), GameCanvas.measureWord(altTitle, 13));
        labelWidth += 4;
        int bannerHeight;
        if (CardTable.sharedImage == null) {
            contentWidth = 132;
            bannerHeight = 167;
        } else {
            contentWidth = GameCanvas.getImageWidth(CardTable.sharedImage);
            bannerHeight = GameCanvas.getImageHeight(CardTable.sharedImage);
        }
        panelHeight = bannerHeight;
        panelHeight = 167;

        leftMargin = 132 - contentWidth;
        // panelHeight is fixed at 167, and scrollOffset ends at 0, so panelTop is min(168, 0 + 1 +
        // 167) = 168, textY is 170 and screenHeight is 168.
        scrollOffset = 176 - (9 + panelHeight);
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
        scrollOffset = 0;

        panelTop = Math.min(168, scrollOffset + 1 + panelHeight);
        textY = panelTop + 1;
        ++textY;
        labelWidth += 9;
        screenHeight = panelTop;
        // The scroll starts at the left end, with scrollX at leftMargin and offset one content
        // width lower.
        scrollX = leftMargin;
        offset = leftMargin - contentWidth;
        atMin = false;
        atMax = false;
        moveLeft = false;
        moveRight = false;
        CardTable.selectLeft = false;
        CardTable.selectRight = false;
        step = -1;
        selected = -1;
        CardTable.betting = false;
        showMenu = false;
        phase = 0;
        revealCount = 0;
        pulse = 0;
        CardTable.tableLocked = false;
        cardWidth = 12;
        cardHeight = 18;
        menuWidth = 0;
        CardTable.dealing = false;
        CardTable.showingOdds = false;
        CardTable.gameOver = false;
        CardTable.titleVisible = true;
        CardTable.updateScreen = false;
        CardTable.turnEnabled = false;
        CardTable.showMenu3 = false;
        CardTable.showingPopup = false;
        cardOffset = 0;
        cardsShown = false;

        // Every seat starts hidden, off the queue, with bet state 0 and an idle bubble.
        for (int off = 0; off < 6; ++off) {
            faceUp[off] = false;
            queue[off] = -1;
            CardTable.seatBetStates[off] = 0;
            animFrame[off] = 0;
        }

        GameController2.currentSlot = -1;
        cursor = -1;
        timer = -1;
        depth = 0;
        summaryCounter = 0;
        queueCount = 1;
        label = "";
    }

    private static boolean isLeftSide(int seat) {
        // Seats 0, 1 and 2 form the left half of the table.
        return seat < 3;
    }

    private int lastSeatIndex() {
        // Returns -1 when no seat counts. On the showdown a seat counts unless its slot 6 is 127;
        // otherwise only seats in state 1 count.
        byte i = 5;
        while (i >= 0 && (controller.lastCommand == 4 ? CardTable.instance.cards[i * 7 + 6] == 127 : table.seats[i].state != 1)) --i;
        return i;
    }

    private int firstSeatIndex() {
        // Returns 6 when no seat counts, using the same test as lastSeatIndex.
        byte i = 0;
        while (i < 6 && (controller.lastCommand == 4 ? CardTable.instance.cards[i * 7 + 6] == 127 : table.seats[i].state != 1)) ++i;
        return i;
    }

    /**
     * Walks back from current, wrapping from the first counted seat to the last. On command 4 it
     * stops at a seat not marked 127, otherwise at a seat in state 1 that has not folded.
     */
    private int previousSeat(int current) {
        int next;
        for (next = current == firstSeatIndex() ? lastSeatIndex() : current - 1; next >= 0; --next) {
            if (next < firstSeatIndex()) {
                next = lastSeatIndex();
            }
            if (controller.lastCommand == 4 ? CardTable.instance.cards[next * 7 + 6] != 127 : table.seats[next].state == 1 && !table.seats[next].folded) {
                break;
            }
        }
        return next;
    }

    private static int sideOf(int seat) {
        // 0 for seats that PlayerProfile.isOption accepts and 1 for the rest.
        return PlayerProfile.isOption(seat) ? 0 : 1;
    }

    private boolean matchesSide(int seat) {
        boolean required = sideOf(seat) == 0;
        // Seat 5 matches only when isOption accepts it; other seats compare against
        // DEFAULTS_ENABLED when charSideLoaded is set and always match otherwise.
        if (seat == 5) {
            return required;
        } else if (GameCanvas.charSideLoaded) {
            return required == PlayerProfile.DEFAULTS_ENABLED[seat];
        } else {
            return true;
        }
    }

    private void paintSeatIcon(Graphics g, int seat, int baseX, int baseY) {
        int[] prefixX = new int[]{5, 13, -5, 6, -4, -6};
        int[] prefixY = new int[]{-13, 0, 4, 5, 2, -10};
        // Icons animate only during the first 5 bubble frames of the highlighted seat, using the
        // row picked by pattern; otherwise row 0 keeps frame 0.
        int effectiveIcons = (highlight && animFrame[seat] >= 0 && animFrame[seat] < 5) ? pattern : 0;

        int[] columnOffsets = new int[]{18, 1, 0, 8, 1, -10, 25, 1, 0, 23, -1, -6};
        int[] frameHeights = new int[]{17, 36, 26, 29, 33, 18, 24, 31, 28, 25, 33, 18};
        int[][] frameLookup = new int[][]{
                {0, 0, 0, 0, 0},
                {0, 1, 2, 2, 1},
                {0, 3, 4, 3, 4},
                {0, 2, 1, 0, 0}
        };

        int index = seat;
        // A seat that does not match its side uses the second set of entries, seat + 6, in the
        // offset tables, with the same face image.
        if (!matchesSide(seat)) {
            index = seat + 6;
        }

        // Bubble frames 0 to 9 map to columns 0 to 4 of frameLookup; for example pattern 2 with
        // bubble frame 3 gives column 1 and image frame 3.
        int frame = animFrame[seat] / 2;
        if (frame < 0) {
            frame = 0;
        }

        int resolvedFrame = frameLookup[effectiveIcons][frame];
        drawImageClip(g, CardTable.faceImages[index % 6], baseX + columnOffsets[index], baseY + frameHeights[index], resolvedFrame, 5);
    }

    private static void drawImageClip(Graphics g, Image image, int x, int y, int frame, int frameCount) {
        if (image == null) {
            return;
        }

        // The image is a vertical strip of frameCount equal frames, and the clip shows only the
        // chosen one.
        int frameHeight = GameCanvas.getImageHeight(image) / frameCount;
        g.setClip(x, y, GameCanvas.getImageWidth(image), frameHeight);
        GameCanvas.drawImage(g, image, x, y - frame * frameHeight, 20);
        g.setClip(0, 0, 132, screenHeight - 1);
    }

    private static void loadGradient(int selector) {
        // Selector n picks colorPairs 2n and 2n + 1, so selector 0 uses the first pair.
        selector <<= 1;
        gradient = buildGradient(colorPairs[selector], colorPairs[selector + 1], 32);
    }

    // Fills the colours between both ends by repeated midpoint averaging
    private static int[] buildGradient(int startColor, int endColor, int steps) {
        int[] gradient;
        (gradient = new int[steps + 1])[steps] = endColor;
        gradient[0] = startColor;
        int span = steps;

        do {
            // Each pass halves span and fills positions that are odd multiples of it: span 16
            // fills 16, span 8 fills 8 and 24, and so on down to span 1.
            int pos = span >> 1;
            span = pos;
            while (pos < steps) {
                if (pos % (span << 1) != 0) {
                    int prev = gradient[pos - span];
                    int next = gradient[pos + span];
                    // Adding one where the two low bits of a colour byte differ makes each byte's
                    // sum even, so the shift moves no bit into the byte below; each byte becomes
                    // the average of the two rounded up, so 10 and 21 give 16.
                    gradient[pos] = prev + next + ((prev ^ next) & 0x10101) >>> 1;
                }
                pos += span;
            }
        } while (span > 1);

        return gradient;
    }

    public static void setSuspended(boolean value) {
        // Suspension exists only in mode 2; in any other mode this call just clears it.
        if (GameCanvas.mode != 2) {
            value = false;
        }

        enabled = !value;
        suspended = value;
    }
}
