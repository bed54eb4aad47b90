/*
 * Runs a paged content screen: it reads packed page bundles from JAR resources or network replies,
 * parses a page into a tree of pooled nodes, sizes and places it in several passes, paints it with
 * stacked clips and a sliding transition, and turns keys and pointer drags into actions along the
 * focus chain. The state field picks what tick and paint do each frame, and setState requests a
 * repaint and resets pointer tracking. History arrays and URL-keyed tables keep visited pages and
 * their element values. loadResources must run first, since layout and painting read the sprites,
 * icons and clip stack it prepares.
 */
package app.deck;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.wireless.messaging.TextMessage;

import jg.node.PooledNode;

/**
 * Implements CommandListener only for the OK command of the field editor: commandAction copies the
 * TextBox text into fieldValues and switches the display back to the canvas.
 */
public class DeckScreen implements CommandListener {
    /**
     * Static and overwritten by every constructor call, so the static helpers here (applyFont,
     * measureHeights, tileImage) and all instances draw through the canvas of the screen
     * constructed last.
     */
    static MainCanvas canvas;
    /**
     * Length of the three parallel history arrays; when the position is at 63 and a new entry is
     * pushed, pushHistory shifts every entry down one slot, dropping slot 0.
     */
    final int historyCapacity = 64;
    
    /**
     * Running total of the deltas given to tick, in the same unit as those deltas; handed to
     * imageCache as the time of each get and put.
     */
    long ticks;
    /**
     * Set through setColorScheme. Type 21 elements size and draw themselves as iconImages[4] when
     * this is 1 and iconImages[5] when it is 0; for any other value they measure only their
     * margins and draw nothing.
     */
    public byte style;
    
    /**
     * Incremented by each constructor and decremented by destroy, so it counts screens constructed
     * and not yet destroyed.
     */
    static int activeCount;
    
    // Screen states.
    static final int SIDLE = 0;
    static final int SNET = 1;
    /**
     * The only state in which dispatchKey acts on page elements and in which tick runs tickTimers,
     * so keys, pointer drags, slides and easing all depend on being here.
     */
    static final int STRANS = 2;
    /**
     * Waits each tick for canvas.isReady and then moves to STRANS.
     */
    static final int SHIST = 3;
    static final int SCACHE = 4;
    static final int SLOAD = 5;
    static final int SCHECK = 6;
    static final int SOPEN = 7;
    static final int SEDIT = 8;
    static final int SRESOURCES = 9;
    static final int SCOVER = 10;
    static final int SLAUNCH = 11;
    /**
     * Lasts one tick: tick builds the status lines and moves to SIDLESTATUS. setState records the
     * state it left only when entering this value.
     */
    static final int SSTATUS = 12;
    static final int SIDLESTATUS = 13;
    /**
     * Lasts one tick: tick drops the status lines and returns to the state saved on entering
     * SSTATUS.
     */
    static final int SCLOSESTATUS = 14;
    static final int SSMS = 15;
    
    // key sequence that opens the status screen
    static final byte[] statusKeySequence = {19, 25, 23, 23, 19, 23, 23, 19, 19};
    /**
     * Position in statusKeySequence reached so far. tick advances it on every tick the expected
     * key is held, so one long hold can match two equal keys in a row, and resets it to 0 when any
     * other key is pressed.
     */
    int statusKeyIndex;
    /**
     * Saved by setState on entering SSTATUS and restored from SCLOSESTATUS.
     */
    int previousState;
    /**
     * Vertical offset of the status text; keys 1 and 6 move it by 4 pixels per tick while held.
     */
    int scrollOffset;
    /**
     * Each row's element 0 is a heading drawn at x 12 and later elements are values drawn at x 20;
     * null values are skipped. Null while the status screen is not shown.
     */
    String[][] statusLines;
    
    int state;
    
    /**
     * paint draws only when this is true and clears it first; setState, easing steps, loading
     * placeholders and the busy spinner set it so painting continues while anything moves.
     */
    boolean dirty;
    
    /**
     * backdrop drives animation slot 0 on the background screen; glyphs drive slot 12, the spinner
     * used as a busy and image-loading indicator. Both load once and survive releaseCaches.
     */
    Sprite[] backdrop, glyphs;
    static Sprite[][] bitmapFonts;
    static Image splashImage;
    
    /**
     * Node waiting on an action: handleAction action 2 and sendSms set it, pollSmsResult reads its
     * param 0 and clears it, and paintListRows draws a spinner on the selected row when it is this
     * node. A type 10 node here makes the waiting states paint the page instead of the background.
     */
    PooledNode focusElement;
    
    TextBox editor;
    
    static Sprite[] spritesheets;
    static Image[] iconImages;
    
    /**
     * previousPage is kept only when DeckMIDlet.trialEnabled is set: it is painted next to page
     * during the slide and returned to the pool with reset once the slide ends.
     */
    PooledNode page;
    PooledNode previousPage;
    
    /**
     * Index into pageIds of the page shown. loadResources sets it to -1 so that the first showPage
     * never matches it and skips the build.
     */
    int pageIndex;
    /**
     * Horizontal offset of the page during a transition; showPage sets it one screen width to
     * either side with the target 0, and tickTimers brings it to the target.
     */
    int slideOffset;
    int slideTarget;
    
    /**
     * Holds, per page of the bundle, the value handed with elementData to PooledNode.parse to
     * build that page.
     */
    int[] pageIds;
    /**
     * Per page, the element values from getValues, written when the page is left and applied with
     * setValues when it is shown again; the array as a whole is stored in pageStateCache under the
     * bundle URL.
     */
    int[][] savedPageStates;
    int[] indexTable;
    
    ImageCache imageCache;
    /**
     * Per image of the bundle, the slot imageCache.put returned, or -1 while not requested;
     * imageNames, imageWidths and imageHeights share the same index, which elements keep in their
     * params.
     */
    int[] imageIds;
    String[] imageNames;
    int[] imageWidths, imageHeights;
    
    /**
     * All strings of the bundle in one array with a suffix from the canvas appended; text and
     * caption elements refer to it with start and end offsets.
     */
    public char[] text;
    
    /**
     * historyFlags holds the page index of each entry, historyUrls its bundle URL and
     * historyScroll a counter of link moves that dispatchKey changes; historyPos is the current
     * slot and is -1 before the first push.
     */
    short[] historyFlags;
    String[] historyUrls;
    short historyPos;
    
    short[] historyScroll;

    /**
     * True while the bundle shown is jar/ plus MainCanvas.resourcePrefix plus r or n; openUrl then
     * neither saves that page's values nor overwrites the pending load fields.
     */
    boolean skipHistory;
    
    /**
     * pageCache maps a network URL to the compressed bundle bytes, inflated again on each use;
     * pageStateCache maps a bundle URL to its savedPageStates array.
     */
    private Hashtable pageCache, pageStateCache;

    /**
     * Parallel arrays indexed by a field element's param 0; fieldSizes and fieldConstraints go
     * unchanged to the TextBox constructor, and fieldSizes also sets how many characters a field
     * is measured for.
     */
    String[] fieldLabels, fieldValues;
    int[] fieldConstraints, fieldSizes;

    Command okCommand;
    int editIndex;
    /**
     * checkStates is flipped by key 8 on a type 13 element. sliderValues is kept between 2 and 10
     * in steps of 2 by dispatchKey and drawn as half that many filled stars.
     */
    boolean[] checkStates;
    String[] checkLabels;
    byte[] sliderValues;
    String[] sliderLabels;
    /**
     * Connection used for the last sent SMS and the id send returned; pollSmsResult polls its
     * status and the SEDIT state reads incoming text from it.
     */
    MessageChannel smsConnection;
    int smsMessageId;

    /**
     * First type 16 element of the current page, or null. When set, paintPage draws the image
     * strip and its captions at the bottom instead of the page arrows.
     */
    PooledNode carousel;
    /**
     * Milliseconds left before the carousel captions hide; layoutCarouselRow sets it to TIME_LIMIT
     * and tickTimers counts it down.
     */
    int animTimer;
    /**
     * Carousel selection to apply on the next showPage that is not cached; set from byte 3 of an
     * action or through openUrl, and cleared once used.
     */
    int pendingScrollIndex;
    /**
     * scrollX eases toward scrollBase in stepAnimations; both are the x at which the first
     * carousel item is drawn.
     */
    int scrollX, scrollBase;
    
    /**
     * Saved by openUrl so that loadPageFromStream, which for uncached network URLs runs only when
     * the reply arrives, still has the URL and options of the request.
     */
    int pendingValuesIndex;
    String currentUrl;
    boolean pendingNewEntry;

    final int TIME_LIMIT = 2000;

    /**
     * Host and path tables of the bundle, indexed by bytes 1 and 2 of a packed action for actions
     * 2 and 10.
     */
    String[] nativeHosts, nativePaths;
    
    /**
     * lastKey is the key code handled on the last press, 0 once released; keyHeld is milliseconds
     * since that press, compared with repeatThresholds.
     */
    int lastKey, keyHeld;
    
    // key hold times (ms) at which a repeat fires
    static final int[] repeatThresholds = {300, 500, 700, 800, 900, 1000, 1050, 1100, 1150, 1200};
    static Image[] iconPack;
    static Sprite[] effectGroup;
    /**
     * Stack of saved clips, four ints each (x, y, width, height). clipDepth is the index of the
     * next free entry and stays a multiple of 4; 64 ints leave room for the base clip plus 15
     * nested pushes.
     */
    int[] clipStack;
    int clipDepth;
    
    /**
     * Raw element bytes of the bundle, parsed into a page tree by PooledNode.parse for each page
     * shown.
     */
    public byte[] elementData;
    
    int pointerDownX, pointerDownY, pointerX, pointerY;
    /**
     * dragState is 2 after a press or a consumed drag, drops by one per poll that finds no events,
     * and is -1 after release; a drag step is sent only when it is 0.
     */
    int dragState;
    
    /**
     * The OK command is made once and added to each editor TextBox, so commandAction can tell it
     * apart by identity.
     */
    public DeckScreen(MainCanvas mainCanvas) {
        canvas = mainCanvas;
        ++activeCount;
        okCommand = new Command("OK", Command.OK, 1);
    }
    
