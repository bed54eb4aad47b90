/*
 * Runs the deck screen on a canvas. It ticks and paints the one static DeckScreen, posts binary
 * requests and parses their replies, keeps license, counter and usage-log records in numbered
 * storage slots, and inflates gzip data with its own deflate decoder. sendRequest stores the
 * traffic type and the reply arguments and starts a 60000 countdown. onResponse, or onTick when
 * that countdown runs out, reads those fields back to choose how to parse the reply or recover
 * from an error. License replies pass through saveAndCheck into checkLicense, which checks the
 * stored key with hash and picks a color scheme. The inflate helpers share the bit-reader fields
 * inPos, bitBuf and bitCount, and they need initTables to have loaded their tables first.
 */
package app.deck;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class MainCanvas extends BaseCanvas
{
    int screenWidth;
    int screenHeight;
    /**
     * Countdown set to 60000 when a request is posted and to -1 when a reply arrives, so it only
     * counts down while a request is outstanding.
     */
    int requestTimer;
    /**
     * Indexed by loadPage: type 0 appends 'n', 1 appends 'r', 2 appends 'l', and so on, to the
     * resource prefix.
     */
    public static final char[] pageSuffixes = {'n', 'r', 'l', 'p', 'd'};
    /**
     * parseVersion turns "0.1.2" into 102.
     */
    public static final int version = parseVersion("0.1.2");
    /**
     * Static, so every MainCanvas and every static caller shares the same page; it is null between
     * minimize and the next initPage.
     */
    public static DeckScreen currentPage;
    static String resourcePrefix;
    static boolean pending;
    /**
     * Set by sendRequest and read by onResponse and handleError: 0 and 2 carry a license record
     * plus page data, 1 carries image-cache data.
     */
    byte trafficType;
    /**
     * Body of the last request whose subtype was not 1; notifyBack re-posts it unchanged.
     */
    byte[] lastRequestBody;
    /**
     * forceFlag and requestArg are stored by sendRequest only so that onResponse can hand them to
     * openCachedPage for the matching reply.
     */
    boolean forceFlag;
    int requestArg;
    /**
     * Start time of the log entry appended by saveProgress; saveElapsed measures from it.
     */
    private long lastTickTime;
    /**
     * The five decoder tables are filled by initTables in this field order and are indexed by
     * inflate using length symbols minus 257, distance symbols and code-length positions.
     */
    private short[] lengthExtra;
    private short[] lengthBase;
    private short[] distExtra;
    private short[] distBase;
    private short[] codeOrder;
    /**
     * inPos is the next unread byte of the input, bitBuf is the byte currently being read, and
     * bitCount is how many of its low bits are already used, where 0 means a fresh byte must be
     * loaded.
     */
    private int inPos;
    private int bitBuf;
    private int bitCount;

    /**
     * Reads the digits from right to left and gives the last two dotted parts two decimal places
     * each. For "0.1.2", '2' adds 2 and sets i to 1; the dot sets i to 2; '1' adds 100 and sets i
     * to 3; the second dot sets i to 4; '0' adds 0, so the result is 102.
     */
    private static final int parseVersion(final String s) 
    { 
        final char[] ch = s.toCharArray(); 
        int v = 0; 
        int i = 0;         
        for (int c = ch.length - 1; c >= 0; --c) 
        { 
            if (ch[c] == '.') 
            { 
                if (i < 2) 
                { 
                    i = 2; 
                } 
                else if (i > 2 && i < 4) 
                { 
                    i = 4; 
                } 
                
                continue; 
            } 
            
            v += power(10, i) * (ch[c] - '0');
            i++; 
        } 

        return v; 
    } 

    /**
     * Integer power by repeated multiplication; any b of 0 or less gives 1.
     */
    private static final int power(final int a, final int b) 
    { 
        int c; 
        int d; 
        d = 1; 
        c = b; 
        
        while (c > 0) 
        { 
            d = a * d; 
            --c; 
        } 
        
        return d; 
    } 

    public MainCanvas()
    {
        super(DeckMIDlet.instance);
        init();
        setLocked(false);
        resourcePrefix = DeckMIDlet.getAppProperty2("JG-XP-RES-P");
        ResourceStore.setResourcePath(resourcePrefix);
        // Fallback size used until onState calls refreshScreenSize.
        screenWidth = 240;
        screenHeight = 320;
    }

    public void onState(int event)
    {
        try
        {
            // Event 0 builds the page before reading the size, so the relayout in
            // refreshScreenSize has a page to work on; events 4 and 2 only re-measure.
            if (event == 0)
            {
                initPage();
                refreshScreenSize();
            }
            else if (event == 4 || event == 2)
            {
                refreshScreenSize();
            }

            // Every Throwable, including one from the base class, is swallowed so that state
            // changes never propagate errors.
            super.onState(event);
        }
        catch (Throwable err) {}
    }

    private void refreshScreenSize()
    {
        screenWidth = getScreenWidth();
        screenHeight = getScreenHeight();

        if (currentPage != null)
        {
            if (currentPage.page != null)
            {
                // Lays out the current page again for the new size and marks the page dirty so the
                // next paint redraws it.
                currentPage.relayoutPage(currentPage.page);
            }

            currentPage.dirty = true;
        }
    }

    public void onTick()
    {
        try
        {
            // Read every tick, even with no request pending, so that the elapsed time is not
            // carried over into the next tick.
            int delta = getElapsed();
            pollInput();

            if (requestTimer > 0)
            {
                requestTimer -= delta;

                // request timed out while the page was waiting for it
                if (requestTimer <= 0 && currentPage != null && currentPage.state == DeckScreen.SNET)
                {
                    cancelPending();
                    // Status -408 is not 200, so onResponse sends it to handleError with the
                    // trafficType of the request that timed out.
                    onResponse(-408, new byte[0]);
                }
            }

            if (currentPage != null)
            {
                currentPage.tick(delta);
            }
        }
        catch (Throwable err) {}
    }

    public final void initPage()
    {
        if (currentPage == null)
        {
            // The decoder tables are loaded only once, together with the first page.
            initTables();
            currentPage = new DeckScreen(this);
        }

        currentPage.setState(DeckScreen.SRESOURCES);
    }

    public void render(Graphics gr)
    {
        if (currentPage != null)
        {
            currentPage.paint(gr);
        }
    }

    final void minimize()
    {
        try
        {
            // Style 0 only opens page type 2; any other style tears down the page, the tables and
            // the buffers, then records usage. autoMode is true for style 1.
            if (currentPage.style == 0)
            {
                loadPage(2);
            }
            else
            {
                cancelPending();
                boolean autoMode = currentPage.style == 1;
                currentPage.destroy();
                // readBuffer and writeBuffer are cleared here, but saveProgress sets them again
                // itself, so clearing them before that call is harmless. A null currentPage on
                // entry throws and ends in the printed stack trace.
                currentPage = null;
                clearTables();
                readBuffer = null;
                writeBuffer = null;
                stopRequests();
                clearBuffers();
                System.gc();
                saveProgress(autoMode);
                DeckMIDlet.instance.setMode(1, autoMode);
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
    }

    public final void handleUrl(String url)
    {
        try
        {
            if (platformRequest(url))
            {
                // State 3 is entered only when platformRequest returns true.
                changeState(3);
            }
        }
        catch (Exception err) {}
    }

    public final void onResponse(int deliveryStatus, byte[] payload)
    {
        try
        {
            // Stops the onTick timeout for any reply, including an error.
            requestTimer = -1;

            if (deliveryStatus == 200)
            {
                try
                {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(payload));

                    // Every successful reply must start with this four-byte marker; otherwise the
                    // thrown exception leads to handleError.
                    if (dis.readInt() != 0xdeadbeef)
                    {
                        throw new Exception("Not a Samplecorp.example bundle");
                    }

                    switch (trafficType)
                    {
                        case 0:
                        case 2:
                            // Reads the license record as an int, two counter bytes and a long;
                            // saveAndCheck stores it when the long is non-zero and then runs
                            // checkLicense.
                            saveAndCheck(dis.readInt(), dis.readByte(), dis.readByte(), dis.readLong());
                            writeCounter(dis.readByte());
                            // The usage log is emptied once the reply to a request that may have
                            // carried it has been parsed.
                            clearLog();

                            if (currentPage != null)
                            {
                                // Whatever follows the header and counter byte is taken as the
                                // page resource data.
                                byte[] resourceData = new byte[dis.available()];

                                for (int i = 0; i < resourceData.length; ++i)
                                {
                                    resourceData[i] = (byte)dis.readByte();
                                }

                                if (dis != null)
                                {
                                    dis.close();
                                    dis = null;
                                }

                                // A fixed history entry is pushed when there is no valid index or
                                // url, or when the slot at the current index is empty, so the
                                // cached page always has a history entry.
                                if (currentPage.currentIndex() >= 0 && currentPage.currentUrl != null)
                                {
                                    if (currentPage.historyUrls[currentPage.currentIndex()] == null)
                                    {
                                        currentPage.currentUrl = "net/xp/deck";
                                        currentPage.pushHistory("net/xp/deck", true, 0);
                                    }
                                }
                                else
                                {
                                    currentPage.currentUrl = "net/xp/deck";
                                    currentPage.pushHistory("net/xp/deck", true, 0);
                                }

                                // Passes on the arguments that sendRequest stored for this
                                // request.
                                currentPage.openCachedPage(resourceData, requestArg, forceFlag);
                            }

                            if (dis != null)
                            {
                                dis.close();
                                dis = null;
                            }

                            break;
                        case 1:
                            if (currentPage != null)
                            {
                                // Type 1 replies go straight to the image cache, which reads the
                                // rest of the stream.
                                currentPage.imageCache.load(dis, currentPage);
                            }

                            if (dis != null)
                            {
                                dis.close();
                                dis = null;
                            }

                            break;
                        default:
                            System.out.println(new StringBuffer("Unknown type of network traffic received ").append(trafficType).toString());
                            break;
                    }
                }
                catch (Throwable err)
                {
                    err.printStackTrace();
                    handleError();
                }
            }
            else
            {
                System.out.println(new StringBuffer("Error ").append(deliveryStatus).toString());
                handleError();
            }
        }
        catch (Throwable err) {}
    }

    private void handleError()
    {
        try
        {
            switch (trafficType)
            {
                // Type 0 opens the page with suffix 'n'. Type 2 calls saveAndCheck with a zero
                // timestamp, which skips the write and calls checkLicense(true, true).
                case 0:
                    loadPage(0);
                    break;
                case 2:
                    saveAndCheck(0, (byte)0, (byte)0, 0L);
                    break;
            }
        }
        catch (Throwable ignored) {}
    }

    // Bit-rotation hash used to validate the license key against the device
    public static final int hash(int seed, int input)
    {
        // Mixes seed and input in four passes: over the fixed eight-character hex string of
        // Integer.MAX_VALUE, over the octal digits of input (with special cases for '3' and '5'),
        // over the binary digits of seed (rotating back on '0'), and then 26 rounds with a mask
        // shifted left each round. The rotation amounts are often character codes, which
        // rotateBits reduces.
        int acc = seed + input;
        int mask = 31;
        char[] hex = Integer.toHexString(Integer.MAX_VALUE).toCharArray();

        for (int k = 0; k < hex.length; ++k)
        {
            acc = ~rotateBits(~acc, k) ^ rotateBits(seed, hex[k]);
            mask = rotateBits(mask, hex[k]);
        }

        char[] octal = Integer.toOctalString(input).toCharArray();

        for (int k = 0; k < octal.length; ++k)
        {
            if (octal[k] == 51)
            {
                acc = rotateBits(acc, k);
            }
            else if (octal[k] == 53)
            {
                acc = rotateBits(~acc, k + octal.length);
            }
            else
            {
                acc = ~rotateBits(acc, k) ^ rotateBits(seed & mask, octal[k]);
            }

            mask = rotateBits(mask, -octal[k]);
        }

        char[] bits = Integer.toBinaryString(seed).toCharArray();

        for (int k = 0; k < bits.length; ++k)
        {
            if (bits[k] == 49)
            {
                acc = ~rotateBits(acc, k) ^ rotateBits(seed & mask, bits[k]);
            }
            else
            {
                acc = rotateBits(acc, -k);
            }

            mask = rotateBits(mask, 1);
        }

        int oddMask = 31;

        for (int k = 0; k < 26; ++k)
        {
            acc = rotateBits(~acc, k) ^ rotateBits(seed & oddMask, (input & oddMask) >> k);
            oddMask <<= 1;
        }

        return acc;
    }

    /**
     * Left rotation by shift. Negative shifts are raised and shifts above 32 are lowered by steps
     * of 32, so 102 becomes 6 and -3 becomes 29. Shifts of 0 and 32 both return value unchanged,
     * because Java masks shift counts: 1 << 32 is 1, which makes lowMask 0.
     */
    private static final int rotateBits(int value, int shift)
    {
        for (; shift < 0; shift += 32) {}

        for (; shift > 32; shift -= 32) {}

        // lowMask covers the bits that stay inside the word after shifting left. For shift 8 it is
        // the low 24 bits; the top 8 bits are moved down by 24.
        int lowMask = (1 << 32 - shift) - 1;

        int rot = (value & lowMask) << shift | (value & ~lowMask) >>> Math.abs(shift - 32);
        return rot;
    }

    private void licenseFailed()
    {
        DeckMIDlet.checkLicense();
    }

    private byte[] readRecord()
    {
        return readStorage(-17973531);
    }

    /**
     * Applies the color scheme and then switches the page to state 7.
     */
    private void setPageState(byte state)
    {
        if (currentPage != null)
        {
            currentPage.setColorScheme(state);
            currentPage.setState(7);
        }
    }

    private int getDeviceId()
    {
        // The value that checkLicense passes to hash as the seed and that sendRequest sends in the
        // header.
        return DeckMIDlet.getVersion();
    }

    public final void checkLicense(boolean showUi, boolean dialogCancelled)
    {
        try
        {
            int trustedLicense = 0;
            byte counter = 0;
            byte secondCounter = 0;
            long expiry = 0L;
            String licenseStr = DeckMIDlet.getAppProperty2("JG-XP-L");

            // A missing or empty license property fails at once; a value that is not a number
            // throws NumberFormatException, and the catch block below treats that as a failure
            // too.
            if (licenseStr != null && !licenseStr.equals(""))
            {
                int originalLicense = Integer.parseInt(licenseStr);
                byte[] licenseRecord = readRecord();

                // With no stored record, showUi shows scheme 0 and page type 1; without UI, a
                // status request is sent instead.
                if (licenseRecord == null)
                {
                    if (showUi)
                    {
                        setPageState((byte)0);
                        loadPage(1);
                    }
                    else
                    {
                        requestStatus(originalLicense);
                    }
                }
                else
                {
                    readBuffer = licenseRecord;
                    readPos = 0;
                    // The record layout matches writeRecord: int key, two counter bytes, long
                    // expiry.
                    trustedLicense = readInt();
                    counter = readByte();
                    secondCounter = readByte();
                    expiry = readLong();

                    if (originalLicense != hash(getDeviceId(), trustedLicense))
                    {
                        licenseFailed();
                    }
                    else if (System.currentTimeMillis() <= expiry && showUi || dialogCancelled)
                    {
                        // -2 marks an unlimited counter
                        if (counter > 0 || counter == -2)
                        {
                            setPageState((byte)2);
                        }
                        else if (secondCounter > 0 || secondCounter == -2)
                        {
                            setPageState((byte)1);
                        }
                        else
                        {
                            setPageState((byte)0);

                            // Only a cancelled dialog also opens page type 1 when both counters
                            // are used up.
                            if (dialogCancelled)
                            {
                                loadPage(1);
                            }
                        }
                    }
                    else
                    {
                        // An expired record, or a call without UI, asks for a fresh license
                        // record.
                        requestStatus(originalLicense);
                    }
                }
            }
            else
            {
                licenseFailed();
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
            licenseFailed();
        }
    }

    public void writeCounter(byte value)
    {
        writeStorage(-17973529, new byte[] { (byte) value});
    }

    public String getCounterText()
    {
        // Only style 1 shows a count; -2 counts as unlimited and shows nothing. For a stored 3 the
        // text is "3 left", which getTextSuffix turns into "3 LEFT".
        if (currentPage.style == 1)
        {
            byte[] data = readStorage(-17973529);
            byte left = data[0];

            if (left != -2)
            {
                return new StringBuffer(String.valueOf((int)left)).append(" left").toString();
            }

            return "";
        }

        return "";
    }

    String getTextSuffix()
    {
        return getCounterText().toUpperCase();
    }

    public final void loadPage(int type)
    {
        // Builds "jar/" + resource prefix + suffix character; for example, type 2 appends 'l'.
        currentPage.openUrl(new StringBuffer("jar/").append(DeckMIDlet.getAppProperty2("JG-XP-RES-P")).append(pageSuffixes[type]).toString(), 0, false, true, 0, 0);
    }

    private void writeRecord(int deliveryStatus, byte imageCount, byte thumbCount, long timestamp)
    {
        // 14 bytes: int, two bytes, long. The old record is deleted before the new one is written.
        byte[] record = new byte[14];
        writeBuffer = record;
        writePos = 0;
        writeInt(deliveryStatus);
        writeByte(imageCount);
        writeByte(thumbCount);
        writeLong(timestamp);
        deleteStorage(-17973531);
        writeStorage(-17973531, record);
    }

    private void requestStatus(int statusCode)
    {
        // Sends an empty type-2 request with a freshly built body, so its reply is handled as a
        // license record.
        sendRequest((byte)2, new byte[0], false, 0, false);
    }

    public final void notifyBack()
    {
        // Reuses the stored body as-is; the flag bits and timestamp are those of the request that
        // built it.
        sendRequest((byte)0, lastRequestBody, true, 0, false);
    }

    /**
     * Builds the section-presence byte that sendRequest writes: 0x1 for a non-empty log on
     * subtypes 0 and 2, 0x2, 0x4 and 0x8 for page sliders, checks and fields, 0x10 for a non-empty
     * extra payload, 0x20 for a narrow screen or lcEnabled, and 0x80 for the property. Example:
     * subtype 0, a 17-byte log, no page values, width 240, empty payload and the property off give
     * 0x1.
     */
    private final int computeFlags(byte type, byte[] payload, byte[] deliveryStatus)
    {
        int flags = 0;

        if (payload.length > 0 && (type == 0 || type == 2))
        {
            flags |= 0x1;
        }

        if (currentPage.sliderValues != null)
        {
            if (currentPage.sliderValues.length > 0)
            {
                flags |= 0x2;
            }

            // Once sliderValues is non-null, checkStates and fieldLabels must be non-null too, or
            // this throws.
            if (currentPage.checkStates.length > 0)
            {
                flags |= 0x4;
            }

            if (currentPage.fieldLabels.length > 0)
            {
                flags |= 0x8;
            }
        }

        if (screenWidth < 176 || DeckMIDlet.lcEnabled)
        {
            flags |= 0x20;
        }

        if (deliveryStatus.length > 0)
        {
            flags |= 0x10;
        }

        if (DeckMIDlet.getBoolProperty("JG-XP-MGX-S"))
        {
            flags |= 0x80;
        }

        return flags;
    }

    public final void sendRequest(byte subtype, byte[] payload, boolean preserveWidth, int width, boolean height)
    {
        try
        {
            // Replaces any outstanding request, so only one reply is ever matched against
            // trafficType.
            cancelPending();
            forceFlag = height;
            requestArg = width;
            trafficType = subtype;
            byte[] effectivePayload = (byte[])null;

            // When preserveWidth is true, the last body is re-posted instead of building a new
            // one.
            if (!preserveWidth)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                byte[] appStatus = readLog();
                // The log is passed in the payload position and the caller's payload in the third
                // position, matching the 0x1 and 0x10 bits respectively.
                int checksum = computeFlags(subtype, appStatus, payload);
                dos.writeInt(version);
                dos.writeInt(0xdeadbeef);
                dos.writeInt(DeckMIDlet.getIntProperty("JG-XP-L"));
                dos.writeInt(DeckMIDlet.getVersion());
                dos.writeInt(DeckMIDlet.getIntProperty("JG-XP-UID"));
                // The header is 34 bytes: version, marker, license, getVersion, user id, a fixed
                // 240 by 320 size, time, flags and subtype. The optional sections follow in
                // flag-bit order.
                dos.writeShort(240);
                dos.writeShort(320);
                dos.writeLong(System.currentTimeMillis());
                dos.writeByte(checksum);
                dos.writeByte(subtype);

                if ((checksum & 0x1) != 0)
                {
                    dos.writeInt(appStatus.length);
                    dos.write(appStatus);
                }

                if ((checksum & 0x2) != 0)
                {
                    dos.writeInt(currentPage.sliderValues.length);

                    // Labels are read by the same index as values, so each label array must be at
                    // least as long as its value array.
                    for (int i = 0; i < currentPage.sliderValues.length; ++i)
                    {
                        dos.writeUTF(currentPage.sliderLabels[i]);
                        dos.writeByte(currentPage.sliderValues[i]);
                    }
                }

                if ((checksum & 0x4) != 0)
                {
                    dos.writeInt(currentPage.checkStates.length);

                    for (int i = 0; i < currentPage.checkStates.length; ++i)
                    {
                        dos.writeUTF(currentPage.checkLabels[i]);
                        dos.writeBoolean(currentPage.checkStates[i]);
                    }
                }

                if ((checksum & 0x8) != 0)
                {
                    dos.writeInt(currentPage.fieldLabels.length);

                    for (int i = 0; i < currentPage.fieldLabels.length; ++i)
                    {
                        dos.writeUTF(currentPage.fieldLabels[i]);
                        dos.writeUTF(currentPage.fieldValues[i]);
                    }
                }

                if ((checksum & 0x10) != 0)
                {
                    dos.writeInt(payload.length);
                    dos.write(payload);
                }

                dos.close();
                baos.close();
                effectivePayload = baos.toByteArray();
            }
            else
            {
                effectivePayload = lastRequestBody;
            }

            // Image requests (subtype 1) never replace lastRequestBody, so notifyBack still
            // repeats the last page or license request.
            if (subtype != 1)
            {
                lastRequestBody = effectivePayload;
            }

            post("http://wap.samplecorp.example/mrq", "", effectivePayload);
            // Armed only after post returns; if it throws, the catch leaves the timer as
            // cancelPending left it.
            requestTimer = 60000;
        }
        catch (Throwable err)
        {
            err.printStackTrace();
        }
    }

    private void saveAndCheck(int deliveryStatus, byte imageCount, byte thumbCount, long timestamp)
    {
        // A zero timestamp means the reply carried no record; the stored record is kept and
        // checkLicense is told the dialog was cancelled.
        if (timestamp != 0)
        {
            writeRecord(deliveryStatus, imageCount, thumbCount, timestamp);
        }

        checkLicense(true, timestamp == 0);
    }

    /**
     * Uses one run. The counter slot is lowered only while positive, and the license record lowers
     * the second count when deviceInfo is true and the first count otherwise, leaving -2
     * unchanged. A log entry is then appended. Both storage slots must exist, or readStorage
     * returning null throws here.
     */
    public final void saveProgress(boolean deviceInfo)
    {
        int licenseKey;
        byte firstCount;
        long expiry;
        byte secondCount;
        byte[] arr = readStorage(-17973529);

        if (arr[0] > 0)
        {
            arr[0] -= 1;
        }

        writeStorage(-17973529, arr);
        readBuffer = readStorage(-17973531);
        readPos = 0;
        licenseKey = readInt();
        firstCount = readByte();
        secondCount = readByte();
        expiry = readLong();

        if (deviceInfo)
        {
            if (secondCount != -2)
            {
                --secondCount;
            }
        }
        else if (firstCount != -2)
        {
            --firstCount;
        }

        writeRecord(licenseKey, firstCount, secondCount, expiry);
        byte[] arr2 = readLog();
        lastTickTime = System.currentTimeMillis();

        if (arr2 == null)
        {
            arr2 = new byte[0];
        }

        // append a 17-byte entry: mode byte, start time, duration placeholder
        int currentLen = arr2.length;
        byte[] currentData = new byte[arr2.length + 17];
        System.arraycopy(arr2, 0, currentData, 0, arr2.length);
        writeBuffer = currentData;
        writePos = currentLen;

        if (deviceInfo)
        {
            // Mode byte 0 marks a deviceInfo run and 1 any other run.
            writeByte((byte)0);
        }
        else
        {
            writeByte((byte)1);
        }

        writeLong(lastTickTime);
        // -1 stays in the duration slot until saveElapsed overwrites it.
        writeLong(-1);
        writeStorage(-17973530, currentData);
    }

    public final void saveElapsed()
    {
        long interval = System.currentTimeMillis() - lastTickTime;
        byte[] arr = readLog();

        if (arr.length > 0)
        {
            // overwrite the duration slot of the last log entry
            writeBuffer = arr;
            // Points at the last eight bytes, the duration of the newest entry. With one 17-byte
            // entry that is 17 - 17 + 1 + 8 = 9.
            writePos = arr.length - 17 + 1 + 8;
            writeLong(interval);
            writeStorage(-17973530, arr);
        }
    }

    /**
     * Never returns null, so callers can use length directly.
     */
    public byte[] readLog()
    {
        byte[] arr = readStorage(-17973530);

        if (arr == null)
        {
            return new byte[0];
        }

        return arr;
    }

    private void clearLog()
    {
        writeStorage(-17973530, null);
    }

    public void initTables()
    {
        // Each table is a short count followed by that many shorts, read one after another from
        // the same buffer; changing the read order would mix the tables up.
        readBuffer = loadResource(31746);
        lengthExtra = readShortTable();
        lengthBase = readShortTable();
        distExtra = readShortTable();
        distBase = readShortTable();
        codeOrder = readShortTable();
    }

    public short[] readShortTable()
    {
        short[] table = new short[readShort()];

        for (int i = 0; i < table.length; ++i)
        {
            table[i] = readShort();
        }

        return table;
    }

    public void clearTables()
    {
        lengthExtra = null;
        lengthBase = null;
        distExtra = null;
        distBase = null;
        codeOrder = null;
    }

    // Decompresses gzip data; returns null if the header is not gzip/deflate or the data does not fit its declared size
    public byte[] inflate(byte[] input)
    {
        // An empty input comes back unchanged rather than as null.
        if (input.length == 0)
        {
            return input;
        }

        inPos = 0;
        bitBuf = 0;
        bitCount = 0;
        // The two gzip identification bytes, read low byte first as one 16-bit value; method 8 is
        // deflate.
        int magic = readBits(16, input);

        if (magic != 35615)
        {
            return null;
        }

        int method = readBits(8, input);

        if (method != 8)
        {
            return null;
        }

        int flg = readBits(8, input);
        // Skips the four-byte modification time and the extra-flags and OS bytes.
        inPos += 6;
        int k;

        // The flag bits mark optional header fields: 4 is a length-prefixed extra field, 8 a
        // zero-terminated name, 16 a zero-terminated comment and 2 a two-byte header CRC.
        if ((flg & 4) != 0)
        {
            k = readBits(16, input);
            inPos += k;
        }

        if ((flg & 8) != 0)
        {
            while (input[inPos++] != 0) {}
        }

        if ((flg & 16) != 0)
        {
            while (input[inPos++] != 0) {}
        }

        if ((flg & 2) != 0)
        {
            inPos += 2;
        }

        int origInPos = inPos;
        // the uncompressed size is stored in the last four bytes
        inPos = input.length - 4;
        byte[] ret;
        // Little-endian: the low 16 bits are read first. A size with its top bit set reads as
        // negative and is rejected.
        int outSize = readBits(16, input) | readBits(16, input) << 16;

        // deflate cannot expand data by more than 1032:1
        if (outSize < 0 || outSize > (long)input.length * 1032L)
        {
            return null;
        }

        ret = new byte[outSize];
        int i;
        i = 0;
        int last;
        int btype;
        last = 0;
        btype = 0;

        // Returns to the deflate data after reading the trailer; every header field was whole
        // bytes, so bitCount is 0 here.
        inPos = origInPos;
        last = 0;

        do
        {
            // Each block starts with a final-block bit and a two-bit type: 0 stored, 1 fixed
            // codes, 2 dynamic codes.
            last = readBits(1, input);
            btype = readBits(2, input);

            if (btype != 0)
            {
                int[] dhuff;
                int[] lhuff;
                int l;

                if (btype == 2)
                {
                    // Dynamic blocks send literal, distance and code-length counts. The three-bit
                    // code lengths arrive in the order given by codeOrder, which must hold at
                    // least nclen entries below 19.
                    int nlit = readBits(5, input) + 257;
                    int ndist = readBits(5, input) + 1;
                    int nclen = readBits(4, input) + 4;
                    byte[] temp = new byte[19];

                    for (l = 0; l < nclen; ++l)
                    {
                        temp[codeOrder[l]] = (byte)readBits(3, input);
                    }

                    int[] codeLengthTree = buildHuffman(18, temp);
                    // The literal and distance lengths are decoded as two separate runs with the
                    // same code-length tree.
                    lhuff = buildHuffman(nlit - 1, readCodeLengths(nlit, codeLengthTree, input));
                    dhuff = buildHuffman(ndist - 1, readCodeLengths(ndist, codeLengthTree, input));
                }
                else
                {
                    // Fixed-code lengths: 8 bits for 0 to 143, 9 for 144 to 255, 7 for 256 to 279
                    // and 8 for 280 to 287; each distance code is 5 bits.
                    byte[] temp = new byte[288];

                    for (l = 0; l < 144; ++l)
                    {
                        temp[l] = 8;
                    }

                    for (l = 144; l < 256; ++l)
                    {
                        temp[l] = 9;
                    }

                    for (l = 256; l < 280; ++l)
                    {
                        temp[l] = 7;
                    }

                    for (l = 280; l < 288; ++l)
                    {
                        temp[l] = 8;
                    }

                    byte[] temp2 = new byte[32];

                    for (l = 0; l < temp2.length; ++l)
                    {
                        temp2[l] = 5;
                    }

                    lhuff = buildHuffman(287, temp);
                    dhuff = buildHuffman(31, temp2);
                }

                int sym;

                // Symbols below 256 are literal bytes, 256 ends the block, and symbols above 256
                // start a length and distance copy.
                while ((sym = decodeSymbol(lhuff, input)) != 256)
                {
                    if (sym > 256)
                    {
                        sym -= 257;
                        int len = lengthBase[sym];
                        short xbits;

                        if ((xbits = lengthExtra[sym]) > 0)
                        {
                            len += readBits(xbits, input);
                        }

                        int sym2 = decodeSymbol(dhuff, input);
                        int dst = distBase[sym2];
                        short xbits3;

                        if ((xbits3 = distExtra[sym2]) > 0)
                        {
                            dst += readBits(xbits3, input);
                        }

                        int pos = i - dst;

                        // Rejects a copy that reaches before the output start or past its end, so
                        // the array copies below stay in bounds.
                        if (dst <= 0 || pos < 0 || len > ret.length - i)
                        {
                            return null;
                        }

                        // Overlapping copies are done in doubling chunks, each copying only bytes
                        // that are already written. With dst 1 and len 5: copy 1, leaving len 4
                        // and dst 2; copy 2, leaving len 2 and dst 4; the loop ends and the last 2
                        // are copied, giving 5 bytes.
                        while (dst < len)
                        {
                            System.arraycopy(ret, pos, ret, i, dst);
                            i += dst;
                            len -= dst;
                            dst <<= 1;
                        }

                        System.arraycopy(ret, pos, ret, i, len);
                        i += len;
                    }
                    else
                    {
                        // Output past the size declared in the trailer gives null; output shorter
                        // than that size leaves trailing zero bytes.
                        if (i >= ret.length)
                        {
                            return null;
                        }

                        ret[i++] = (byte)sym;
                    }
                }
            }
            else
            {
                // Drops the unused bits of the current byte so the stored length starts on a byte
                // boundary.
                bitCount = 0;
                int len = readBits(16, input);
                // one's complement of the length, not checked
                readBits(16, input);

                if (len > input.length - inPos || len > ret.length - i)
                {
                    return null;
                }

                System.arraycopy(input, inPos, ret, i, len);
                inPos += len;
                i += len;
            }
        }
        while (last == 0);

        return ret;
    }

    /**
     * Least-significant-bit-first reader: the unread bits of bitBuf are taken first and whole
     * bytes are added above them. Example: with bitCount 5 and num 6, three bits come from the
     * current byte and three from the next, and bitCount becomes 11 & 7 = 3. Reading past the
     * input end throws ArrayIndexOutOfBoundsException.
     */
    private int readBits(int num, byte[] src)
    {
        int bits;

        if (bitCount == 0)
        {
            bitBuf = src[inPos++] & 255;
            bits = bitBuf;
        }
        else
        {
            bits = bitBuf >> bitCount;
        }

        int m = 8 - bitCount;

        while (m < num)
        {
            bitBuf = src[inPos++] & 255;
            bits |= bitBuf << m;
            m += 8;
        }

        // Precedence makes this (bitCount + num) & 7; a result of 0 means the last loaded byte is
        // fully used.
        bitCount = bitCount + num & 7;
        return bits & (1 << num) - 1;
    }

    /**
     * Walks from the root one bit at a time: a 0 bit follows the child index in the high 16 bits
     * and a 1 bit the one in the low 16 bits, until an entry with the sign bit set gives the
     * symbol in its low 16 bits.
     */
    private int decodeSymbol(int[] tree, byte[] src)
    {
        int node = tree[0];

        while (node >= 0)
        {
            if (bitCount == 0)
            {
                bitBuf = src[inPos++] & 255;
            }

            if ((bitBuf & 1 << bitCount) == 0)
            {
                node = tree[node >> 16];
            }
            else
            {
                node = tree[node & 65535];
            }

            bitCount = bitCount + 1 & 7;
        }

        return node & 65535;
    }

    /**
     * Decodes l code lengths. Symbol 16 repeats the previous length 3 to 6 times, 17 writes 3 to
     * 10 zeros and 18 writes 11 to 138 zeros; a repeat that runs past l throws.
     */
    private byte[] readCodeLengths(int l, int[] tree, byte[] src)
    {
        byte[] vals = new byte[l];
        int len = 0;
        int i = 0;
        int done = 0;
        int num = vals.length;

        while (done < num)
        {
            int sym = decodeSymbol(tree, src);

            if (sym >= 16)
            {
                int rep;

                if (sym == 16)
                {
                    rep = 3 + readBits(2, src);
                    // A repeat leaves sym equal to the repeated value, so len at the bottom of the
                    // loop still holds the previous length.
                    sym = len;
                }
                else if (sym == 17)
                {
                    rep = 3 + readBits(3, src);
                    sym = 0;
                }
                else
                {
                    rep = 11 + readBits(7, src);
                    sym = 0;
                }

                while (rep-- > 0)
                {
                    vals[done++] = (byte)sym;
                }
            }
            else
            {
                vals[done++] = (byte)sym;
            }

            len = sym;
        }

        return vals;
    }

    // Builds a binary decoding tree: inner nodes hold child indices (high/low 16 bits), leaves have the sign bit set
    private int[] buildHuffman(int sym, byte[] lens)
    {
        // Counts how many symbols use each code length (up to 16). The count of zero-length
        // symbols is cleared because they get no code.
        int[] lengths = new int[17];

        for (int i = 0; i < lens.length; ++i)
        {
            ++lengths[lens[i]];
        }

        int code = 0;
        lengths[0] = 0;
        int[] nextCode = new int[lengths.length];

        // Gives the first canonical code of each length. Example: lengths {2, 1, 3, 3} for symbols
        // 0 to 3 give first codes 0, 2 and 6 for lengths 1, 2 and 3. Symbol 1 becomes 0, symbol 0
        // becomes 10, symbol 2 becomes 110 and symbol 3 becomes 111.
        for (int i = 1; i <= 16; ++i)
        {
            code = (code + lengths[i - 1]) << 1;
            nextCode[i] = code;
        }

        // Node 0 is the root. A child index of 0 therefore means there is no child yet, and new
        // nodes are taken from pos upward.
        int[] tree = new int[(sym << 1) + 16];
        int pos;
        pos = 1;

        // Only symbols 0 to sym get codes, so lens must have at least sym + 1 entries; the counts
        // above are taken over the whole array.
        for (int i = 0; i <= sym; ++i)
        {
            int len = lens[i];

            if (len != 0)
            {
                int i0 = nextCode[len]++;
                int node = 0;

                // Follows the code from its most significant bit down, creating inner nodes the
                // first time each path is used.
                for (int l = len - 1; l >= 0; --l)
                {
                    int t;

                    if ((i0 & 1 << l) == 0)
                    {
                        if ((t = tree[node] >> 16) == 0)
                        {
                            tree[node] |= pos << 16;
                            node = pos++;
                        }
                        else
                        {
                            node = t;
                        }
                    }
                    else
                    {
                        if ((t = tree[node] & 65535) == 0)
                        {
                            tree[node] |= pos;
                            node = pos++;
                        }
                        else
                        {
                            node = t;
                        }
                    }
                }

                tree[node] = -2147483648 | i;
            }
        }

        return tree;
    }
}