    /**
     * Draws only when dirty is set, so states that must animate set dirty again on every tick.
     */
    public final void paint(Graphics g) {
        if (dirty) {
            dirty = false;
            
            switch (state) {
            case SIDLE:
            case SNET:
            case SLOAD:
            case SCHECK:
            case SOPEN:
            case SSTATUS:
            case SCLOSESTATUS:
            case SSMS:
                // In the waiting states the page stays visible only when the pending element is a
                // type 10 list, so its spinner shows over the page; otherwise the splash
                // background is drawn.
                if (focusElement != null) {
                    if (focusElement.type == 10) {
                        paintPage(g);
                        break;
                    }
                    paintBackground(g);
                    break;
                }
                paintBackground(g);
                break;
                
            case STRANS:
                paintPage(g);
                break;
            case SCACHE:
            case SCOVER:
            case SLAUNCH:
                // The cache, cover and launch states show a plain black screen.
                g.setColor(0xff000000);
                g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                break;
            case SIDLESTATUS: {
                // Each line moves down by the font height plus 4; with scrollOffset 0 and a 16
                // pixel font the heading sits at y 4 and the first row at y 24.
                int y = scrollOffset + 4;
                g.setColor(0xff222222);
                g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                
                g.setColor(0xffffffff);
                
                canvas.setFont(0);
                g.drawString("MGX Status", 4, y, Graphics.LEFT | Graphics.TOP);
                
                if (statusLines == null) {
                    g.setColor(0xffff6666);
                    g.drawString("ERROR - NO DATA", 4, y + (canvas.getFontHeight() + 4), Graphics.LEFT | Graphics.TOP);
                    break;
                }
                
                for (int i = 0; i < statusLines.length; ++i) {
                    g.setColor(0xffbbbbbb);
                    
                    y += canvas.getFontHeight() + 4;
                    g.drawString(statusLines[i][0], 12, y, Graphics.LEFT | Graphics.TOP);
                    
                    g.setColor(0xff888888);
                    for (int j = 1; j < statusLines[i].length; ++j) {
                        if (statusLines[i][j] != null) {
                            y += canvas.getFontHeight() + 4;
                            g.drawString(statusLines[i][j], 20, y, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                break;
            }
            default:
                break;
            }
        }
    }
    
    // background (and entry screen)
    public final void paintBackground(Graphics g) {
        // Fills white, centres splashImage, and draws animation slot 0 at half the width and three
        // quarters of the height; on a 240 by 320 screen that is x 120, y 80 + 160 = 240.
        g.setColor(0xffffffff);
        g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
        g.drawImage(splashImage, (canvas.screenWidth - splashImage.getWidth()) >> 1, (canvas.screenHeight - splashImage.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);
        canvas.drawAnimation(g, backdrop, 0, canvas.screenWidth >> 1, (canvas.screenHeight >> 2) + (canvas.screenHeight >> 1), 0);
    }
    
    private final void paintPage(Graphics g) {
        // x walks along the carousel items so each caption can be centred over its image.
        int x = scrollX;
        
        // A page whose pivotY has a nonzero alpha byte uses it as the colour of the strip behind
        // the bottom bar sprite.
        if ((page.pivotY & 0xff000000) != 0) {
            g.setColor(page.pivotY);
            g.fillRect(0, canvas.screenHeight - spritesheets[5].height, canvas.screenWidth, spritesheets[5].height);
        }
        
        // the page, sliding against the previous one while a transition runs
        if (DeckMIDlet.trialEnabled) {
            if (previousPage != null) {
                // A non-positive offset means the new page is coming in from the left, so the old
                // one sits to its right; width 240 and offset -60 put the old page at x 180. Each
                // page gets its own clip ending above the bar of spritesheets[3].
                if (slideOffset <= 0) {
                    g.setClip(slideOffset + canvas.screenWidth, 0, canvas.screenWidth, canvas.screenHeight - spritesheets[3].height);
                    paintElement(g, previousPage, slideOffset + canvas.screenWidth, 0);
                } else {
                    g.setClip(slideOffset - canvas.screenWidth, 0, canvas.screenWidth, canvas.screenHeight - spritesheets[3].height);
                    paintElement(g, previousPage, slideOffset - canvas.screenWidth, 0);
                }
                g.setClip(slideOffset, 0, canvas.screenWidth, canvas.screenHeight - spritesheets[3].height);
                paintElement(g, page, slideOffset, 0);
            } else {
                g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight - spritesheets[3].height);
                paintElement(g, page, 0, 0);
            }
        } else {
            g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight - spritesheets[3].height);
            paintElement(g, page, 0, 0);
        }
        
        // carousel captions
        if (carousel != null) {
            for (PooledNode node = carousel.firstChild; node != null; node = node.nextSibling) {
                // Param 2 is the caption's current y; captions pushed down to or past the bar top
                // are skipped. Params 4 and 5 are the caption's text range, and it is centred over
                // the item's param 1 image.
                if (node.getParam(2) <= canvas.screenHeight - spritesheets[3].height) {
                    paintTextField(g, x + (getItemWidth(node.getParam(1)) >> 1), node.getParam(2), node.getParam(4), node.getParam(5));
                }
                
                x += getItemWidth(node.getParam(1));
            }
        }
        
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
        // Tiles spritesheets[3] across the full width along the bottom edge.
        for (int i = 0; i < canvas.screenWidth; i += spritesheets[3].width) {
            spritesheets[3].paint(g, i, canvas.screenHeight - spritesheets[3].height, 0);
        }
        
        // ORs the forwardAction of every node from the deepest focused one up to the root, so the
        // forward icon shows if any of them has a forward action.
        int conditions = 0;
        
        for (PooledNode node = page.getLastNode(); node != null; node = node.getParent()) {
            conditions |= node.forwardAction;
        }
        
        // bottom bar
        spritesheets[5].paint(g, 0, canvas.screenHeight - spritesheets[5].height, 0);

        // Shows spritesheets[7] when the focus chain contains a list, checkbox or text field
        // (types 10, 13, 15).
        if (hasInteractiveChild(page)) {
            spritesheets[7].paint(g, spritesheets[7].width >> 2, canvas.screenHeight - (spritesheets[7].height + 3), 0);
        }
        
        spritesheets[6].paint(g, canvas.screenWidth - spritesheets[6].width, canvas.screenHeight - spritesheets[6].height, 0);
        
        if (conditions != 0) {
            spritesheets[4].paint(g, canvas.screenWidth - (spritesheets[4].width + (spritesheets[4].width >> 2)), canvas.screenHeight - (spritesheets[4].height + 3), 0);
        }
        
        if (carousel != null) {
            // The first pass draws each item's param 0 image inside a strip inset 18 pixels from
            // both sides; the second pass, clipped further to the selection's cursor and extent,
            // draws param 1 images, so only the selected slot shows them.
            int tempScroll = scrollX;
            
            g.clipRect(18, 0, canvas.screenWidth - 36, canvas.screenHeight);
            for (PooledNode node = carousel.firstChild; node != null; node = node.nextSibling) {
                paintImageItem(g, node.getParam(0), tempScroll, canvas.screenHeight - getItemHeight(node.getParam(0)));
                tempScroll += getItemWidth(node.getParam(1));
            }
            
            int selectedScroll = scrollX;
            g.clipRect(selectedScroll + carousel.getCursor(), 0, carousel.getExtent(), canvas.screenHeight);
            for (PooledNode node = carousel.firstChild; node != null; node = node.nextSibling) {
                // Skips items lying wholly outside the narrowed clip.
                if (selectedScroll + getItemWidth(node.getParam(1)) >= g.getClipX() && selectedScroll <= g.getClipX() + g.getClipWidth()) {
                    paintImageItem(g, node.getParam(1), selectedScroll, canvas.screenHeight - getItemHeight(node.getParam(0)));
                }

                selectedScroll += getItemWidth(node.getParam(1));
            }
            
            g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
            
            // selectedScroll now equals scrollX plus the width of every item. spritesheets[0]
            // shows when the selection is past the first item, spritesheets[1] when it is before
            // the last.
            if (carousel.value > 0) {
                spritesheets[0].paint(g, canvas.screenWidth - (selectedScroll + spritesheets[0].width) - 4, canvas.screenHeight - (spritesheets[0].height + 2), 0);
            }
            
            if (carousel.value < carousel.countChildren() - 1) {
                spritesheets[1].paint(g, selectedScroll, canvas.screenHeight - (spritesheets[1].height + 2), 0);
            }
            return;
        }
        
        // Without a carousel, page params 0 and 1, which dispatchKey runs on keys 2 and 5 for a
        // type 0 node, each show an arrow beside the centre when nonzero.
        if (page.getParam(0) != 0) {
            spritesheets[0].paint(g, (canvas.screenWidth >> 1) - (spritesheets[0].width + 2), canvas.screenHeight - (spritesheets[0].height + 2), 0);
        }
        if (page.getParam(1) != 0) {
            spritesheets[1].paint(g, (canvas.screenWidth >> 1) + 2, canvas.screenHeight - (spritesheets[1].height + 2), 0);
        }
        
        // navigation arrows
        PooledNode pivot = null;
        
        // The loop leaves pivot at the type 1 scroll pane nearest the root on the focus chain.
        for (PooledNode node = page.getLastNode(); node != null; node = node.getParent()) {
            if (node.type == 1) {
                pivot = node;
            }
        }
        
        if (pivot != null) {
            // Scroll targets are zero or negative; below zero means content is hidden above, so
            // the upper arrow shows. The lower arrow compares the target with the pane height
            // minus its content height multiplied by 1024.
            if (pivot.scrollTarget < 0) {
                spritesheets[13].paint(g, (canvas.screenWidth - (spritesheets[13].width + 4)) >> 1, (canvas.screenHeight - (spritesheets[13].height + 4 + (spritesheets[14].height + 4))) + 4, 0);
            }
        
            if (pivot.scrollTarget > ((pivot.getHeight() - pivot.firstChild.getHeight()) << 10)) {
                spritesheets[14].paint(g, (canvas.screenWidth - (spritesheets[14].width + 4)) >> 1, canvas.screenHeight - (spritesheets[14].height + 4), 0);
            }
        }
    }
    
    public final void paintTextField(Graphics g, int x, int y, int start, int end) {
        // A negative start means no caption. The bubble is centred on x: white box, yellow lines
        // above and below, the text, a grey shadow line, pointer sprite 10 centred below, and side
        // columns built from sprites 11 and 12 with corner sprites 8 and 9 reaching down to
        // bottom.
        if (start >= 0) {
            applyFont(0x01000000);
            
            int txtWidth = canvas.charsWidth(text, start, end - start);
            int txtHeight = canvas.getFontHeight();
            // Where the lower corner sprites start: the text bottom raised by the height of
            // spritesheets[8] and lowered by 2.
            int bottom = y + txtHeight - spritesheets[8].height + 2;
            
            // background
            x -= (txtWidth >> 1);
            g.setColor(0xffffffff);
            g.fillRect(x, y, txtWidth, txtHeight);
            
            g.setColor(0xffffe794);
            g.fillRect(x, y - 1, txtWidth, 1);
            g.fillRect(x, y + txtHeight, txtWidth, 1);
            
            // text
            g.setColor(0xff000000);
            canvas.drawChars(g, text, start, end - start, x, y, Graphics.LEFT | Graphics.TOP);
            
            g.setColor(0xff63656b);
            g.fillRect(x, y + txtHeight + 1, txtWidth, 1);
            
            spritesheets[10].paint(g, x + ((txtWidth - spritesheets[10].width) >> 1), y + txtHeight, 0);
            
            // left edge
            g.setColor(0xffffe794);
            g.fillRect(x - spritesheets[11].width, y - 1 + spritesheets[11].height, 1, bottom - (y - 1 + spritesheets[11].height));
            
            g.setColor(0xffffffff);
            g.fillRect(x - spritesheets[11].width + 1, y - 1 + spritesheets[11].height, spritesheets[11].width - 1, bottom - (y - 1 + spritesheets[11].height));
            
            spritesheets[11].paint(g, x - spritesheets[11].width, y - 1, 0);
            spritesheets[8].paint(g, x - spritesheets[8].width, bottom, 0);
            
            // right edge
            x += txtWidth;
            
            g.setColor(0xffffe794);
            g.fillRect(x + spritesheets[12].width - 1, y - 1 + spritesheets[12].height, 1, bottom - (y - 1 + spritesheets[12].height));
            
            g.setColor(0xffffffff);
            g.fillRect(x, y - 1 + spritesheets[12].height, spritesheets[12].width - 1, bottom - (y - 1 + spritesheets[12].height));
            
            spritesheets[12].paint(g, x, y - 1, 0);
            spritesheets[9].paint(g, x, bottom, 0);
        }
    }
    
    /**
     * Ignores its argument: the caption y depends only on the screen, the caption font and the
     * pointer sprite. With height 320, a 16 pixel font and a 10 pixel sprite the result is 320 -
     * (19 + 16 + 10) = 275. The font is set first because its height is read.
     */
    public final int getTextBoxY(PooledNode node) {
        applyFont(0x01000000);
        
        return canvas.screenHeight - (20 - 1 + canvas.getFontHeight() + spritesheets[10].height);
    }

    /**
     * Runs the loading sequence under SLOAD: opens the core resource pack, resets page index, clip
     * stack and browser state, loads sprites and images that are not yet loaded, closes the pack,
     * and then either starts the license check or opens the first screen. Because loads are
     * skipped when the fields are already set, a resume reuses what destroy did not release.
     */
    public final void loadResources(boolean resume) {
        setState(SLOAD);
        
        if (resume) {
            // On resume the bitmap font and background image switches are copied from their info
            // flags before anything below reads them.
            DeckMIDlet.bfEnabled = DeckMIDlet.bfInfoEnabled;
            DeckMIDlet.bgiEnabled = DeckMIDlet.bgiInfoEnabled;
        }
        
        // load core data
        canvas.openResourcePack(new DataInputStream(canvas.getClass().getResourceAsStream("/" + MainCanvas.resourcePrefix + "RP31")));

        pageIndex = -1;
        
        initClipStack();
        initState();
        
        // backdrop and glyphs load once; their animations start in slots 0 and 12, the slots that
        // paintBackground, tick and the spinners use.
        if (backdrop == null) {
            backdrop = canvas.loadSprites(31747);
            splashImage = canvas.loadImage(31760);
            
            canvas.loadAnimation(31744);
            canvas.startAnimation(0, 31744, 0);
        }
        
        if (glyphs == null) {
            glyphs = canvas.loadSprites(31752);
            canvas.loadAnimation(31745);
            canvas.startAnimation(12, 31745, 0);
        }
        
        // SIDLE is set once the splash and backdrop exist, since painting in that state draws
        // them.
        setState(SIDLE);
        
        // bitmap fonts
        if (DeckMIDlet.bfEnabled) {
            // Reloaded on each call when enabled; applyFont selects a row with the low 31 bits of
            // a style code that has the high bit set.
            bitmapFonts = new Sprite[3][];
            bitmapFonts[0] = canvas.loadSprites(31748);
            bitmapFonts[1] = canvas.loadSprites(31749);
            bitmapFonts[2] = canvas.loadSprites(31750);
        }
        
        if (spritesheets == null) {
            spritesheets = canvas.loadSprites(31751);
        }
        
        // Slot use: 0 and 1 are the checkbox images for off and on, 2 and 3 the filled and empty
        // rating stars, 4 and 5 the two style icons, 6 the tiled panel background. An exception
        // stops the remaining loads in the try, leaving those slots null.
        if (iconImages == null) {
            iconImages = new Image[7];

            try {
                iconImages[2] = loadImage(31766);
                iconImages[3] = loadImage(31765);
                iconImages[0] = loadImage(31761);
                iconImages[1] = loadImage(31762);
                iconImages[4] = loadImage(31763);
                iconImages[5] = loadImage(31764);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // Background is on a separate image
            if (DeckMIDlet.bgiEnabled) {
                iconImages[6] = canvas.loadImage(31753);
            }
        }
        
        // 0x01000000 has the high bit clear, so system font 1 is selected in either font mode.
        applyFont(0x01000000);
        
        carousel = null;
        
        // free memory
        canvas.openResourcePack(null);

        // A fresh start enters SCHECK and starts the license check; a resume goes straight to
        // openScreen.
        if (!resume) {
            setState(SCHECK);
            canvas.checkLicense(false, false);
        } else {
            openScreen(resume);
        }
    }
    
    /**
     * Decodes the raw bytes of a resource from the open pack into an Image; createImage throws if
     * the data cannot be decoded.
     */
    private Image loadImage(int id) {
        byte[] data = canvas.loadResource(id);
        
        return Image.createImage(data, 0, data.length);
    }
    
    public final void openScreen(boolean resume) {
        // Resuming asks the canvas for page 3 and a fresh start for page 4.
        if (resume) {
            canvas.loadPage(3);
        } else {
            canvas.loadPage(4);
        }
    }
    
    /**
     * Drops everything read from the current bundle and the node pool, and closes the resource
     * pack. History, caches, fonts, sprites and icons stay, so it can run at the start of every
     * bundle load.
     */
    public final void releaseCaches() {
        elementData = null;
        imageNames = null;
        imageWidths = null;
        imageHeights = null;
        imageIds = null;

        PooledNode.clearPool();
        page = null;
        
        text = null;
        
        nativeHosts = null;
        nativePaths = null;
        
        pageIds = null;
        savedPageStates = null;
        fieldLabels = null;
        fieldValues = null;
        fieldSizes = null;
        fieldConstraints = null;
        
        // free memory
        canvas.openResourcePack(null);
    }
    
    public final void destroy() {
        // Releases in stages: bundle data first, then the splash and backdrop with a call to
        // canvas.releaseMemory after each, then fonts, sprites, icons, history, caches, clip stack
        // and the SMS connection.
        setState(SCACHE);
        releaseCaches();
        
        splashImage = null;
        canvas.releaseMemory();
        backdrop = null;
        canvas.releaseMemory();
        glyphs = null;
        
        bitmapFonts = null;
        
        iconImages = null;
        spritesheets = null;
        canvas.setBitmapFont(null);
        
        releaseState();
        releaseClipStack();
        
        if (smsConnection != null) {
            smsConnection.close();
            smsConnection = null;
        }

        --activeCount;
    }
    
    /* Browser stuff */
    private void initState() {
        // Called from loadResources, so every load starts with empty caches and history.
        imageCache = new ImageCache();
        pageCache = new Hashtable();
        pageStateCache = new Hashtable();
        
        historyFlags = new short[historyCapacity];
        historyUrls = new String[historyCapacity];
        historyScroll = new short[historyCapacity];
        
        // first page starts here
        historyPos = -1;
    }
    
    private void releaseState() {
        pageCache = null;
        pageStateCache = null;
        
        historyFlags = null;
        historyUrls = null;
        historyScroll = null;
        
        imageCache.release();
        imageCache = null;
        
        currentUrl = null;
    }
    
    /**
     * Stays at slot 0 rather than going below it, then leaves the rest to canvas.notifyBack.
     */
    private void goBack() {
        if (historyPos > 0) {
            --historyPos;
        }
        
        canvas.notifyBack();
    }
    
    /**
     * When the previous entry belongs to another bundle, that bundle is opened again as a cached
     * load with the entry's page and counter; when it is the same bundle only the page changes,
     * with forward false so it slides in from the left.
     */
    private void restoreHistory() {
        if (!historyUrls[currentIndex()].equals(historyUrls[previousIndex()])) {
            openUrl(historyUrls[previousIndex()], historyFlags[previousIndex()], true, false, 0, historyScroll[previousIndex()]);
        } else {
            showPage(historyUrls[currentIndex()], historyFlags[previousIndex()], false, false, true, false, historyScroll[previousIndex()]);
        }
        
        historyPos = (short) previousIndex();
    }
    
    public int currentIndex() {
        return historyPos;
    }
    
    /**
     * Is -1 when the current entry is slot 0; handleAction action 7 checks this before
     * restoreHistory reads that slot.
     */
    private int previousIndex() {
        return historyPos - 1;
    }
    
    public void pushHistory(String url, boolean newEntry, int index) {
        // Page 0 of the n bundle adds an entry only when the current entry is not already that
        // bundle, so opening it repeatedly does not stack copies.
        if (url != null && url.equals("jar/" + MainCanvas.resourcePrefix + "n") && index == 0) {
            newEntry = !historyUrls[currentIndex()].equals("jar/" + MainCanvas.resourcePrefix + "n");
        }
        
        // The first push, when historyPos is -1, always advances to slot 0. A full history drops
        // its oldest entry to make room.
        if (newEntry || currentIndex() < 0) {
            if (currentIndex() == historyCapacity - 1) {
                System.arraycopy(historyFlags, 1, historyFlags, 0, historyCapacity - 1);
                System.arraycopy(historyUrls, 1, historyUrls, 0, historyCapacity - 1);
                System.arraycopy(historyScroll, 1, historyScroll, 0, historyCapacity - 1);
                --historyPos;
            }
            ++historyPos;
        }
        
        // Writes the current slot, new or reused; the counter starts at 0 for every push.
        historyFlags[currentIndex()] = (short) index;
        historyUrls[currentIndex()] = url;
        
        historyScroll[currentIndex()] = 0;
    }

    public final void setState(int value) {
        // Each state change clears pointer tracking and any queued pointer events, so a drag never
        // carries across states.
        beginFrame();
        
        if (value == SSTATUS) {
            previousState = state;
        }

        state = value;
        
        // paint on state change
        dirty = true;
    }

    /**
     * Returns false and changes nothing when the page is already shown and no reload is asked.
     * Otherwise stores the old page's values, builds and lays out the new page, restores its saved
     * values, sets up the carousel, records history, chooses the slide direction and requests its
     * images.
     */
    public final boolean showPage(String url, int index, boolean reload, boolean forward, boolean cached, boolean newEntry, int valuesIndex) {
        if (pageIndex == index && !reload) {
            return false;
        }
        
        // Clear key
        canvas.clearInput();
        lastKey = 0;
        
        // Save old values
        if (page != null) {
            // Uses pageIndex before it is changed, so the values go to the page being left.
            savedPageStates[pageIndex] = page.getValues();
        }

        pageIndex = index;
        
        // A reload drops the old page at once, so there is no slide partner.
        if (reload && page != null) {
            page.reset();
            page = null;
        }

        // Build page element hierarchy for new page
        if (DeckMIDlet.trialEnabled) {
            // Only with this flag is the old page kept for the sliding transition; otherwise it
            // goes back to the pool now.
            previousPage = page;
        } else if (page != null) {
            page.reset();
        }
        
        page = PooledNode.parse(elementData, pageIds[index], indexTable, imageNames, null);
        
        // Layout runs before focus and values are set, since those walk the finished tree.
        layoutPage(page);

        // Clear value indexes, focus first child
        resetFocusIndex(page);
        
        // Called for its side effect of pointing each container's value at its first focusable
        // child; the boolean result is not needed here.
        hasFocusable(page);
        
        // set values
        if (savedPageStates[index] != null) {
            // Applied after the focus reset so that saved selections override the defaults.
            page.setValues(savedPageStates[index]);
        }
        
        // bottom bar
        carousel = page.findByType(16);
        if (carousel != null) {
            // The carousel index from an action or openUrl applies only to fresh loads and is
            // consumed; cached loads keep the restored value.
            if (!cached && pendingScrollIndex != 0) {
                carousel.value = pendingScrollIndex;
                pendingScrollIndex = 0;
            }
            
            layoutCarouselRow(carousel);
        }
        
        pushHistory(url, newEntry, index);

        updateCarousel(page);
        
        // Moving forward starts the new page one screen to the right, backward one screen to the
        // left; the target is 0 either way.
        if (forward) {
            slideOffset = canvas.screenWidth;
            slideTarget = 0;
        } else {
            slideOffset = -canvas.screenWidth;
            slideTarget = 0;
        }
        
        // Requests images for the new tree before the cache loads bundled images.
        preloadImages(page);
        
        this.imageCache.loadBundled(this);
        
        return true;
    }
    
    /*
     * Waits for the result of a sent SMS and moves to the page it selects.
     */
    private final void pollSmsResult(int delta) {
        // Status 0 means no result yet, so the page stays and only the animation runs. Status 1
        // goes to the page in byte 1 of the pending element's param 0, any other status to the
        // page after it; param 0x0A00 gives page 10 on success and 11 on failure.
        int status = smsConnection.getStatus(smsMessageId);
        
        if (status != 0) {
            int value = focusElement.getParam(0);
            
            int gotoIndex;
            
            switch (status) {
            case 1:
                gotoIndex = value >> 8 & 0xff;
                break;
                
            default:
                gotoIndex = (value >> 8 & 0xff) + 1;
                System.err.println("SMS failure : " + status);
                break;
            }

            showPage(historyUrls[currentIndex()], gotoIndex, false, true, false, true, 0);
            
            focusElement = null;
            setState(STRANS);
        }
        
        canvas.updateAnimation(0, delta);

        dirty = true;
    }
    
    private final void tickTimers(int delta) {
        // Pointer events come first because they can dispatch keys, then easing, the slide, the
        // caption timer and finally the keys in a fixed order.
        pollPointerEvents();
        stepAnimations();
        
        if (DeckMIDlet.trialEnabled) {
            // transition slide
            if (slideOffset != slideTarget) {
                // Halves the gap each tick and snaps once half the gap is at most 1; from 240 the
                // offsets run 240, 120, 60, 30, 15, 7, 3, 0. Reaching the target frees the old
                // page.
                if (Math.abs((slideOffset - slideTarget) >> 1) <= 1) {
                    slideOffset = slideTarget;
                    
                    if (previousPage != null) {
                        previousPage.reset();
                        previousPage = null;
                    }
                } else {
                    slideOffset += (slideTarget - slideOffset) >> 1;
                }

                dirty = true;
            } else if (previousPage != null) {
                previousPage.reset();
                previousPage = null;

                dirty = true;
            }
        } else if (slideOffset != slideTarget) {
            // straight swap
            slideOffset = slideTarget;
            dirty = true;
        }
        
        // carousel captions drop away after a while
        if (animTimer > 0) {
            animTimer -= delta;

            // When the timer runs out every caption's target y becomes the screen height;
            // stepAnimations then slides them down and paintPage stops drawing them below the bar.
            if (animTimer <= 0 && carousel != null) {
                for (PooledNode item = carousel.firstChild; item != null; item = item.nextSibling) {
                    item.setParam(3, canvas.screenHeight);
                }
                dirty = true;
            }
        }
        
        // keyHeld grows every tick and handleKey resets it on a new press, so it measures the hold
        // time of lastKey.
        keyHeld += delta;
                    
        handleKey((byte) 1, delta);
        handleKey((byte) 6, delta);
        handleKey((byte) 8, delta);
        handleKey((byte) 2, delta);
        handleKey((byte) 5, delta);
        handleKey((byte) 29, delta);
        handleKey((byte) 27, delta);
        handleKey((byte) 21, delta);
    }
    
    /**
     * Fills three groups of status rows for SIDLESTATUS to draw and resets their scroll before
     * switching to it.
     */
    private final void buildStatusScreen() {
        statusLines = new String[3][];
        
        int l = Integer.parseInt(DeckMIDlet.getAppProperty2("JG-XP-L"));
        
        // A stored record, when present, is installed as override data from offset 0 before the
        // status values below are read.
        byte[] record = canvas.readStorage(0xfeedbee5);
        
        if (record != null) {
            BaseCanvas.overrideData = record;
            BaseCanvas.overrideOffset = 0;
        }
        
        statusLines[0] = new String[] {"Build", "0.1.2", "2009-04-17", "10:48:10"};
        statusLines[1] = new String[] {"Values", "L: " + Integer.toString(l), "G: " + Integer.toHexString(DeckMIDlet.getVersion()).toUpperCase(), "U: " + DeckMIDlet.getAppProperty2("JG-XP-UID"), "S: " + DeckMIDlet.getAppProperty2("JG-XP-MGX-S")};
        statusLines[2] = new String[] {"Other", "A: " + Integer.toHexString(BaseCanvas.nextStatusValue()).toUpperCase(), "B: " + Integer.toHexString(BaseCanvas.nextStatusValue()).toUpperCase(), "C: " + Integer.toHexString(BaseCanvas.nextStatusValue()).toUpperCase(), "D: " + Integer.toHexString(BaseCanvas.statusValue()).toUpperCase()};
        
        scrollOffset = 0;
        
        setState(SIDLESTATUS);
    }

    public final void tick(int delta) {
        // The status key sequence is watched only outside the status states, so keys used there do
        // not disturb it.
        ticks += delta;

        if (state != SCLOSESTATUS && state != SIDLESTATUS && state != SSTATUS) {
            if (canvas.isKeyHeld(statusKeySequence[statusKeyIndex])) {
                ++statusKeyIndex;
                if (statusKeyIndex >= statusKeySequence.length) {
                    statusKeyIndex = 0;
                    
                    // start the status screen
                    canvas.clearInput();
                    setState(SSTATUS);
                }
            } else if (canvas.isAnyKeyPressed()) {
                statusKeyIndex = 0;
            }
        }

        // The spinner in slot 12 advances in every state once glyphs is loaded.
        if (glyphs != null) {
            canvas.updateAnimation(12, delta);
        }
        
        switch (state) {
        case SIDLE:
        case SNET:
        case SCHECK:
            // keep the animation running
            canvas.updateAnimation(0, delta);
            dirty = true;
            
            // While a list action is pending its rows keep easing, since the page is painted in
            // this case.
            if (focusElement != null && focusElement.type == 10) {
                stepAnimations();
            }
            break;
            
        case STRANS:
            tickTimers(delta);
            break;
            
        case SHIST:
            if (canvas.isReady()) {
                setState(STRANS);
            }
            break;
            
        case SLOAD:
            canvas.updateAnimation(0, delta);
            dirty = true;
            break;
            
        case SOPEN:
            canvas.updateAnimation(0, delta);
            dirty = true;
            
            openScreen(MainCanvas.pending);
            break;
            
        case SEDIT:
            // Text received on the SMS connection while editing replaces the edited field and ends
            // editing; otherwise the state lasts until commandAction.
            if (smsConnection != null) {
                String data = smsConnection.takeText();
                
                if (data != null) {
                    fieldValues[editIndex] = data;
                    setState(STRANS);
                }
            }
            break;
            
        case SRESOURCES:
            loadResources(MainCanvas.pending);
            break;
            
        case SLAUNCH:
            // Lasts one tick: switches to the black cover state before minimizing.
            setState(SCOVER);
            canvas.minimize();
            break;
            
        case SSTATUS:
            buildStatusScreen();
            break;
            
        case SIDLESTATUS:
            // Key 16 closes the status screen through SCLOSESTATUS, which restores the saved state
            // on the next tick.
            if (canvas.hasKey(16)) {
                canvas.clearInput();
                setState(SCLOSESTATUS);
            }
            
            if (canvas.hasKey(1)) {
                scrollOffset += 4;
                dirty = true;
            }
            
            if (canvas.hasKey(6)) {
                scrollOffset -= 4;
                dirty = true;
            }
            break;
            
        case SCLOSESTATUS:
            statusLines = null;
            setState(previousState);
            break;
            
        case SSMS:
            pollSmsResult(delta);
            break;
            
        default:
            break;
        }
    }
    
    /*
     * Selects the font for a style code: the high bit picks a font by index, otherwise the top byte is the font.
     */
    public static final void applyFont(int code) {
        // With bitmap fonts the low 31 bits index bitmapFonts directly. Without them only indices 0
        // to 2 map to system fonts, and other indices leave the font unchanged.
        if (DeckMIDlet.bfEnabled) {
            // For example, 0x80000002 selects bitmapFonts[2] or, without bitmap fonts, system font
            // 5; 0x01000000 selects system font 1 in both modes.
            if ((code & 0x80000000) != 0) {
                canvas.setBitmapFont(bitmapFonts[code & 0x7fffffff]);
            } else {
                canvas.setFont(code >> 24);
            }
        } else if ((code & 0x80000000) != 0) {
            switch (code & 0x7fffffff) {
            case 0:
                canvas.setFont(0);
                break;
            case 1:
                canvas.setFont(4);
                break;
            case 2:
                canvas.setFont(5);
                break;
            default:
                break;
            }
        } else {
            canvas.setFont(code >> 24);
        }
    }
    
    private final void preloadImages(PooledNode parent) {
        // Image elements (type 4) need their param 0 image; carousel items (type 17) need both the
        // selected image in param 1 and the normal one in param 0.
        for (PooledNode child = parent.firstBottomUp(); child != null; child = child.nextBottomUp()) {
            if (child.type == 4) {
                ensureImage(child.getParam(0));
            } else if (child.type == 17) {
                ensureImage(child.getParam(1));
                ensureImage(child.getParam(0));
            }
        }
        
        // Requests every image ensureImage registered that the cache does not yet hold.
        imageCache.requestMissingImages();
    }
    
    private final void readImageTable(DataInputStream dis) throws IOException {
        // Each entry is a name and a width and height; sizes are capped at 240 by 320, and every
        // id starts at -1 so ensureImage requests it.
        short count = dis.readShort();
        imageIds = new int[count];
        imageNames = new String[count];
        imageWidths = new int[count];
        imageHeights = new int[count];
        
        for (int i = 0; i < count; ++i) {
            imageNames[i] = dis.readUTF();
            imageWidths[i] = Math.min(240, dis.readShort());
            imageHeights[i] = Math.min(320, dis.readShort());

            imageIds[i] = -1;
        }
    }
    
    private final void readCheckboxes(DataInputStream dis) throws IOException {
        // The count is read first; the states follow packed eight per byte with the lowest bit
        // first, then one label per state. With 10 states, two bytes are read and bits 0 and 1 of
        // the second give states 8 and 9.
        checkStates = new boolean[dis.readShort()];
        checkLabels = new String[checkStates.length];
        
        // states are packed eight to a byte
        for (int i = 0; i < checkStates.length; i += 8) {
            byte bits = dis.readByte();
            
            for (int j = i, limit = Math.min(i + 8, checkStates.length); j < limit; ++j) {
                checkStates[j] = (bits & (1 << (j - i))) != 0;
            }
        }
        
        for (int i = 0; i < checkLabels.length; ++i) {
            checkLabels[i] = dis.readUTF();
        }
    }
    
    private final void readSliders(DataInputStream dis) throws IOException {
        // Unlike checkboxes, each value byte is followed directly by its label.
        sliderValues = new byte[dis.readShort()];
        sliderLabels = new String[sliderValues.length];

        for (int i = 0; i < sliderValues.length; ++i) {
            sliderValues[i] = dis.readByte();
            sliderLabels[i] = dis.readUTF();
        }
    }
    
    private final void readLinks(DataInputStream dis) throws IOException {
        // The host count is a single byte and the path count a short.
        nativeHosts = new String[dis.readByte()];
        
        for (int i = 0; i < nativeHosts.length; ++i) {
            nativeHosts[i] = dis.readUTF();
        }
        
        nativePaths = new String[dis.readShort()];

        for (int i = 0; i < nativePaths.length; ++i) {
            nativePaths[i] = dis.readUTF();
        }
    }
    
    private final void readFields(DataInputStream dis) throws IOException {
        // Each record is label, initial value, constraints and maximum size.
        short count = dis.readShort();
        fieldLabels = new String[count];
        fieldValues = new String[count];
        fieldConstraints = new int[count];
        fieldSizes = new int[count];
        
        for (int i = 0; i < count; ++i) {
            fieldLabels[i] = dis.readUTF();
            fieldValues[i] = dis.readUTF();

            fieldConstraints[i] = dis.readInt();
            fieldSizes[i] = dis.readInt();
        }
    }
    
    private final void readIndexTable(DataInputStream dis) throws IOException {
        // Read as ints and passed unchanged to PooledNode.parse.
        short count = dis.readShort();
        indexTable = new int[count];

        for (int i = 0; i < count; ++i) {
            indexTable[i] = dis.readInt();
        }
    }
    
    private final void readPageIds(DataInputStream dis, int[][] fallbackValues) throws IOException {
        short count = dis.readShort();
        pageIds = new int[count];
        for (int i = 0; i < count; ++i) {
            pageIds[i] = dis.readInt();
        }
        
        // can init now that we know count
        if (fallbackValues == null) {
            // A given array of saved values from an earlier visit to this bundle replaces the
            // fresh one, so earlier selections return.
            savedPageStates = new int[count][];
        } else {
            savedPageStates = fallbackValues;
        }
    }
    
    private final void readElementData(DataInputStream dis) throws IOException {
        int size = dis.readInt();
        System.out.println("Loading elements " + size);
        
        // A negative size is rejected before anything is allocated.
        if (size < 0) {
            throw new IOException("Invalid element data size " + size);
        }
        
        // read in chunks so that memory grows only with the data actually present
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A size of 0 gives an empty buffer, skips the loop and yields an empty array; 2500 bytes
        // are read as 1024, 1024 and 452.
        byte[] buffer = new byte[Math.min(size, 1024)];
        int remaining = size;
        
        while (remaining > 0) {
            int n = Math.min(remaining, buffer.length);
            dis.readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            remaining -= n;
        }
        
        elementData = out.toByteArray();
    }

    /*
     * Reads a page bundle and shows its first page.
     */
    private final void loadPageFromStream(String url, DataInputStream dis, int[][] fallbackValues, boolean isCached, int index) {
        // The stream holds, in order: image table, text, checkboxes, sliders, links, fields, index
        // table, page ids and element data. A read failure is printed and loading goes on with
        // whatever was read; then the stream is closed, the node pool is set up and the page is
        // shown with reload and forward set.
        releaseCaches();
        
        // For a cached load the values stored for the current URL take precedence over the ones
        // passed in.
        if (isCached && currentUrl != null) {
            fallbackValues = (int[][]) pageStateCache.get(currentUrl);
        }
        
        try {
            readImageTable(dis);
            System.out.println("Loading text");
            
            text = (dis.readUTF() + canvas.getTextSuffix()).toCharArray();
            
            readCheckboxes(dis);
            readSliders(dis);
            readLinks(dis);
            readFields(dis);
            readIndexTable(dis);
            readPageIds(dis, fallbackValues);
            readElementData(dis);
            
            System.out.println("Available " + dis.available());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        if (page != null) {
            page.reset();
            page = null;
        }
        
        // Any pending element belonged to the old bundle.
        focusElement = null;
        
        PooledNode.initPool(MainCanvas.pending);
        
        // Reload forces the build even when index equals the old pageIndex; the pending fields
        // come from the last openUrl that did not skip history.
        showPage(url, index, true, true, isCached, pendingNewEntry, pendingValuesIndex);
        
        setState(STRANS);
    }

    public final void openUrl(String url, int index, boolean cached, boolean newEntry, int scroll, int valuesIndex) {
        // Before leaving, the current page's values are stored and the bundle's value array is
        // filed under the current history URL, unless the page shown came from a bundle that skips
        // history.
        if (page != null && !skipHistory) {
            savedPageStates[pageIndex] = page.getValues();
            pageStateCache.put(historyUrls[currentIndex()], savedPageStates);
        }
        
        // Decided before loading, and read again by the next openUrl.
        skipHistory = url.equals("jar/" + MainCanvas.resourcePrefix + "r") || url.equals("jar/" + MainCanvas.resourcePrefix + "n");
        
        if (!skipHistory) {
            pendingScrollIndex = scroll;
            pendingValuesIndex = valuesIndex;
            currentUrl = url;
            pendingNewEntry = newEntry;
        }
        
        // jar/ URLs load at once from the application resources; net/ URLs load from pageCache
        // when cached and present, and otherwise send a request and wait in SNET until
        // openCachedPage runs. Other prefixes do nothing. For jar/abc the resource is /abc and the
        // page is recorded as jar/abc.
        if (url.startsWith("jar/")) {
            String dataName = url.substring("jar/".length());

            String path = "/" + dataName;
            
            setState(SIDLE);
            
            try {
                DataInputStream dis = new DataInputStream(canvas.getClass().getResourceAsStream(path));

                loadPageFromStream("jar" + path, dis, (int[][]) pageStateCache.get(url), cached, index);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (url.startsWith("net/")) {
            if (cached && pageCache.containsKey(url)) {
                // The cache keeps compressed bytes, so each use inflates them again.
                loadPageFromStream(url, new DataInputStream(new ByteArrayInputStream(canvas.inflate((byte[]) pageCache.get(url)))), (int[][]) pageStateCache.get(url), cached, index);
            } else {
                String sub = url.substring("net/".length());
                System.out.println("Url loading " + sub);

                setState(SNET);
                DeckMIDlet.screen.sendRequest((byte) 0, sub.getBytes(), false, index, cached);
            }
        }
    }
    
    /*
     * Called when a requested page bundle has arrived.
     */
    public final void openCachedPage(byte[] data, int index, boolean cached) {
        // Stores the compressed reply under the URL of the request before inflating it, so a later
        // cached openUrl finds it; saved values then come only from the cached-load lookup in
        // loadPageFromStream.
        pageCache.put(currentUrl, data);
        
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(canvas.inflate(data)));

        loadPageFromStream(currentUrl, dis, null, cached, index);
    }
    
    public final void layoutPage(PooledNode page) {
        // Order matters: preferred and minimum sizes come first, widths are given top down, text
        // is wrapped to those widths, sizes are measured again with wrapped text heights, heights
        // are given, and finally positions are set. Wrapping before widths exist would break lines
        // at the wrong width.
        measureContent(page, false);
        measureWidths(page);

        wrapText(page);
        measureContent(page, true);
        measureHeights(page);

        positionChildren(page);
    }
    
    public final void relayoutPage(PooledNode page) {
        // wrapText only wraps text nodes without children, so their old line nodes are removed
        // first to make it wrap again at the new widths.
        for (PooledNode node = page.firstTopDown(); node != null; node = node.nextTopDown()) {
            if (node.type == 5) {
                node.clearChildren();
            }
        }
        
        beginFrame();
        layoutPage(page);
        
        updateCarousel(page);
    }
    
    public final void positionChildren(PooledNode root) {
        // offset children for alignment
        for (PooledNode item = root.firstTopDown(); item != null; item = item.nextTopDown()) {
            if (item == page) {
                item.setX(0);
                item.setY(0);
            }
            
            if (item.firstChild == null) {
                continue;
            }
            
            switch (item.type) {
            case 2:
            case 8:
            case 10: {
                // vertical stacking
                int offset = 0;
                // Lists (types 8 and 10) keep a strip on the right for the arrow sprite, so rows
                // align within the width minus that sprite and 12 pixels.
                int available = item.getWidth();
                
                if (item.type == 10 || item.type == 8) {
                    available = item.getWidth() - (spritesheets[13].width + 4 + 8);
                }

                for (PooledNode row = item.firstChild; row != null; row = row.nextSibling) {
                    // Rows stack with each top margin added; a row wider at minimum than its
                    // assigned width is aligned by that minimum. Centring example: available 200,
                    // width 100, margins 4 and 6 give x (200 - 110) >> 1 = 45.
                    int nextOffset = offset + (row.spacing >> 16 & 0xff);

                    if (row.getMinWidth() > row.getWidth()) {
                        if ((row.flags & 1) != 0) {
                            row.setX(row.spacing >> 0 & 0xff);
                        } else if ((row.flags & 2) != 0) {
                            row.setX((available - (row.getMinWidth() + (row.spacing >> 0 & 0xff) + (row.spacing >> 8 & 0xff))) >> 1);
                        } else {
                            row.setX(available - row.getMinWidth());
                        }
                    } else if ((row.flags & 1) != 0) {
                        row.setX(row.spacing >> 0 & 0xff);
                    } else if ((row.flags & 2) != 0) {
                        row.setX((available - (row.getWidth() + (row.spacing >> 0 & 0xff) + (row.spacing >> 8 & 0xff))) >> 1);
                    } else {
                        row.setX(available - (row.getWidth() + (row.spacing >> 8 & 0xff)));
                    }
                    
                    row.setY(nextOffset);
                    
                    offset = nextOffset + (row.getHeight() + (row.spacing >> 24 & 0xff));
                }
                
                break;
            }
                
            case 3: {
                // horizontal stacking
                int offset = 0;
                
                // Columns sit side by side from x 0 with their left and right margins, each
                // aligned vertically inside the row's height.
                for (PooledNode column = item.firstChild; column != null; column = column.nextSibling) {
                    int nextOffset = offset + (column.spacing >> 0 & 0xff);
                    
                    if (column.getMinHeight() > column.getHeight()) {
                        if ((column.flags & 8) != 0) {
                            column.setY(column.spacing >> 16 & 0xff);
                        } else if ((column.flags & 0x10) != 0) {
                            column.setY((item.getHeight() - (column.getMinHeight() + (column.spacing >> 16 & 0xff) + (column.spacing >> 24 & 0xff))) >> 1);
                        } else {
                            column.setY(item.getHeight() - column.getMinHeight());
                        }
                    } else if ((column.flags & 8) != 0) {
                        column.setY(column.spacing >> 16 & 0xff);
                    } else if ((column.flags & 0x10) != 0) {
                        column.setY((item.getHeight() - (column.getHeight() + (column.spacing >> 16 & 0xff) + (column.spacing >> 24 & 0xff))) >> 1);
                    } else {
                        column.setY(item.getHeight() - (column.getHeight() + (column.spacing >> 24 & 0xff)));
                    }
                    
                    column.setX(nextOffset);
                    
                    offset = nextOffset + (column.getWidth() + (column.spacing >> 8 & 0xff));
                }
                
                break;
            }
            
            // Text nodes are skipped because wrapText already placed their lines.
            case 5:
                break;
                
            default:
                // Other containers overlay their children, each aligned on its own inside the
                // parent box.
                for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                    if ((child.flags & 1) != 0) {
                        child.setX(child.spacing >> 0 & 0xff);
                    } else if ((child.flags & 2) != 0) {
                        child.setX((item.getWidth() - (child.getWidth() + (child.spacing >> 0 & 0xff) + (child.spacing >> 8 & 0xff))) >> 1);
                    } else {
                        child.setX(item.getWidth() - (child.getWidth() + (child.spacing >> 8 & 0xff)));
                    }
                    
                    if ((child.flags & 8) != 0) {
                        child.setY(child.spacing >> 16 & 0xff);
                    } else if ((child.flags & 0x10) != 0) {
                        child.setY((item.getHeight() - (child.getHeight() + (child.spacing >> 16 & 0xff) + (child.spacing >> 24 & 0xff))) >> 1);
                    } else {
                        child.setY(item.getHeight() - (child.getHeight() + (child.spacing >> 24 & 0xff)));
                    }
                }
                
                break;
            }
        }
    }
    
    public final void measureWidths(PooledNode root) {
        // Top down: the page gets the screen width when flag 0x80 is set, else its preferred width
        // up to the screen. Every node then loses its left and right margins, so the width left is
        // what its children can use.
        for (PooledNode item = root.firstTopDown(); item != null; item = item.nextTopDown()) {
            if (item == page) {
                if ((item.flags & 0x80) != 0) {
                    // page consumes all space
                    item.setWidth(canvas.screenWidth);
                } else {
                    // page is as small as possible
                    item.setWidth(Math.min(canvas.screenWidth, item.getPrefWidth()));
                }
            }
            
            item.setWidth(item.getWidth() - ((item.spacing >> 0 & 0xff) + (item.spacing >> 8 & 0xff)));
            
            if (item.firstChild == null) {
                continue;
            }
            
            switch (item.type) {
            case 0:
            case 1:
            case 2:
            case 7:
            case 16:
            case 17:
                // Children of these types take the parent's width with flag 0x80 and otherwise
                // their preferred width up to it.
                for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                    if ((child.flags & 0x80) != 0) {
                        child.setWidth(item.getWidth());
                    } else {
                        child.setWidth(Math.min(item.getWidth(), child.getPrefWidth()));
                    }
                }
                
                break;
                
            case 3: {
                // A row has three cases: preferred widths fit, only minimums fit, or neither.
                // freeWidth is the room left at preferred sizes and totalGrowth the room left at
                // minimums.
                int freeWidth = item.getWidth();
                int totalGrowth = freeWidth;
                
                for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                    freeWidth -= child.getPrefWidth();
                    totalGrowth -= child.getMinWidth();
                }
                
                // When preferred widths fit, flagged children share the leftover equally; the
                // division only runs for a flagged child, so dynamics is at least 1 there. Width
                // 200 with prefs 60 and 80, the second flagged, gives 60 and 140.
                if (freeWidth >= 0) {
                    int dynamics = 0;
                    
                    for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                        if ((child.flags & 0x80) != 0) {
                            ++dynamics;
                        }
                    }
                    
                    // leftover gets spread between dynamics
                    for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                        child.setWidth(Math.min(item.getWidth(), child.getPrefWidth()));
                        
                        if ((child.flags & 0x80) != 0) {
                            child.setWidth(child.getWidth() + freeWidth / dynamics);
                        }
                    }
                    break;
                }
                
                if (totalGrowth > 0) {
                    // shrink all proportionally, from preferred size
                    int total = 0;
                    for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                        total += child.getPrefWidth() - child.getMinWidth();
                    }
                    
                    // Here preferred sizes overflow but minimums fit, so total is positive. The
                    // room above the minimums is shared in proportion to each child's range, in
                    // 1/1024 steps with rounding. Width 100 with min/pref 20/60 and 30/70:
                    // fraction 51200/80 = 640, giving 20 + 25 = 45 and 30 + 25 = 55.
                    int fraction = (totalGrowth << 10) / total;
                    for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                        child.setWidth(child.getMinWidth() + ((fraction * (child.getPrefWidth() - child.getMinWidth()) + 512) >> 10));
                    }
                    break;
                }
                
                // fixed items take their minimum, the rest share what is left
                int total = 0;
                // Even minimums overflow: leaf children take their minimum and text, column and
                // row children split what is left equally, or are left unchanged when nothing
                // remains.
                int flexible = 0;
                
                for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                    if (child.type != 5 && child.type != 2 && child.type != 3) {
                        child.setWidth(child.getMinWidth());
                        total += child.getMinWidth();
                    } else {
                        ++flexible;
                    }
                }
                
                if (flexible > 0 && total < item.getWidth()) {
                    int share = (item.getWidth() - total) / flexible;
                    for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                        if (child.type == 5 || child.type == 2 || child.type == 3) {
                            child.setWidth(share);
                        }
                    }
                }

                break;
            }
 
            case 8:
            case 10:
                for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                    // List rows get the list width minus the arrow strip.
                    child.setWidth(item.getWidth() - (spritesheets[13].width + 4 + 8));
                }
                break;
                
            default:
                break;
            }
        }
    }
    
    public static final void measureHeights(PooledNode root) {
        // Static, so it reads the shared canvas and spritesheets. The root (type 0) is forced to
        // the screen size above the bottom bar, and each node loses its top and bottom margins
        // before sizing its children.
        for (PooledNode item = root.firstTopDown(); item != null; item = item.nextTopDown()) {
            if (item.type == 0) {
                // page background is full size
                item.setWidth(canvas.screenWidth);
                item.setHeight(canvas.screenHeight - spritesheets[5].height);
            }
            
            item.setHeight(item.getHeight() - ((item.spacing >> 16 & 0xff) + (item.spacing >> 24 & 0xff)));
            
            if (item.firstChild == null) {
                continue;
            }
            
            switch (item.type) {
            case 0:
            case 3:
            case 7:
            case 16:
            case 17:
                for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                    if ((child.flags & 0x40) != 0) {
                        child.setHeight(item.getHeight());
                    } else {
                        child.setHeight(Math.min(item.getHeight(), child.getPrefHeight()));
                    }
                }
                break;
                
            case 1: {
                PooledNode child = item.firstChild;
                
                // A scroll pane sizes only its first child: if it fits, its preferred height or
                // the full pane with flag 0x40; if only its minimum fits, the pane height; else
                // its preferred height, taller than the pane, which dispatchKey can then scroll.
                if (child.getPrefHeight() <= item.getHeight()) {
                    if ((child.flags & 0x40) != 0) {
                        child.setHeight(item.getHeight());
                        break;
                    }
                    child.setHeight(child.getPrefHeight());
                    break;
                }
                
                if (child.getMinHeight() <= item.getHeight()) {
                    child.setHeight(item.getHeight());
                    break;
                }
                
                child.setHeight(child.getPrefHeight());
                break;
            }
                
            case 2: {
                // Same three cases as rows in measureWidths, applied to heights with flag 0x40
                // marking children that grow.
                int freeHeight = item.getHeight();
                int totalGrowth = freeHeight;
                
                for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                    freeHeight -= child.getPrefHeight();
                    totalGrowth -= child.getMinHeight();
                }
                
                if (freeHeight >= 0) {
                    int dynamics = 0;
                    
                    for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                        if ((child.flags & 0x40) != 0) {
                            ++dynamics;
                        }
                    }
                    
                    // leftover gets spread between dynamics
                    for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                        child.setHeight(Math.min(item.getHeight(), child.getPrefHeight()));
                        
                        if ((child.flags & 0x40) != 0) {
                            child.setHeight(child.getHeight() + freeHeight / dynamics);
                        }
                    }
                    break;
                }
                
                if (totalGrowth > 0) {
                    // shrink all proportionally, from preferred size
                    int total = 0;
                    for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                        total += child.getPrefHeight() - child.getMinHeight();
                    }
                    
                    int fraction = (totalGrowth << 10) / total;
                    for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                        child.setHeight(child.getMinHeight() + ((fraction * (child.getPrefHeight() - child.getMinHeight()) + 512) >> 10));
                    }
                    break;
                }
                
                // shrink to absolute minimum size
                for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                    // When even minimum heights overflow, every child keeps its minimum and the
                    // column extends past its parent.
                    child.setHeight(child.getMinHeight());
                }

                break;
            }
                
            case 8:
            case 10:
                for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                    // List rows keep their preferred height unless flag 0x40 makes them fill the
                    // list.
                    if ((child.flags & 0x40) != 0) {
                        child.setHeight(item.getHeight());
                    } else {
                        child.setHeight(child.getPrefHeight());
                    }
                }
                
                break;
                
            default:
                break;
            }
        }
    }
    
    final void wrapText(PooledNode root) {
        // Only text nodes without line children are wrapped. Params 0 and 1 are the text range, 2
        // the padding on each side and 3 the font code. Line child nodes are added with
        // PooledNode.addNode and the widest line raises the minimum width.
        for (PooledNode item = root.firstTopDown(); item != null; item = item.nextTopDown()) {
            if (item.type == 5 && item.firstChild == null) {
                // compute line break positions
                int start = item.getParam(0);
                int end = item.getParam(0);

                // The usable line width excludes the padding on both sides.
                int lineWidth = item.getWidth() - (item.getParam(2) << 1);
                
                applyFont(item.getParam(3));
                
                // Each pass reads one word from end up to the next space or the end of the range;
                // the loop runs while end is at most param 1, so setting end past it ends
                // wrapping.
                while (end <= item.getParam(1)) {
                    int wordStart = end;
                    while (end < item.getParam(1) && text[end] != ' ') {
                        ++end;
                    }
                    
                    // A word wider than the line breaks at the last '@' inside it, or failing that
                    // is cut by the scan below.
                    if (canvas.charsWidth(text, wordStart, end - wordStart) > lineWidth) {
                        int breakPoint = -1;
                        
                        // '@' marks a preferred break point
                        for (int i = wordStart; i < end; ++i) {
                            if (text[i] == '@') {
                                breakPoint = i;
                            }
                        }
                        
                        if (breakPoint >= 0) {
                            end = breakPoint;
                        } else {
                            // no space on this line, force break at the furthest fitting character
                            int i;
                            // The scan stops at the first length that reaches the line width; end
                            // falls one character before that point but never before the word
                            // start.
                            for (i = wordStart; i < item.getParam(1) && canvas.charsWidth(text, wordStart, Math.min(i, item.getParam(1)) - wordStart) < lineWidth; ++i) {
                            }
                            
                            end = Math.max(i - 1, wordStart);
                            
                            // the words already on the line keep a line of their own
                            if (start < wordStart) {
                                // Text gathered before the long word becomes its own line, and the
                                // long word starts the next.
                                PooledNode.addNode(item, start, wordStart, item.getParam(3));
                                item.setMinWidth(Math.max(item.getMinWidth(), canvas.charsWidth(text, start, wordStart - start)));
                            }
                            start = wordStart;
                        }
                    }
                    
                    // While the line plus this word fits and text remains, the following space
                    // joins the line and the next word is read; otherwise the line is emitted.
                    if (canvas.charsWidth(text, start, end - start) < lineWidth && end != item.getParam(1)) {
                        // the line still has room
                        if (end < item.getParam(1) && text[end] == ' ') {
                            ++end;
                        }
                    } else {
                        if (end == item.getParam(1)) {
                            // extract last item
                            if (canvas.charsWidth(text, start, end - start) > lineWidth) {
                                // At the end, if the rest is too wide, the last word is put on a
                                // line of its own; otherwise the rest forms one line.
                                PooledNode.addNode(item, start, Math.max(start, wordStart), item.getParam(3));
                                item.setMinWidth(Math.max(item.getMinWidth(), canvas.charsWidth(text, start, Math.max(start, wordStart) - start)));

                                PooledNode.addNode(item, wordStart, item.getParam(1), item.getParam(3));
                                item.setMinWidth(Math.max(item.getMinWidth(), canvas.charsWidth(text, wordStart, item.getParam(1) - wordStart)));
                            } else {
                                PooledNode.addNode(item, start, item.getParam(1), item.getParam(3));
                                item.setMinWidth(Math.max(item.getMinWidth(), canvas.charsWidth(text, start, end - start)));
                            }
                        } else {
                            PooledNode.addNode(item, start, Math.max(start, wordStart), item.getParam(3));
                            item.setMinWidth(Math.max(item.getMinWidth(), canvas.charsWidth(text, start, Math.max(start, wordStart) - start)));
                        }
                        
                        // Past the last character the outer loop is ended.
                        if (end >= item.getParam(1)) {
                            end = item.getParam(1) + 1;
                            continue;
                        }
                        
                        // skip past space
                        for (start = wordStart; text[start] == ' ' && start < item.getParam(1); ++start) {
                        }
                        
                        end = start;
                    }
                }
                
                // Height starts at the top padding, each line is stacked below, and the bottom
                // padding is added after the loop. Three lines of a 16 pixel font with padding 2
                // give 52.
                item.setHeight(item.getParam(2));
                
                for (PooledNode line = item.firstChild; line != null; line = line.nextSibling) {
                    line.setWidth(canvas.charsWidth(text, line.getParam(0), line.getParam(1) - line.getParam(0)));
                    line.setHeight(canvas.getFontHeight());
                    line.setY(item.getHeight());
                    
                    item.setHeight(item.getHeight() + line.getHeight());
                    
                    // Flag 2 centres each line, flag 4 puts it against the right padding, else it
                    // starts at the left padding.
                    if ((item.flags & 2) != 0) {
                        line.setX((item.getWidth() - line.getWidth()) >> 1);
                    } else if ((item.flags & 4) != 0) {
                        line.setX(item.getWidth() - (line.getWidth() + item.getParam(2)));
                    } else {
                        line.setX(item.getParam(2));
                    }
                }
                
                item.setHeight(item.getHeight() + item.getParam(2));
                
                // Fixes preferred and minimum height to the wrapped height, so the second
                // measureContent pass sees it.
                item.setPrefHeight(item.getHeight());
                item.setMinHeight(item.getHeight());
            }
        }
    }
    
    public final void measureContent(PooledNode root, boolean wrapped) {
        // compute preferred and minimum sizes bottom up
        for (PooledNode item = root.firstBottomUp(); item != null; item = item.nextBottomUp()) {
            // Bottom up, so children are finished before their parents. Flags 0x200 and 0x100 zero
            // the width and height totals before summing; without them the totals start from the
            // node's stored sizes.
            if (item.firstChild != null) {
                if ((item.flags & 0x200) != 0) {
                    item.setPrefWidth(0);
                    item.setMinWidth(0);
                }
                
                if ((item.flags & 0x100) != 0) {
                    item.setPrefHeight(0);
                    item.setMinHeight(0);
                }
                
                for (PooledNode child = item.firstChild; child != null; child = child.nextSibling) {
                    switch (item.type) {
                    // A scroll pane takes its child's preferred size but needs only 24 pixels of
                    // height, since it can scroll.
                    case 1:
                        item.setPrefWidth(child.getPrefWidth());
                        item.setPrefHeight(child.getPrefHeight());
                        item.setMinWidth(Math.max(child.getMinWidth(), item.getMinWidth()));
                        item.setMinHeight(24);
                        break;
                        
                    case 2:
                        item.setPrefWidth(Math.max(child.getPrefWidth(), item.getPrefWidth()));
                        item.setMinWidth(Math.max(child.getMinWidth(), item.getMinWidth()));
                        item.setPrefHeight(item.getPrefHeight() + child.getPrefHeight());
                        item.setMinHeight(item.getMinHeight() + child.getMinHeight());
                        break;
                        
                    case 3:
                        item.setPrefHeight(Math.max(child.getPrefHeight(), item.getPrefHeight()));
                        item.setMinHeight(Math.max(child.getMinHeight(), item.getMinHeight()));
                        item.setPrefWidth(item.getPrefWidth() + child.getPrefWidth());
                        item.setMinWidth(item.getMinWidth() + child.getMinWidth());
                        break;
                        
                    case 7:
                        item.setPrefWidth(Math.max(child.getPrefWidth(), item.getPrefWidth()));
                        item.setMinWidth(Math.max(child.getMinWidth(), item.getMinWidth()));
                        item.setPrefHeight(item.getPrefHeight() + child.getPrefHeight());
                        item.setMinHeight(Math.max(child.getMinHeight(), item.getMinHeight()));
                        break;
                        
                    case 8:
                    case 10:
                        item.setPrefWidth(Math.max(child.getPrefWidth() + (spritesheets[13].width + 4) + 8, item.getPrefWidth()));
                        item.setMinWidth(Math.max(child.getMinWidth() + (spritesheets[13].width + 4) + 8, item.getMinWidth()));
                        
                        // only the first row counts at full size
                        if (child == item.firstChild) {
                            // A list counts only its first row at full preferred height and the
                            // others at their minimum height.
                            item.setPrefHeight(item.getPrefHeight() + child.getPrefHeight());
                        } else {
                            item.setPrefHeight(item.getPrefHeight() + child.getMinHeight());
                        }
                        
                        item.setMinHeight(item.getMinHeight() + child.getMinHeight());
                        break;
                        
                    case 16:
                    case 17:
                        item.setPrefWidth(Math.max(child.getPrefWidth(), item.getPrefWidth()));
                        item.setMinWidth(Math.max(child.getMinWidth(), item.getMinWidth()));
                        item.setPrefHeight(item.getPrefHeight() + child.getPrefHeight());
                        item.setMinHeight(Math.max(child.getMinHeight(), item.getMinHeight()));
                        break;
                        
                    default:
                        break;
                    }
                }
            }
            
            switch (item.type) {
            case 0:
                item.setPrefWidth(canvas.screenWidth);
                item.setMinWidth(canvas.screenWidth);
                item.setPrefHeight(canvas.screenHeight - spritesheets[5].height);
                item.setMinHeight(canvas.screenHeight - spritesheets[5].height);
                break;
                
            case 4:
                item.setPrefWidth(getItemWidth(item.getParam(0)));
                item.setMinWidth(getItemWidth(item.getParam(0)));
                item.setPrefHeight(getItemHeight(item.getParam(0)));
                item.setMinHeight(getItemHeight(item.getParam(0)));
                break;
                
            case 5:
                // Text is measured only on the first pass; after wrapping, wrapText has already
                // fixed its sizes.
                if (!wrapped) {
                    applyFont(item.getParam(3));

                    item.setPrefWidth(canvas.charsWidth(text, item.getParam(0), item.getParam(1) - item.getParam(0)));
                    item.setMinWidth(0);
                    
                    // Scans words to find the widest one, which becomes the minimum width, as no
                    // line can be narrower than one word.
                    int last = item.getParam(0);
                    int line = item.getParam(0);
                    
                    // the widest word is the minimum width
                    while (line <= item.getParam(1)) {
                        while (line < item.getParam(1) && text[line] != ' ') {
                            ++line;
                        }
                        
                        item.setMinWidth(Math.max(item.getMinWidth(), canvas.charsWidth(text, last, line - last)));

                        if (line >= item.getParam(1)) {
                            line = item.getParam(1) + 1;
                        } else {
                            // skip past space
                            for (last = line; text[last] == ' ' && last < item.getParam(1); ++last) {
                            }
                            
                            line = last;
                        }
                    }
                    
                    item.setPrefWidth(item.getPrefWidth() + (item.getParam(2) << 1));
                    item.setMinWidth(item.getMinWidth() + (item.getParam(2) << 1));
                    
                    // Since + binds tighter than <<, this is (font height + padding) doubled: a 16
                    // pixel font with padding 2 gives 36.
                    item.setPrefHeight(canvas.getFontHeight() + item.getParam(2) << 1);
                    item.setMinHeight(canvas.getFontHeight() + item.getParam(2) << 1);
                }
                break;
                
            case 13: {
                int width = iconImages[1].getWidth();
                int height = iconImages[1].getHeight();
                
                item.setPrefWidth(width);
                item.setMinWidth(width);
                item.setPrefHeight(height);
                item.setMinHeight(height);
                break;
            }
                
            case 14: {
                int width = iconImages[1].getWidth();
                int height = iconImages[1].getHeight();
                
                // Five star icons side by side, measured as five times the width of iconImages[1].
                item.setPrefWidth(width * 5);
                item.setMinWidth(width * 5);
                item.setPrefHeight(height);
                item.setMinHeight(height);
                break;
            }
                
            case 15: {
                // A field is as wide as fieldSizes characters of 'm' in its font, so size 8 is
                // measured as mmmmmmmm.
                applyFont(item.getParam(1) | 0x80000000);
                
                // sized for the widest possible content
                char[] buffer = new char[fieldSizes[item.getParam(0)]];
                for (int k = 0; k < buffer.length; ++k) {
                    buffer[k] = 'm';
                }
                
                int width = canvas.charsWidth(buffer, 0, buffer.length);
                item.setPrefWidth(width);
                item.setMinWidth(width);
                item.setPrefHeight(canvas.getFontHeight());
                item.setMinHeight(canvas.getFontHeight());
                break;
            }
                
            case 21: {
                int width = 0;
                int height = 0;

                if (style == 1) {
                    width = iconImages[4].getWidth();
                    height = iconImages[4].getHeight();
                } else if (style == 0) {
                    width = iconImages[5].getWidth();
                    height = iconImages[5].getHeight();
                }
                
                item.setPrefWidth(width);
                item.setMinWidth(width);
                item.setPrefHeight(height);
                item.setMinHeight(height);
                break;
            }
                
            default:
                break;
            }

            // spacing holds left, right, top and bottom margins, a byte each
            int margins = item.spacing;
            
            // Margins are added to both sizes here and subtracted again in measureWidths and
            // measureHeights.
            item.setPrefWidth(item.getPrefWidth() + ((margins >> 0 & 0xff) + (margins >> 8 & 0xff)));
            item.setMinWidth(item.getMinWidth() + ((margins >> 0 & 0xff) + (margins >> 8 & 0xff)));
            
            item.setPrefHeight(item.getPrefHeight() + ((margins >> 16 & 0xff) + (margins >> 24 & 0xff)));
            item.setMinHeight(item.getMinHeight() + ((margins >> 16 & 0xff) + (margins >> 24 & 0xff)));
        }
    }
    
    static final void resetFocusIndex(PooledNode top) {
        // Containers point at their first child and leaves get -1.
        for (PooledNode node = top.firstTopDown(); node != null; node = node.nextTopDown()) {
            if (node.firstChild != null) {
                node.value = 0;
            } else {
                node.value = -1;
            }
        }
    }
    
    /*
     * Focuses the first child that can take focus.
     */
    final boolean hasFocusable(PooledNode top) {
        // Recurses into every child before testing hasChoice, so all subtrees get their value set,
        // while this node's value becomes the index of the first child that reported true. A node
        // with no such child reports whether it is visible.
        boolean hasChoice = false;
        PooledNode node = top.firstChild;
        int index = 0;
        
        while (node != null) {
            if (hasFocusable(node) && !hasChoice) {
                top.value = index;
                hasChoice = true;
            }
            
            node = node.nextSibling;
            ++index;
        }
        
        if (hasChoice) {
            return true;
        }
        
        return top.isVisible();
    }
    
    public final void handleKey(byte code, int delta) {
        // A new press dispatches once for each press the canvas recorded; a held key dispatches
        // again only at repeat points. Keys 27 and 21 fall back to key 8 when nothing took them.
        boolean consumed = false;
        
        // Releasing the key being tracked clears lastKey, so pressing it again counts as a new
        // press.
        if (canvas.wasKeyReleased(code) && lastKey == code) {
            lastKey = 0;
        }
        
        if (canvas.hasKey(code) || canvas.isKeyHeld(code)) {
            if (lastKey != code) {
                lastKey = code;
                keyHeld = 0;
                
                int times = canvas.getPressCount(code);
                for (int i = 0; i < times; ++i) {
                    consumed = consumed || dispatchKey(page, code) == Integer.MAX_VALUE;
                }
            } else if (isRepeatTrigger(code, keyHeld, delta)) {
                consumed = consumed || dispatchKey(page, code) == Integer.MAX_VALUE;
            }
            
            if (code == 27 && !consumed) {
                consumed = dispatchKey(page, 8) == Integer.MAX_VALUE;
            }
            
            if (code == 21 && !consumed) {
                consumed = dispatchKey(page, 8) == Integer.MAX_VALUE;
            }
        }
        
        // Consumed keys 8, 27, 29 and 21 are released at once so they do not fire again on the
        // next tick.
        if ((code == 8 || code == 27 || code == 29 || code == 21) && consumed) {
            canvas.keyReleased(code);
        }
    }
    
    public static final boolean isRepeatTrigger(int code, int keyHeld, int delta) {
        // A held key repeats on the tick in which its hold time crosses one of the thresholds and
        // on every tick from 1200 ms on. With 50 ms ticks, hold 300 (was 250) fires and 350 does
        // not.
        if (code != 27 && code != 29 && code != 8) {
            // determine exact repeat point
            for (int i = 0; i < repeatThresholds.length; ++i) {
                if (keyHeld >= repeatThresholds[i] && keyHeld - delta < repeatThresholds[i]) {
                    return true;
                }
            }
            
            if (keyHeld >= repeatThresholds[repeatThresholds.length - 1]) {
                return true;
            }
            
            return false;
        }
        
        // these keys never repeat
        canvas.keyReleased(code);
        
        return false;
    }
    
    public final void updateCarousel(PooledNode root) {
        // Snaps the current scroll, extent and cursor of panels and carousels to their targets, so
        // a new layout shows without easing; type 17 captions jump to their target y, and scrollX
        // to scrollBase.
        for (PooledNode item = root.firstTopDown(); item != null; item = item.nextTopDown()) {
            switch (item.type) {
            case 7:
                computeColumnOffsets(item);
                
                item.setScroll(item.getScrollTarget());
                item.setExtent(item.getExtentTarget());
                item.setCursor(item.getCursorTarget());
                break;

            case 16:
                layoutCarouselRow(item);
                
                item.setScroll(item.getScrollTarget());
                item.setExtent(item.getExtentTarget());
                item.setCursor(item.getCursorTarget());
                
                scrollX = scrollBase;
                break;
                
            case 17:
                item.setParam(2, item.getParam(3));
                break;
                
            default:
                break;
            }
        }
    }
    
    public final void stepAnimations() {
        // Eases current values toward targets every tick in STRANS; lists copy their extent to
        // paintedExtent, which paintListRows and paintScrollPanel add up as row heights.
        for (PooledNode item = page.firstBottomUp(); item != null; item = item.nextBottomUp()) {
            switch (item.type) {
            case 1:
            case 7:
            case 8:
            case 10:
            case 16:
                item.scrollCurrent = approach(item.scrollCurrent, item.scrollTarget);
                item.extentCurrent = approach(item.extentCurrent, item.extentTarget);
                item.cursorCurrent = approach(item.cursorCurrent, item.cursorTarget);
                
                if (item.type != 8 && item.type != 10) {
                    break;
                }
                
                item.paintedExtent = item.extentCurrent;
                break;
               
            case 17:
                // Captions move toward param 3: upward by halving the gap, downward by 2 pixels
                // per tick.
                if (item.getParam(2) != item.getParam(3)) {
                    if (item.getParam(2) - item.getParam(3) > 0) {
                        // fast slide up
                        if (Math.abs((item.getParam(2) - item.getParam(3)) >> 1) <= 1) {
                            item.setParam(2, item.getParam(3));
                        } else {
                            item.setParam(2, item.getParam(2) + ((item.getParam(3) - item.getParam(2)) >> 1));
                        }
                    } else {
                        // slow slide down
                        item.setParam(2, item.getParam(2) + 2);
                    }
                    
                    dirty = true;
                }
                break;
               
            default:
                break;
            }
        }

        scrollX = approach(scrollX, scrollBase);
    }

    private final int approach(int value, int target) {
        // With the flag set the value halves the gap and snaps when half the gap is at most 1, as
        // in the page slide; without it, it jumps. Any change sets dirty.
        if (value != target) {
            if (DeckMIDlet.trialEnabled) {
                if (Math.abs((value - target) >> 1) <= 1) {
                    value = target;
                } else {
                    value += (target - value) >> 1;
                }
            } else {
                value = target;
            }
            
            dirty = true;
        }
        return value;
    }
    
    public final boolean hasInteractiveChild(PooledNode item) {
        // Walks up from the deepest focused node and stops at the first list, checkbox or text
        // field.
        for (PooledNode node = item.getLastNode(); node != null; node = node.getParent()) {
            switch (node.type) {
            case 10:
            case 13:
            case 15:
                return true;
            default:
                break;
            }
        }
        
        return false;
    }
    
    /*
     * Dispatches a key event along the focus chain, from the deepest focused element towards the root.
     * Returns Integer.MAX_VALUE once the event has been consumed.
     */
    public final int dispatchKey(PooledNode node, int code) {
        // While the old page is still sliding every key counts as consumed, so nothing reacts
        // mid-transition.
        if (previousPage != null) {
            return Integer.MAX_VALUE;
        }

        switch (state) {
        case STRANS:
            // Runs from the deepest focused node to the root and stops once a node sets code to
            // Integer.MAX_VALUE. Keys 27 and 29 first try the node's back and forward actions.
            for (PooledNode child = node.getLastNode(); child != null && code != Integer.MAX_VALUE; child = child.getParent()) {
                if (code == 27 && handleAction(child.backAction, true, true, child)) {
                    code = Integer.MAX_VALUE;
                }

                if (code == 29 && handleAction(child.forwardAction, true, true, child)) {
                    code = Integer.MAX_VALUE;
                }
                
                switch (child.type) {
                case 0:
                    // page links
                    if (code == 2 && handleAction(child.getParam(0), false, false, child)) {
                        // A page link on key 2 lowers the history counter, one on key 5 raises it.
                        --historyScroll[currentIndex()];
                        code = Integer.MAX_VALUE;
                    }
                    if (code == 5 && handleAction(child.getParam(1), false, true, child)) {
                        ++historyScroll[currentIndex()];
                        code = Integer.MAX_VALUE;
                    }
                    break;
                        
                case 1:
                    // scroll pane
                    if (code == 6) {
                        child.setScrollTarget(child.getScrollTarget() - 8);
                    }
                    if (code == 1) {
                        child.setScrollTarget(child.getScrollTarget() + 8);
                    }
                    
                    // The pane moves 8 pixels per key without consuming it, and the target is held
                    // between pane height minus content height and 0; pane 200 with content 300
                    // allows -100 to 0. When the content is shorter the lower bound is positive
                    // and the target ends at 0.
                    child.setScrollTarget(Math.max(child.getHeight() - child.firstChild.getHeight(), child.getScrollTarget()));
                    child.setScrollTarget(Math.min(0, child.getScrollTarget()));
                    break;
                    
                case 7:
                    // rows swap in+out
                    if (code == 6 && child.getNextSkipping() != child.lastChild) {
                        // Key 6 moves to the next row unless getNextSkipping returns the last
                        // child, key 1 to the previous; both recompute the panel offsets.
                        ++child.value;
                        computeColumnOffsets(child);
                        code = Integer.MAX_VALUE;
                    }

                    if (code == 1 && child.value > 0) {
                        --child.value;
                        computeColumnOffsets(child);
                        code = Integer.MAX_VALUE;
                    }
                    break;

                case 10:
                    if (code == 8 && handleAction(child.getParam(0), true, true, child)) {
                        code = Integer.MAX_VALUE;
                    }
                    break;
                    
                case 13:
                    if (code == 8) {
                        // toggle checkbox
                        checkStates[child.getParam(0)] = !checkStates[child.getParam(0)];
                        dirty = true;
                        
                        code = Integer.MAX_VALUE;
                    }
                    break;
                
                case 14:
                    // Only ratings with flag 0x1000 respond; each key moves the value by 2, which
                    // is one star.
                    if ((child.flags & 0x1000) != 0) {
                        if (code == 2) {
                            sliderValues[child.getParam(0)] = (byte) Math.max(2, sliderValues[child.getParam(0)] - 2);
                            dirty = true;

                            code = Integer.MAX_VALUE;
                        }

                        if (code == 5) {
                            sliderValues[child.getParam(0)] = (byte) Math.min(10, sliderValues[child.getParam(0)] + 2);
                            dirty = true;

                            code = Integer.MAX_VALUE;
                        }
                    }
                    break;
                    
                case 15:
                    if (code == 8) {
                        // text field is clicked here
                        openTextEditor(child.getParam(0));
                        code = Integer.MAX_VALUE;
                    }
                    break;
                    
                case 16:
                    // pager swap in+out
                    if (code == 5 && child.getNextSkipping() != child.lastChild) {
                        // Keys 5 and 2 move the carousel selection and lay the row out again.
                        ++child.value;
                        layoutCarouselRow(child);
                        code = Integer.MAX_VALUE;
                    }

                    if (code == 2 && child.value > 0) {
                        --child.value;
                        layoutCarouselRow(child);
                        code = Integer.MAX_VALUE;
                    }
                    break;
                    
                default:
                    break;
                }
            }
            break;
            
        default:
            break;
        }
        
        return code;
    }
    
    public void openTextEditor(int index) {
        // Builds a TextBox from the field's label, value, size and constraints and shows it
        // through callSerially on the display thread; the screen waits in SEDIT until
        // commandAction or an incoming message returns.
        editIndex = index;

        editor = new TextBox(fieldLabels[index], fieldValues[index], fieldSizes[index], fieldConstraints[index]);
        
        editor.addCommand(okCommand);
        editor.setCommandListener(this);

        Display.getDisplay(DeckMIDlet.instance).callSerially(new ScreenSwitcher(DeckMIDlet.instance, editor));
        
        setState(SEDIT);
    }

    private final void sendSms(PooledNode node) {
        // The number, message and link come from fields looked up by label; the payload is the
        // message, a space and the link. Any previous connection is closed first, and the screen
        // then waits in SSMS for pollSmsResult.
        String smsNumber = fieldValues[indexOfString(fieldLabels, "sms-phone-number")];
        String smsText = fieldValues[indexOfString(fieldLabels, "sms-message")];
        String smsUrl = fieldValues[indexOfString(fieldLabels, "sms-message-url")];
        
        String url = "sms://" + smsNumber;
        if (smsConnection != null) {
            smsConnection.close();
        }
        smsConnection = MessageChannel.open(url);
        
        TextMessage message = (TextMessage) smsConnection.newMessage("text");
        message.setAddress(url);
        message.setPayloadText(smsText + " " + smsUrl);
        
        smsMessageId = smsConnection.send(message);
        
        focusElement = node;
        setState(SSMS);
    }
    
    private final void openBrowser(int eventInfo) {
        System.out.println("Native browser: http://" + nativeHosts[eventInfo >> 8 & 0xff] + "/" + nativePaths[eventInfo >> 16 & 0xff]);

        canvas.pauseForBrowser();
        
        String path = nativePaths[eventInfo >> 16 & 0xff];
        
        String address = path.substring(path.indexOf("/") + 1);
        System.err.println(address);
        
        canvas.handleUrl("http://" + address);
    }
    
    /*
     * Runs a packed action: the low byte selects the action, the higher bytes carry its arguments.
     */
    public final boolean handleAction(int eventInfo, boolean newEntry, boolean forward, PooledNode focusTarget) {
        // Byte 0 chooses: 1 shows a page of the same bundle, 2 opens a network bundle, 3 opens
        // jar/d, 4 enters SLAUNCH, 5 minimizes, 6 toggles option 3, 7 goes back in history, 8
        // sends an SMS, 9 shows a page and opens a field editor, 10 opens the native browser and
        // 11 enters SNET and calls goBack. Zero means no action.
        int action = eventInfo >> 0 & 0xff;
        
        if (action == 0) {
            return false;
        }
        
        switch (action) {
        case 1:
            // Byte 3 is the carousel selection for the new page and byte 1 the page index;
            // returning false when the page is already shown lets the key reach other nodes.
            pendingScrollIndex = eventInfo >> 24 & 0xff;
            if (!showPage(historyUrls[currentIndex()], eventInfo >> 8 & 0xff, false, forward, !newEntry, newEntry, 0)) {
                return false;
            }
            break;
            
        case 2:
            // Byte 1 picks the host, byte 2 the path and byte 3 the carousel selection; the focus
            // target is marked pending so its row shows the spinner.
            openUrl("net/" + nativeHosts[eventInfo >> 8 & 0xff] + "/" + nativePaths[eventInfo >> 16 & 0xff], 0, false, newEntry, eventInfo >> 24 & 0xff, 0);
            
            focusElement = focusTarget;
            break;
            
        case 3:
            openUrl("jar/d", 0, false, newEntry, 0, 0);
            break;
            
        case 4:
            setState(SLAUNCH);
            return true;
            
        case 5:
            canvas.minimize();
            return true;
            
        case 6:
            canvas.toggleOption(3);
            return true;
            
        case 7:
            // At the first entry there is nothing to go back to.
            if (previousIndex() < 0) {
                // At slot 0 there is no entry to go back to; returning false lets the key pass on.
                return false;
            }
            restoreHistory();
            break;
            
        case 8:
            sendSms(focusTarget);
            break;
            
        case 9:
            // Bytes 2 and 3 are the page index and byte 1 the field to edit.
            showPage(historyUrls[currentIndex()], eventInfo >> 16 & 0xffff, false, forward, !newEntry, newEntry, 0);
            openTextEditor(eventInfo >> 8 & 0xff);
            return true;
            
        case 10:
            openBrowser(eventInfo);
            break;
            
        case 11:
            setState(SNET);
            goBack();
            break;
            
        default:
            break;
        }
        
        // Actions that reach here set the page's scroll target to 0 and its current scroll to the
        // screen width; actions returning early leave it.
        if (page != null) {
            page.setScrollTarget(0);
            page.setScroll(canvas.screenWidth);
        }
        
        return true;
    }
    
    public final void layoutCarouselRow(PooledNode row) {
        // Sets targets from the selection index: the scroll target is minus the summed widths of
        // earlier items, the cursor target the sum of their normal image widths, and the extent
        // the selected image width. The index must be below the item count, since the loop steps
        // one node per index.
        PooledNode node = row.firstChild;

        row.setScrollTarget(0);
        row.setCursorTarget(0);
        row.setExtentTarget(0);
        
        for (int i = 0; i < row.value; ++i) {
            row.setScrollTarget(row.getScrollTarget() - node.getWidth());
            row.setCursorTarget(row.getCursorTarget() + getItemWidth(node.getParam(0)));
            
            node = node.nextSibling;
        }
        
        row.setExtentTarget(getItemWidth(node.getParam(1)));

        // only the selected item shows its caption
        PooledNode icon = row.firstChild;
        // Only the selected item's caption is raised to the caption line; the others go to the
        // screen bottom, where they are not drawn.
        int iconIndex = 0;
        
        while (icon != null) {
            if (iconIndex == row.value) {
                icon.setParam(3, getTextBoxY(row));
            } else {
                icon.setParam(3, canvas.screenHeight);
            }
            
            icon = icon.nextSibling;
            ++iconIndex;
        }
        
        scrollBase = 0;
        
        node = row.firstChild;

        int sum = 0, lhs = 0, rhs = 0, sel = 0;
        // The strip is the screen minus 18 pixels on each side. If all items fit they are centred;
        // otherwise the space beside the selected item is shared in the ratio of the widths before
        // and after it. Screen 240, six items of 50, selection 2: sum 300, left 100, right 150,
        // and ((154 << 10) / 250 * 100 + 512) >> 10 = 62, so scrollBase is -100 + 62 + 18 = -20.
        int minWidth = canvas.screenWidth - 18 * 2;

        for (int i = 0; node != null; node = node.nextSibling, ++i) {
            sum += getItemWidth(node.getParam(1));
            
            if (i < row.value) {
                lhs += getItemWidth(node.getParam(1));
            } else if (i == row.value) {
                sel = getItemWidth(node.getParam(1));
            } else if (i > row.value) {
                rhs += getItemWidth(node.getParam(1));
            }
        }

        if (minWidth <= sum) {
            if (lhs + rhs == 0) {
                // When nothing lies beside the selection the row is centred and overhangs the
                // strip.
                scrollBase = (minWidth - sum) >> 1;
            } else {
                // move only to fill left and right sides
                scrollBase = -lhs + ((((minWidth - sel) << 10) / (lhs + rhs) * lhs + 512) >> 10);
            }
        } else {
            // center focus
            scrollBase = (minWidth - sum) >> 1;
        }
        
        scrollBase += 18;
        
        // Showing a new selection restarts the caption timer.
        animTimer = TIME_LIMIT;
        
        dirty = true;
    }
    
    public final void computeRowOffsets(PooledNode row) {
        // The selected row is as tall as all its children with their vertical margins; other rows
        // only as tall as their first child, so they collapse to one line. Each row needs at least
        // one child.
        PooledNode node = row.firstChild;
        
        for (int i = 0; node != null; node = node.nextSibling, ++i) {
            if (i == row.value) {
                // the selected row shows all its lines
                node.setExtentTarget(0);
                
                for (PooledNode child = node.firstChild; child != null; child = child.nextSibling) {
                    node.setExtentTarget(node.getExtentTarget() + child.getHeight());
                    node.setExtentTarget(node.getExtentTarget() + (child.spacing >> 16 & 0xff));
                    node.setExtentTarget(node.getExtentTarget() + (child.spacing >> 24 & 0xff));
                }
            } else {
                // other rows show only their first line
                node.setExtentTarget(node.firstChild.getHeight());
                node.setExtentTarget(node.getExtentTarget() + (node.firstChild.spacing >> 16 & 0xff));
                node.setExtentTarget(node.getExtentTarget() + (node.firstChild.spacing >> 24 & 0xff));
            }
        }
    }
    
    public final void computeColumnOffsets(PooledNode item) {
        // Row extents come first, then the panel's scroll and cursor targets from the selected
        // row.
        computeRowOffsets(item);
        
        int height = item.getHeight();
        // rw starts at 1, so the divisor below is at least 1.
        int total = 0, lw = 0, rw = 1, sel = 0;

        PooledNode node = item.firstChild;
        for (int i = 0; node != null; node = node.nextSibling, ++i) {
            total += node.getExtentTarget();
            
            if (i < item.value) {
                lw += node.getExtentTarget();
            } else if (i == item.value) {
                sel = node.getExtentTarget();
                item.setCursorTarget(lw);
            } else if (i > item.value) {
                rw += node.getExtentTarget();
            }
        }
        
        // When rows overflow the panel, the space outside the selected row is shared in the ratio
        // of rows before and after it. Height 100, five rows of 30, selection 2: lw 60, sel 30, rw
        // 61, ((70 << 10) / 121 * 60 + 512) >> 10 = 35, so the target is -25 and the cursor 60.
        if (height <= total) {
            if (lw + rw == 0) {
                item.setScrollTarget(0);
            } else {
                item.setScrollTarget(((((height - sel) << 10) / (lw + rw) * lw + 512) >> 10) - lw);
            }
        } else {
            // no movement is possible
            item.setScrollTarget(0);
        }
        
        item.setExtentTarget(sel);
    }
    
    // clip
    
    public final void initClipStack() {
        // Slot 0 holds the full screen as the base entry, which popClip never removes as long as
        // pushes and pops pair up.
        clipStack = new int[64];
        
        clipStack[0] = 0;
        clipStack[1] = 0;
        clipStack[2] = canvas.screenWidth;
        clipStack[3] = canvas.screenHeight;
        
        clipDepth = 4;
    }
    
    public final void releaseClipStack() {
        clipStack = null;
    }
    
    public final void pushClip(final Graphics g, int x, int y, int w, int h) {
        // Saves the current clip, then sets its intersection with the requested rectangle; a
        // rectangle outside the current clip gives width or height 0, not a negative size. Each
        // push must be matched by popClip.
        clipStack[clipDepth + 0] = g.getClipX();
        clipStack[clipDepth + 1] = g.getClipY();
        clipStack[clipDepth + 2] = g.getClipWidth();
        clipStack[clipDepth + 3] = g.getClipHeight();
        
        int lx1 = clipStack[clipDepth + 0] + clipStack[clipDepth + 2];
        int ly1 = clipStack[clipDepth + 1] + clipStack[clipDepth + 3];
        
        int nx0 = Math.max(clipStack[clipDepth + 0], x);
        int ny0 = Math.max(clipStack[clipDepth + 1], y);
        int nx1 = Math.min(lx1, x + w);
        int ny1 = Math.min(ly1, y + h);
        
        g.setClip(nx0, ny0, Math.max(0, nx1 - nx0), Math.max(0, ny1 - ny0));
        
        clipDepth += 4;
    }
    
    public final void popClip(final Graphics g) {
        // Restores the clip saved by the matching pushClip.
        clipDepth -= 4;
        g.setClip(clipStack[clipDepth + 0], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
    }
    
    public final void paintElement(final Graphics g, final PooledNode item, int x, int y) {
        // Adds the node's offset to its parent's position, then skips a node lying entirely
        // outside the clip, and with it all its children.
        x += item.getX();
        y += item.getY();
        
        if (x > g.getClipX() + g.getClipWidth() - 1) {
            return;
        }
        
        if (y > g.getClipY() + g.getClipHeight() - 1) {
            return;
        }
        
        if (x + item.getWidth() - 1 < g.getClipX()) {
            return;
        }
        
        if (y + item.getHeight() - 1 < g.getClipY()) {
            return;
        }
        
        // optional fill
        if ((item.pivotX & 0xff000000) != 0) {
            // pivotX and pivotY are the top and bottom colours; a nonzero alpha byte in pivotX
            // enables the fill.
            fillGradientRect(g, x, y, item.getWidth(), item.getHeight(), item.pivotX, item.pivotY);
        }
        
        switch (item.type) {
        case 0:
            // The root paints only the child getNextSkipping returns, clipped to its width and the
            // screen height.
            if (item.firstChild != null) {
                pushClip(g, x, y, item.getWidth(), canvas.screenHeight);
                paintElement(g, item.getNextSkipping(), x, y);
                popClip(g);
            }
            break;
        
        case 1:
            // A pane reaching the bottom bar gets a clip down to the screen bottom, otherwise its
            // own box. Children are shifted by the pane's current scroll.
            if (y + item.getHeight() >= canvas.screenHeight - spritesheets[5].height - 1) {
                pushClip(g, x, y, item.getWidth(), canvas.screenHeight);
            } else {
                pushClip(g, x, y, item.getWidth(), item.getHeight());
            }

            // applies vertical scroll
            if (item.firstChild != null) {
                for (PooledNode node = item.firstChild; node != null; node = node.nextSibling) {
                    paintElement(g, node, x, y + item.getScroll());
                }
            }
            
            popClip(g);
            break;

        case 2:
        case 3:
        case 5:
        case 17:
            if (item.firstChild != null) {
                for (PooledNode node = item.firstChild; node != null; node = node.nextSibling) {
                    paintElement(g, node, x, y);
                }
            }
            break;
            
        case 4:
            paintImageItem(g, item.getParam(0), x, y);
            break;
            
        case 6:
            applyFont(item.getParam(3));
            // The font code also carries the text colour in its low 24 bits: 0x01336699 selects
            // system font 1 and colour 0xff336699.
            g.setColor(0xff000000 | item.getParam(3) & 0xffffff);
            
            canvas.drawChars(g, text, item.getParam(0), item.getParam(1) - item.getParam(0), x, y, Graphics.LEFT | Graphics.TOP);
            break;
            
        case 7:
            if (item.firstChild != null) {
                paintScrollPanel(g, item, x, y);
            }
            break;

        case 8:
        case 10:
            if (item.firstChild != null) {
                pushClip(g, x, y, item.getWidth(), item.getHeight());
                
                for (PooledNode node = item.firstChild; node != null; node = node.nextSibling) {
                    paintElement(g, node, x, y);
                }
                
                popClip(g);
            }
            break;

        case 13: {
            int icon = checkStates[item.getParam(0)] ? 1 : 0;
            g.drawImage(iconImages[icon], x, y, Graphics.LEFT | Graphics.TOP);
            break;
        }
            
        case 14:
            paintRating(g, item, x, y);
            break;
            
        case 15:
            // A text field shows its value upper-cased in the field's font, clipped to its box
            // plus 1 pixel on each side.
            pushClip(g, x - 1, y - 1, item.getWidth() + 2, item.getHeight() + 2);

            applyFont(item.getParam(1) | 0x80000000);
            
            g.setColor(0xff000000);
            canvas.drawString(g, fieldValues[item.getParam(0)].toUpperCase(), x, y, Graphics.LEFT | Graphics.TOP);
            
            popClip(g);
            break;
            
        case 16: {
            // pager scrolling
            int offset = item.getScroll();
            
            // Carousel items are laid side by side from the current scroll, each advancing by its
            // width.
            for (PooledNode node = item.firstChild; node != null; node = node.nextSibling) {
                paintElement(g, node, offset + x, y);
                offset += node.getWidth();
            }
            break;
        }
            
        case 21:
            // The style icon follows style, as in measureContent.
            if (style == 1) {
                g.drawImage(iconImages[4], x, y, Graphics.LEFT | Graphics.TOP);
                break;
            }
            
            if (style == 0) {
                g.drawImage(iconImages[5], x, y, Graphics.LEFT | Graphics.TOP);
            }
            break;
            
        default:
            break;
        }
    }
    
    private void paintListRows(Graphics g, PooledNode top, int x, int y) {
        // The selected row is the one getNextSkipping returns. Row tops accumulate in ty, kept
        // multiplied by 1024 and rounded with +512 when used, and each step adds the row's
        // paintedExtent.
        PooledNode selection = top.getNextSkipping();
        
        int ty = y << 10;
        
        if (top.firstChild != null) {
            g.setColor(0xffa0c1e0);
        
            for (PooledNode item = top.firstChild; item != null; item = item.nextSibling) {
                // With the flag set every row gets a frame, the selected one included; without it
                // the selected row is skipped, as the selection frame covers it.
                if (DeckMIDlet.trialEnabled) {
                    fillFramedRect(g, x + 1, ((ty + 512) >> 10) + 1, item.getWidth() - 2, item.getHeight() - 1, 0xffcce0ed, 0xffa0c1e0);
                } else if (item != selection) {
                    fillFramedRect(g, x + 1, ((ty + 512) >> 10) + 1, item.getWidth() - 2, item.getHeight() - 1, 0xffcce0ed, 0xffa0c1e0);
                }
                
                ty += item.paintedExtent;
            }
        }
        
        // selection frame
        fillFramedRect(g, selection.getX() + x + 1, top.getCursor() + y + 1, selection.getWidth() - 2, top.getExtent() - 1, top.getParam(0), top.getParam(1));
        
        // A pending row shows the spinner instead of arrows, and dirty stays set so it keeps
        // moving.
        if (selection == focusElement) {
            // busy indicator
            canvas.drawAnimation(g, glyphs, 12, selection.getX() + selection.getWidth() + x - 16, top.getCursor() + y + (top.getExtent() >> 1), 0);
            
            dirty = true;
        } else {
            // optional arrows
            if (selection != top.firstChild) {
                // The upper arrow shows unless the first row is selected and the lower one unless
                // the last is.
                spritesheets[13].paint(g, selection.getX() + selection.getWidth() + x - (spritesheets[13].width + 4 + 4), top.getCursor() + y + 4, 0);
            }
            
            if (selection.nextSibling != null) {
                spritesheets[14].paint(g, selection.getX() + selection.getWidth() + x - (spritesheets[14].width + 4 + 4), top.getCursor() + top.getExtent() + y - (spritesheets[14].height + 4 + 4), 0);
            }
        }
    }
    
    private void paintScrollPanel(Graphics g, PooledNode item, int x, int y) {
        // A panel reaching the bottom bar is clipped to the screen bottom, otherwise to its box;
        // then the background is tiled from iconImages[6] or filled dark grey, row frames are
        // drawn, and the rows are painted at the same accumulated tops.
        if (y + item.getHeight() >= canvas.screenHeight - spritesheets[5].height - 2) {
            pushClip(g, x, y, item.getWidth(), canvas.screenHeight);
        } else {
            pushClip(g, x, y, item.getWidth(), item.getHeight());
        }
        
        if (DeckMIDlet.bgiEnabled) {
            // a tiled image by default
            tileImage(g, iconImages[6]);
        } else {
            g.setColor(0xff444444);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        
        int top = y + item.getScroll();

        paintListRows(g, item, x, top);
        
        if (item.firstChild != null) {
            int ty = top << 10;
            
            for (PooledNode node = item.firstChild; node != null; node = node.nextSibling) {
                paintElement(g, node, x, (ty + 512) >> 10);

                ty += node.paintedExtent;
            }
        }
        
        popClip(g);
    }
    
    private void paintImageItem(Graphics g, int id, int x, int y) {
        // Images come from the cache slot recorded by ensureImage. While one is missing a white
        // outline of its size and the spinner mark the spot, and dirty stays set until it arrives.
        Image image = imageCache.get(imageIds[id], ticks);
        
        if (image != null) {
            g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            // show load indicator
            g.setColor(0xffffffff);
            g.drawRect(x, y, imageWidths[id] - 1, imageHeights[id] - 1);
            
            canvas.drawAnimation(g, glyphs, 12, x + (getItemWidth(id) >> 1), y + (getItemHeight(id) >> 1), 0);
    
            dirty = true;
        }
    }
    
    private int getItemWidth(int id) {
        return imageWidths[id];
    }
    
    private int getItemHeight(int id) {
        return imageHeights[id];
    }
    
    private void paintRating(Graphics g, PooledNode item, int x, int y) {
        // Draws half the slider value as filled stars and fills up to five with empty ones: value
        // 6 gives three filled and two empty. Both kinds advance by the filled star's width.
        int xi = x;
        int i = 0;
        int value = sliderValues[item.getParam(0)] >> 1;
        
        for (; i < value; ++i) {
            g.drawImage(iconImages[2], xi, y, Graphics.LEFT | Graphics.TOP);
            xi += iconImages[2].getWidth();
        }
        
        for (; i < 5; ++i) {
            g.drawImage(iconImages[3], xi, y, Graphics.LEFT | Graphics.TOP);
            xi += iconImages[2].getWidth();
        }
    }
    
    public static final void fillFramedRect(Graphics g, int x, int y, int w, int h, int top, int bottom) {
        // border
        g.setColor(top);
        // The top and bottom lines are inset one pixel on each side, giving rounded corners, and
        // the gradient fills the h - 2 rows between them.
        g.fillRect(x + 1, y, w - 2, 1);
        g.setColor(bottom);
        g.fillRect(x + 1, y + h - 1, w - 2, 1);
        
        // inner
        fillGradientRect(g, x, y + 1, w, h - 2, top, bottom);
    }
    
    public static final void tileImage(Graphics g, Image image) {
        // determine area that needs filling
        int x = g.getClipX();
        // Starts at the clip origin, steps right or down by whole images while an image placed
        // there would end before 0, and covers the clip but never past the screen edge.
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();
        int iw0 = image.getWidth(), ih0 = image.getHeight();
        
        while (x + iw0 < 0) {
            x += iw0;
        }
        
        while (y + ih0 < 0) {
            y += ih0;
        }
        
        int w0 = Math.min(w, canvas.screenWidth - x);
        int h0 = Math.min(h, canvas.screenHeight - y);

        for (int y0 = y, y1 = y + h0; y0 < y1; y0 += ih0) {
            for (int x0 = x, x1 = x + w0; x0 < x1; x0 += iw0) {
                g.drawImage(image, x0, y0, Graphics.LEFT | Graphics.TOP);
            }
        }
    }
    
    public static final void fillGradientRect(Graphics g, int x, int y, int w, int h, int argb0, int argb1) {
        // only fill visible area
        x = Math.max(x, g.getClipX());
        // Narrows the rectangle to the clip horizontally; vertically only the one-colour case
        // clips.
        w = Math.min(g.getClipWidth(), w - Math.max(0, g.getClipX() - x));
        
        if (argb0 != argb1) {
            // color channels in 16.16 fixed point
            int c0 = ((argb0 >> 16) & 0xff) << 16, c1 = ((argb0 >> 8) & 0xff) << 16, c2 = (argb0 & 0xff) << 16;

            // allows finer vertical gradient
            int subdivide;

            // More bands for taller areas: 4 bands up to 16 pixels, 8 up to 32, 16 up to 64 and 32
            // above. Channels are kept as 16.16 fixed point and each band adds a step before it is
            // drawn, so the first band is already one step from argb0 and the last ends at or near
            // argb1.
            if (h > 64) {
                subdivide = 5;
            } else if (h > 32) {
                subdivide = 4;
            } else if (h > 16) {
                subdivide = 3;
            } else {
                subdivide = 2;
            }

            int d0 = ((((argb1 >> 16) & 0xff) << 16) - c0) >> subdivide;
            int d1 = ((((argb1 >> 8) & 0xff) << 16) - c1) >> subdivide;
            int d2 = (((argb1 & 0xff) << 16) - c2) >> subdivide;

            // Band height is h divided by the band count, in 1/1024 pixels; each later band starts
            // one pixel above where the previous one ended, so rounding leaves no gaps. Height 40
            // with 16 bands gives steps of 2.5 pixels.
            int step = (h << 10) >> subdivide;
            
            int last = y << 10;
            int next = last + step;
            
            for (int i = 0; i < 1 << subdivide; ++i) {
                c0 += d0;
                c1 += d1;
                c2 += d2;
                
                g.setColor(0xff000000 | (c0 & 0xff0000) | ((c1 >> 8) & 0x00ff00) | ((c2 >> 16) & 0x0000ff));
                g.fillRect(x, (last + 512) >> 10, w, (next - last) >> 10);
                last = next - 1024;
                
                next += step;
            }
            
            // line
            g.fillRect(x, y + h - 1, w, 1);
        } else {
            // single color
            g.setColor(argb0);
            
            // The single colour case clips vertically as well.
            g.fillRect(x, Math.max(y, g.getClipY()), w, Math.min(g.getClipHeight(), h - Math.max(0, g.getClipY() - y)));
        }
    }
    
    static int indexOfString(String[] values, String value) {
        // Returns the first index whose entry equals value, skipping nulls, or -1 when there is
        // none.
        for (int i = 0; i < values.length; ++i) {
            if (values[i] != null && values[i].equals(value)) {
                return i;
            }
        }
        
        return -1;
    }
    
    public final void clearImageSlot(int index) {
        // Marks every image that used the given cache slot as not loaded, so ensureImage requests
        // it again.
        for (int i = 0; i < imageIds.length; ++i) {
            if (imageIds[i] == index) {
                imageIds[i] = -1;
            }
        }
    }
    
    public final void ensureImage(int id) {
        // Requests an image only once; later calls find its slot set.
        if (imageIds[id] < 0) {
            imageIds[id] = imageCache.put(imageNames[id], ticks, this);
        }
    }
    
    public final void setColorScheme(byte value) {
        this.style = value;
    }
    
    public void commandAction(Command c, Displayable d) {
        try {
            // Only the OK command acts: the edited text goes into the field, the canvas is shown
            // again on the display thread and the page is repainted in STRANS. Exceptions are
            // printed.
            if (c == okCommand) {
                fieldValues[editIndex] = editor.getString();
                
                Display.getDisplay(DeckMIDlet.instance).callSerially(new ScreenSwitcher(DeckMIDlet.instance, canvas));
                
                setState(STRANS);
                dirty = true;
                
                editor = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    void beginFrame() {
        // Clears the press point and drag state, sets the pointer area to the full screen and
        // drops queued events; setState and relayoutPage call it.
        pointerDownX = -1;
        pointerDownY = -1;

        dragState = 0;
        
        canvas.resetPointer();
        canvas.setPointerArea(0, 0, canvas.screenWidth, canvas.screenHeight);
        
        canvas.setPointerEnabled(true);
        canvas.clearPointerEvents();
    }
    
    /*
     * Turns vertical pointer drags into scroll key presses.
     */
    void pollPointerEvents() {
        // Drains every queued event in one call; only when the queue is empty does dragState count
        // down toward 0, which limits how often drags send steps.
        while (true) {
            if (canvas.getPointerEventCount() <= 0) {
                if (dragState > 0) {
                    --dragState;
                }
                
                return;
            }
            
            canvas.nextPointerEvent();
            
            switch (canvas.getPointerEventType()) {
            case 1:
                // pressed
                pointerDownX = canvas.getPointerX();
                pointerDownY = canvas.getPointerY();
                pointerX = pointerDownX;
                pointerY = pointerDownY;

                dragState = 2;
                continue;
                
            case 2:
                // dragged
                pointerX = canvas.getPointerX();
                pointerY = canvas.getPointerY();
                
                // Only mostly vertical drags count, measured from the press point, which stays
                // fixed during the drag. Upward movement sends key 6 and downward key 1; a
                // consumed step sets dragState to 2, so the next step waits two empty polls.
                if (Math.abs(pointerX - pointerDownX) <= Math.abs(pointerY - pointerDownY)) {
                    if (pointerY - pointerDownY < 0) {
                        if (dragState == 0 && dispatchKey(page, 6) == Integer.MAX_VALUE) {
                            dragState = 2;
                        }
                        continue;
                    }
                    
                    if (dragState == 0 && dispatchKey(page, 1) == Integer.MAX_VALUE) {
                        dragState = 2;
                    }
                }
                continue;
                
            case 3:
                // released
                pointerDownX = -1;
                pointerDownY = -1;
                // -1 is not counted down, so no drag step fires until a new press; remaining
                // events are dropped.
                dragState = -1;
                
                canvas.clearPointerEvents();
                continue;
                
            default:
                continue;
            }
        }
    }
}
