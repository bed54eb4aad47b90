#!/usr/bin/env python3
"""Writes every data file the MIDlet reads into the jar root (src/main/resources, or argv[1]).

Byte layouts are those the MIDlet's readers expect.  Art is a plain placeholder
(one colour per kind), sound is silence.  No licence data of any kind is produced.
"""
import colorsys, os, struct, sys, zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                          "..", "src", "main", "resources")

def u8(v): return struct.pack(">B", v & 0xff)
def s8(v): return struct.pack(">b", v)
def u16(v): return struct.pack(">H", v & 0xffff)
def s16(v): return struct.pack(">h", v)
def s32(v): return struct.pack(">I", v & 0xffffffff)
def utf(s):
    b = s.encode("utf-8")          # ASCII text: identical to Java modified UTF-8
    return u16(len(b)) + b

# ---------------------------------------------------------------- PNG
def png(w, h, rgb, edge=None):
    """Indexed PNG of one colour; with `edge` a 1-px frame of that colour."""
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    def px(x, y): return 1 if edge and (x in (0, w - 1) or y in (0, h - 1)) else 0
    raw = b"".join(b"\x00" + bytes(px(x, y) for x in range(w)) for y in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", bytes(rgb) + bytes(edge or rgb)) + chunk(b"IDAT", zlib.compress(raw))
            + chunk(b"IEND", b""))

# ---------------------------------------------------------------- resource pack
def pack(entries):
    wide = any(len(e) > 0xffff for e in entries)
    out = u8(0x41 if wide else 0x40) + u16(len(entries))
    out += b"".join(struct.pack(">I" if wide else ">H", len(e)) for e in entries)
    data = b"".join(entries)
    return out + bytes(len(entries)) + s32(len(data)) + data

# ---------------------------------------------------------------- gob
def spr(w, h, origin=(0, 0), box=None):
    """One sprite; every sprite of a gob uses the sheet's top-left region (the sheet is one colour).
    box = (x, y, w, h) inside the sprite (game collision box, fields 6-9)."""
    return (origin[0], origin[1], 0, 0, w, h) + tuple(box or (0, 0, 0, 0))

def centred(w, h, inset=None):
    box = None if inset is None else (inset, inset, w - 2 * inset, h - 2 * inset)
    return spr(w, h, (-(w // 2), -(h // 2)), box)

def gob(image_id, sprites):
    """All three field groups, every field 2 bytes (mask 0x8018), column-stored."""
    cols = b"".join(s16(sp[k]) for k in range(10) for sp in sprites)
    return u16(image_id) + u8(7) + s16(4 + len(cols)) + u16(0x8018) + u16(len(sprites)) + cols

def sheet(sprites, rgb, edge=None):
    return png(max(sp[4] for sp in sprites), max(sp[5] for sp in sprites), rgb, edge)

# ---------------------------------------------------------------- deck pack 31
def short_table(vals):
    return u16(len(vals)) + b"".join(s16(v) for v in vals)

LEN_EXTRA = [0,0,0,0,0,0,0,0,1,1,1,1,2,2,2,2,3,3,3,3,4,4,4,4,5,5,5,5,0]
LEN_BASE = [3,4,5,6,7,8,9,10,11,13,15,17,19,23,27,31,35,43,51,59,67,83,99,115,131,163,195,227,258]
DIST_EXTRA = [0,0,0,0,1,1,2,2,3,3,4,4,5,5,6,6,7,7,8,8,9,9,10,10,11,11,12,12,13,13]
DIST_BASE = [1,2,3,4,5,7,9,13,17,25,33,49,65,97,129,193,257,385,513,769,1025,1537,2049,3073,
             4097,6145,8193,12289,16385,24577]
CODE_ORDER = [16,17,18,0,8,7,9,6,10,5,11,4,12,3,13,2,14,1,15]

def anim(frames):
    """Animation 31744/31745: u16 frameCount, frameCount x (u16 spriteIndex, u16 durationMs), looping."""
    return u16(len(frames)) + b"".join(u16(s) + u16(ms) for s, ms in frames)

def deck_pack():
    pulse = [centred(4 + 4 * i, 4 + 4 * i) for i in range(4)]          # growing squares, centred
    glyphs = [spr(8, 12) for _ in range(96)]                              # bitmap font: glyph = char - 32
    chrome = [spr(16, 16) for _ in range(15)]                             # UI chrome
    e = [b""] * 23
    e[0] = anim([(i, 150) for i in range(4)])                             # 31744 splash animation (slot 0)
    e[1] = anim([(i, 100) for i in range(4)])                             # 31745 busy spinner (slot 12)
    e[2] = b"".join(short_table(t) for t in (LEN_EXTRA, LEN_BASE, DIST_EXTRA, DIST_BASE, CODE_ORDER))
    e[3] = gob(10, pulse)                                                 # 31747 backdrop
    for k in range(3): e[4 + k] = gob(11 + k, glyphs)                     # 31748-31750 bitmap fonts
    e[7] = gob(14, chrome)                                                # 31751 UI chrome
    e[8] = gob(15, pulse)                                                 # 31752 spinner glyphs
    e[9] = png(16, 16, (40, 40, 90))                                      # 31753 list background tile
    e[10] = sheet(pulse, (60, 90, 160))
    e[11] = e[12] = e[13] = sheet(glyphs, (0, 0, 0))
    e[14] = sheet(chrome, (120, 120, 140))
    e[15] = sheet(pulse, (60, 90, 160))
    e[16] = png(120, 60, (60, 90, 160))                                   # 31760 splash (on white)
    e[17] = png(12, 12, (170, 170, 170))                                  # 31761 checkbox off
    e[18] = png(12, 12, (0, 160, 0))                                      # 31762 checkbox on
    e[19] = png(12, 12, (255, 200, 0))                                    # 31763 type-21 icon, style 1
    e[20] = png(12, 12, (128, 128, 128))                                  # 31764 type-21 icon, style 0
    e[21] = png(12, 12, (200, 200, 200))                                  # 31765 empty star
    e[22] = png(12, 12, (255, 200, 0))                                    # 31766 full star
    return pack(e)

# ---------------------------------------------------------------- page bundles
class Text:
    def __init__(self): self.buf = ""
    def add(self, s):
        if self.buf: self.buf += " "          # a separator so ranges never touch
        start = len(self.buf); self.buf += s; return (start, len(self.buf))

def opt(grad=None, flags=0, soft=0):
    m = 0; body = b""
    if grad: m |= 1; body += s32(grad[0]) + s32(grad[1])
    if flags: m |= 2; body += s32(flags)
    if soft: m |= 8 | 16; body += s32(soft) + s32(soft)   # both soft keys run the same action
    return u8(m) + body

NO_OPT = {16, 18, 19, 20}
LEAF = {4, 5, 13, 14, 15}

def node(t, params=b"", o=None, children=()):
    out = s8(t) + params
    if t not in NO_OPT: out += (o if o is not None else opt())
    if t not in LEAF: out += s16(len(children)) + b"".join(children)
    elif children: raise ValueError("leaf type %d cannot have children" % t)
    return out

def act(code, a=0, b=0, c=0): return (code & 0xff) | (a & 0xff) << 8 | (b & 0xff) << 16 | (c & 0xff) << 24

LEFT, CENTER, TOP, FILL_W, FILL = 0x01, 0x02, 0x08, 0x80, 0xC0
ROW = FILL_W | TOP
PAGE_BG = (0xFFFFFFFF, 0xFFDDE8F0)

def text(rng, flags=LEFT | FILL_W):                         # type 5, font 0, black
    return node(5, s32(rng[0]) + s32(rng[1]) + s8(1) + s32(0), opt(flags=flags))

def button(lbl, action): return node(10, s32(action), opt(flags=ROW), [text(lbl, LEFT)])
def row(child): return node(8, b"", opt(flags=ROW), [child])
def hrow(kids): return row(node(3, b"", opt(flags=FILL_W), kids))          # e.g. checkbox + label
def lst(rows): return node(7, s32(0xFFFFE08A) + s32(0xFFF0B030), opt(flags=FILL_W), rows)   # amber selection
def vbox(kids): return node(2, b"", opt(grad=PAGE_BG, flags=FILL), kids)
def root(kid, left=0, right=0): return node(0, s32(left) + s32(right), opt(), [kid])

def page(T, title, body, buttons, left=0, right=0, head=()):
    """root -> vbox [head, title, body, list of buttons]; buttons: (label, action) or ready nodes."""
    rows = [b if isinstance(b, bytes) else button(T.add(b[0]), b[1]) for b in buttons]
    kids = list(head) + [text(T.add(title), CENTER | FILL_W)] + ([text(T.add(body))] if body else []) + [lst(rows)]
    return root(vbox(kids), left, right)

def bundle(T, pages, images=(), checks=(), sliders=(), hosts=(), paths=(), fields=(), templates=()):
    elem = b""; index_table = []; page_ids = []
    for t in templates: index_table.append(len(elem)); elem += t
    for p in pages: page_ids.append(len(elem)); elem += p
    out = s16(len(images)) + b"".join(utf(n) + s16(w) + s16(h) for n, w, h in images)
    out += utf(T.buf) + s16(len(checks))
    for i in range(0, len(checks), 8):
        out += u8(sum(1 << j for j, (state, _) in enumerate(checks[i:i + 8]) if state))
    out += b"".join(utf(label) for _, label in checks)
    out += s16(len(sliders)) + b"".join(s8(v) + utf(label) for v, label in sliders)
    out += s8(len(hosts)) + b"".join(utf(h) for h in hosts)
    out += s16(len(paths)) + b"".join(utf(p) for p in paths)
    out += s16(len(fields))
    for label, value, constraints, size in fields: out += utf(label) + utf(value) + s32(constraints) + s32(size)
    out += s16(len(index_table)) + b"".join(s32(v) for v in index_table)
    out += s16(len(page_ids)) + b"".join(s32(v) for v in page_ids)
    return out + s32(len(elem)) + elem

def plain_bundle(title, body, buttons):
    T = Text()
    return bundle(T, [page(T, title, body, buttons)])

IMAGES = [("jar/logo.png", 64, 32, (40, 80, 160)),
          ("jar/pic0.png", 48, 24, (200, 60, 60)), ("jar/pic0s.png", 48, 24, (255, 120, 120)),
          ("jar/pic1.png", 48, 24, (60, 160, 60)), ("jar/pic1s.png", 48, 24, (120, 230, 120)),
          ("jar/pic2.png", 48, 24, (60, 60, 200)), ("jar/pic2s.png", 48, 24, (130, 130, 255))]

ABOUT = ("This deck is a small set of pages that comes with the game. Use up and down to move "
         "through a list and fire to choose a row. On a page with arrows at the bottom, left and "
         "right turn to the previous or next page. The soft keys run the action shown above them. "
         "Some pages are stored in the program and always open at once; others come from the "
         "network and need a connection. When a page cannot be loaded you can try again or go back "
         "to the home page. The settings page keeps a few choices: a check box, a star rating and "
         "your name. They are sent with every page request so that online pages can use them. "
         "Tell a friend sends a short text message with a link; you type the phone number. The "
         "links page opens an online page in the deck or a web site in the phone's own browser. "
         "To play, choose Play on the home page. Playing needs a licence: a copy without one shows "
         "a page that says so. A timed game ends after five minutes and brings you back here. "
         "This text is long on purpose: it shows how a long text is wrapped into lines and how "
         "the pane scrolls with up and down. A word too long for one line, such as "
         "www.example.com/deck/manual/browsing-the-deck-pages.html, is broken where the line ends. "
         "Press left or a soft key to return to the home page.")

def deck_bundle():
    """Jar bundle d.  Pages: 0 home (list of links, launch rows, counter row; right key -> 1),
    1 about (scroll pane; left key -> 0), 2 pictures (carousel), 3 settings (checkbox, rating,
    field, option toggle), 4 tell a friend (SMS: sent -> 5, failed -> 6), 7 links (online page,
    phone browser), 8 template page.  Page 0 has no Back: it is opened from r."""
    T = Text()
    home = page(T, "Deck home", "Choose a row with up and down, then press fire. Right turns the page.", [
        ("Read about the deck", act(1, 1)), ("Pictures", act(1, 2)), ("Settings", act(1, 3)),
        ("Tell a friend", act(1, 4)), ("Links", act(1, 7)), ("Template page", act(1, 8)),
        node(10, s32(act(4)), opt(flags=ROW), [node(3, b"", opt(flags=FILL_W), [
            text(T.add("Play"), LEFT | 0x10), node(21, b"", opt(flags=0x10))])]),   # counter row
        ("Play now", act(5)), ("Reload home", act(3))],
        right=act(1, 1), head=[node(4, s16(0), opt(flags=CENTER))])                # logo = image 0
    # left/right on a root replace the history entry, so Back here would reach r: soft keys -> page 0
    about = root(node(1, b"", opt(grad=PAGE_BG, flags=FILL, soft=act(1, 0)), [
        node(2, b"", opt(grad=PAGE_BG, flags=ROW), [text(T.add("About this deck"), CENTER | FILL_W),
                                                   text(T.add(ABOUT))])]), left=act(1, 0))
    def tab(k, cap, body):                                      # carousel item k: images 1+2k / 2+2k
        return node(17, s16(2 + 2 * k) + s16(1 + 2 * k) + s32(cap[0]) + s32(cap[1]), opt(), [
            vbox([text(T.add(body), CENTER | FILL_W), lst([button(T.add("Back"), act(7))])])])
    pics = root(node(16, b"", None, [tab(0, T.add("Red"), "The red picture. Left and right show the others."),
                                     tab(1, T.add("Green"), "The green picture."),
                                     tab(2, T.add("Blue"), "The blue picture.")]))
    settings = page(T, "Settings", "Your name is sent with page requests.", [
        hrow([node(13, s16(0), opt(flags=0x10)), text(T.add("Remember me"), 0x10)]),
        row(node(14, s16(0), opt(flags=0x1000 | LEFT))),
        hrow([text(T.add("Name:"), 0x10), node(15, s16(0) + s16(0), opt(flags=0x10))]),
        ("Edit name", act(9, 0, 3)), ("Vibration on/off", act(6)), ("Back", act(7))])
    sms = page(T, "Tell a friend", "Type your friend's phone number in the field, then send.", [
        hrow([text(T.add("Number:"), 0x10), node(15, s16(1) + s16(0), opt(flags=0x10))]),
        ("Edit message", act(9, 2, 4)), ("Send text message", act(8, 5)), ("Back", act(7))])
    sent = page(T, "Message sent", "Your text message was sent.", [("Back", act(7)), ("Deck home", act(3))])
    failed = page(T, "Message not sent", "The text message could not be sent. Check the number and try again.",
                  [("Back", act(7)), ("Deck home", act(3))])
    links = page(T, "Links", "Online pages need a connection.", [
        ("News (online page)", act(2, 0, 0)), ("Web site (phone browser)", act(10, 0, 1)), ("Back", act(7))])
    template = node(2, b"", opt(), [vbox([text(T.add("Template page"), CENTER | FILL_W),
                                          node(20, b"", None, []),
                                          text(T.add("This frame comes from a template."))])])
    tpl = root(node(19, s16(0), None, [node(2, b"", opt(flags=ROW), [
        text(T.add("The page fills the gap in the template.")),
        lst([button(T.add("Back"), act(7)), button(T.add("Deck home"), act(3))])])]))
    return bundle(T, [home, about, pics, settings, sms, sent, failed, links, tpl],
                  images=[im[:3] for im in IMAGES], checks=[(True, "remember")], sliders=[(6, "rating")],
                  hosts=["deck.example"], paths=["news", "web/www.example.com/deck"],
                  fields=[("name", "PLAYER", 0, 12), ("sms-phone-number", "", 3, 16),
                          ("sms-message", "Have a look at this:", 0, 100),
                          ("sms-message-url", "http://www.example.com/deck", 4, 100)],
                  templates=[template])

def image_bundle():
    out = s16(len(IMAGES))
    for name, w, h, rgb in IMAGES:
        data = png(w, h, rgb)
        out += utf(name) + s32(len(data)) + data
    return out

# ---------------------------------------------------------------- game texts
ITEMS = [("Longer paddle", "Makes the paddle longer."),
         ("Ball power up", "The balls grow one level and break bricks faster."),
         ("Slow ball", "Slows the balls down."),
         ("Extra ball", "Adds one more ball."),
         ("Extra life", "Gives you one more life."),
         ("Sticky paddle", "For 20 seconds balls stick to the paddle. Press fire or 5 to launch them."),
         ("Power ball", "For 7 seconds the balls go through everything."),
         ("Flying paddle", "The paddle flies: up and down or 2 and 8 move it up and down too."),
         ("Small gun", "Press fire or 5 to shoot small missiles."),
         ("Big gun", "Press fire or 5 to shoot a big missile that goes through bricks."),
         ("Multiball", "Adds three more balls flying in other directions."),
         ("Deflector", "For 12 seconds a field above the paddle pushes passing balls aside."),
         ("Magnet", "A magnet above the paddle catches balls that come near."),
         ("Short paddle", "Makes the paddle shorter."),
         ("Ball power down", "The balls drop one level and break bricks slower."),
         ("Fast ball", "Speeds the balls up."),
         ("Freeze", "Freezes the paddle for a moment."),
         ("Crash", "The paddle explodes and you lose a life. Do not catch it!"),
         ("Reverse", "For 10 seconds left and right are swapped."),
         ("Surprise", "Any item, but never an extra life or a crash."),
         ("Brick", "Breaks when the ball hits it."),
         ("Strong brick", "Needs up to four hits. A stronger ball breaks it faster."),
         ("Steel brick", "Only a power ball or a big missile breaks it. It need not be cleared."),
         ("Shrink brick", "Hitting it makes the paddle shorter."),
         ("Bomb brick", "Explodes when hit and clears a block of 3 x 3 bricks."),
         ("Freeze brick", "Hitting it freezes the paddle for a moment."),
         ("Glue brick", "Marks the ball: it sticks to the paddle when it comes back."),
         ("Growing brick", "When hit, it grows copies of itself into free places nearby."),
         ("Down brick", "Stops only balls moving down; balls moving up pass. It need not be cleared."),
         ("Up brick", "Stops only balls moving up; balls moving down pass. It need not be cleared."),
         ("Meteor", "Meteors drift around and freeze the paddle when they touch it. Hit or shoot "
                    "them: a level ends only when no meteor is left.")]

HOW_TO_PLAY = ("Break all the bricks to clear the level.\n\nKeep the balls in play with the paddle. "
               "When the last ball falls past the paddle you lose a life.\n\nBroken bricks may drop "
               "items: catch them with the paddle. Most help you, some do not. The Items page of the "
               "menu tells what each one does.\n\nA level ends when the bricks and all meteors are gone. "
               "You get a bonus for the bricks cleared and the items caught. After level 40 the "
               "levels start again.")
CONTROLS = ("Left and right or 4 and 6: move the paddle\nUp and down or 2 and 8: move a flying paddle\n"
            "Fire or 5: launch the ball and shoot\nLeft soft key: pause\nRight soft key: menu\n\n"
            "In the menu: up and down choose, fire selects, the right soft key goes back.\n\n"
            "High score name: the digit keys enter letters (press a key again for the next letter), "
            "the right soft key deletes, the left soft key saves.")
ABOUT_GAME = ("Break the bricks, catch the items and clear all 40 levels.\n\n"
              "The pictures and sounds of this copy are placeholders.")

def game_texts():
    """Jar-root file `texts`: u16 count + count x UTF, index = text id."""
    t = {i: n for i, (n, _) in enumerate(ITEMS)}
    t.update({31 + i: d for i, (_, d) in enumerate(ITEMS)})
    t.update({62: "Sound", 63: "Vibration", 64: "Items", 65: "How to play", 66: "Controls", 70: "LEVEL",
              71: "Exit", 72: "Back", 73: "OK", 74: "You scored", 75: "points",
              76: "That is not enough for the high score table.", 77: "Enter your name",
              79: HOW_TO_PLAY, 80: CONTROLS, 81: ABOUT_GAME, 82: "GAME OVER", 83: "Press any key",
              84: "Ball lost", 87: "Last life!", 88: "Get ready!", 89: "GAME OVER", 90: "Press any key", 93: "PERFECT!", 94: "Every brick cleared",
              95: "LEVEL CLEAR", 96: "Well done", 97: "Pause", 98: "Resume", 99: "New game",
              101: "High scores", 102: "About", 105: "Score", 106: "Bonus", 108: "cleared", 109: "Items",
              110: "Please wait", 111: "Loading", 112: "Exit", 113: "Do you really want to quit?",
              114: "Yes", 115: "No", 116: "On", 117: "Off", 118: "Brick Breaker", 119: "",
              120: "Menu", 121: "Delete"})
    return u16(122) + b"".join(utf(t.get(i, "")) for i in range(122))

# ---------------------------------------------------------------- menu program
T0, T1, T2, T3, T4, T5 = 0, 1, 2, 3, 4, 5
VIS, SEL, FIRST, LAST = 0x1000000, 0x2000000, 0x800000, 0x400000

def w(typ, flags=0, icon=5, goto=0, label=0):
    return (typ << 26) | flags | (icon & 0x1f) << 16 | (goto & 0xff) << 8 | (label & 0xff)

def menu_program():
    p = [0] * 64
    p[0] = w(T2, label=118)
    p[1] = w(T0, VIS | SEL | FIRST, 0, 2, 99)      # New game   -> restart(true); pc := 2 (Menu in game: Resume)
    p[2] = w(T0, VIS | SEL, 1, 0, 98)              # Resume     (auto-hidden without game/save)
    p[3] = w(T5, VIS | SEL, 2, 0, 62)              # Sound on/off
    p[4] = w(T5, VIS | SEL, 2, 0, 63)              # Vibration (always auto-hidden)
    p[5] = w(T0, VIS | SEL, 3, 15, 64)             # Items      -> 15
    p[6] = w(T0, VIS | SEL, 4, 13, 101)            # High scores -> 13 (list built by layoutEntryText)
    p[7] = w(T0, VIS | SEL, 3, 62, 65)             # How to play -> 62 (text 79)
    p[8] = w(T0, VIS | SEL, 3, 10, 66)             # Controls   -> 10 (text 80)
    p[9] = w(T0, VIS | SEL | LAST, 3, 47, 102)     # About      -> 47 (text 81)
    p[10] = w(T2, label=66)                        # controls text screen
    p[11] = w(T1, VIS | SEL | FIRST | LAST, 5, 0, 100)
    p[13] = w(T2, label=101)                       # fixed: high-score table
    p[14] = w(T1, VIS | SEL | FIRST | LAST, 5, 0, 100)
    p[15] = w(T2, label=64)                        # items list
    for k in range(31):
        idx = k if k <= 10 else (k - 11 if k <= 23 else k - 24)
        fl = VIS | SEL | (FIRST if k == 0 else 0) | (LAST if k == 30 else 0)
        p[16 + k] = w(T4, fl, 4, idx, k)
    p[47] = w(T2, label=102)                       # about text screen
    p[48] = w(T1, VIS | SEL | FIRST | LAST, 5, 0, 100)
    p[55] = w(T2, label=117)                       # fixed: item detail (title = item name)
    p[56] = w(T3, VIS, 5, 0, 100)                  # icon row (activeIcon)
    p[57] = w(T1, VIS | SEL | FIRST | LAST, 5, 0, 100)
    p[58] = w(T2, label=112)                       # fixed: exit confirmation (soft keys 114/115)
    p[59] = w(T1, VIS | SEL | FIRST | LAST, 5, 0, 113)
    p[60] = w(T2, label=82)                        # fixed: "you scored N points" message
    p[61] = w(T1, VIS | SEL | FIRST | LAST, 5, 0, 100)
    p[62] = w(T2, label=65)                        # how-to-play text screen
    p[63] = w(T1, VIS | SEL | FIRST | LAST, 5, 0, 100)
    return b"".join(struct.pack(">I", v & 0xffffffff) for v in p), p

# ---------------------------------------------------------------- levels
def cell(typ, hits=1, item=None):
    return typ | (hits - 1) << 6 | (0 if item is None else (item + 1) << 8)

def argb(h, s, v): return 0xFF000000 | int.from_bytes(bytes(int(c * 255) for c in colorsys.hsv_to_rgb(h, s, v)), "big")

def level_cells(lv):
    g = [[0] * 8 for _ in range(16)]
    if lv == 0:                                   # every kind once, all countable except 17/26/27
        g[2] = [cell(1 + c) for c in range(8)]
        g[3] = [cell(9, 2)] * 8
        g[4] = [26] + [cell(10, 3)] * 6 + [27]    # one-way bricks: no hit bits, no item
        g[5] = [cell(19)] + [cell(11, 1, k) for k in (0, 3, 4, 8, 9, 10)] + [cell(22)]
        g[6] = [cell(12)] * 3 + [17] + [cell(12)] * 4
        return g, 0, 0
    if lv == 1:                                   # meteors and a few bricks
        g[3] = [cell(1 + c) for c in range(8)]
        g[4] = [0, 0, 0, cell(5, 1, 8), cell(5, 1, 8), 0, 0, 0]
        return g, 2, 5
    rows = 3 + lv % 5
    for r in range(rows):
        for c in range(8):
            shape = lv % 4                        # 0 full, 1 checker, 2 pyramid, 3 columns
            if ((shape == 1 and (r + c) % 2) or (shape == 2 and abs(2 * c - 7) > 2 * r + 1)
                    or (shape == 3 and c % 3 == 2)):
                continue
            n = r * 8 + c + lv
            g[2 + r][c] = cell(1 + (r + lv) % 16, 1 + (r + c + lv) % (1 + min(3, lv // 8)),
                               (n // 7) % 20 if n % 7 == 0 else None)
    mid = 2 + rows // 2
    for cond, (r, c), v in ((lv % 3 == 0, (mid, 3), 17), (lv % 5 == 0, (2, 4), cell(19)),
                            (lv % 6 == 1, (3, 1), cell(22)), (lv % 7 == 3, (2, 6), cell(18)),
                            (lv % 7 == 5, (3, 5), cell(20)), (lv % 9 == 4, (2, 2), cell(21))):
        if cond: g[r][c] = v
    if lv % 4 == 2: g[2 + rows][0], g[2 + rows][7] = 26, 27
    meteors = 1 + lv // 15 if lv >= 5 and lv % 4 == 1 else 0
    return g, meteors, max(3, 8 - lv // 8) if meteors else 0

def levels_file(n_levels=40):
    out = u16(0) + u8(1) + u16(n_levels) + utf("Brick Breaker") + utf("Deck") + utf("placeholder levels")
    for lv in range(n_levels):
        g, meteors, interval = level_cells(lv)
        hue = (lv * 0.137) % 1.0
        body = u16(lv) + s16(8) + s16(16) + b"".join(s16(v) for r in g for v in r)
        body += s32(argb(hue, .5, .45)) + s32(argb(hue, .4, .65)) + s32(argb(hue, .6, .22))
        body += u8(meteors) + s16(interval)
        assert len(body) == 277
        out += s16(len(body)) + body
    return out

# ---------------------------------------------------------------- sound
def wav_silence(ms=60, rate=8000):
    n = rate * ms // 1000
    return (b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate, 1, 8)
            + b"data" + struct.pack("<I", n) + b"\x80" * n)

def midi_silence():
    trk = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x60\xff\x2f\x00"   # tempo, end of track after 480 ticks
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(trk)) + trk

# ---------------------------------------------------------------- game packs
def game_sprites():
    s = [centred(16, 16, 1) for _ in range(20)]                          # 0-19 falling items
    s += [spr(75, 11, box=(0, 0, 75, 11))] * 4                            # 20-23 paddle bodies, charge overlay
    s += [spr(16, 8, (-8, -8))] * 2                                       # 24-25 propeller above the paddle
    s += [centred(8, 8)] * 6 + [centred(16, 16)] * 6                      # 26-37 small / big sparks
    s += [centred(6 + 2 * (i % 3), 6 + 2 * (i % 3), 0) for i in range(9)] # 38-46 balls (level = size)
    s += [spr(2, 8, (-1, -8), (0, 0, 2, 8)), spr(6, 12, (-3, -12), (0, 0, 6, 12))]   # 47-48 missiles
    s += [spr(12, 6, (-6, -6))] * 2                                       # 49-50 weapon overlays
    s += [spr(45, 45, (-22, -60))]                                        # 51 deflector field
    s += [spr(75, 15, (-37, 0))]                                          # 52 magnet
    return s

def game_packs():
    sprites, digits = game_sprites(), [spr(8, 12) for _ in range(65)]    # digits 55-64, icons 53/54
    icons, meteor = [spr(12, 12) for _ in range(5)], [centred(24, 24, 2) for _ in range(8)]
    # ids 0-5: (size << 2) | style; 4 (titles, soft keys) must fit the row height that font 0 sets
    font_table = bytes([0 << 2 | 0, 0 << 2 | 1, 0, 0, 0 << 2 | 1, 2 << 2 | 1])
    rp1 = pack([gob(3, sprites), gob(6, digits), gob(7, icons),
                sheet(sprites, (255, 220, 0)), png(160, 80, (40, 80, 160)), png(240, 40, (50, 50, 120)),
                sheet(digits, (255, 255, 255)), sheet(icons, (0, 200, 200)), png(160, 80, (200, 120, 0)),
                font_table, b"", gob(12, meteor), sheet(meteor, (150, 110, 70))])
    rp2 = pack([wav_silence() for _ in range(14)])
    prog, _ = menu_program()
    tiles = [spr(30, 15) for _ in range(66)]
    colours = [(220, 60, 60), (60, 200, 90), (80, 140, 255), (255, 160, 40)]
    rp3 = pack([prog] + [gob(5 + k, tiles) for k in range(4)]
               + [sheet(tiles, c, tuple(x // 3 for x in c)) for c in colours] + [levels_file()])
    return rp1, rp2, rp3, pack([midi_silence()])

# ---------------------------------------------------------------- write
def write(rel, data):
    path = os.path.join(OUT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f: f.write(data)
    print("%-10s %7d bytes" % (rel, len(data)))

def main():
    dp = deck_pack()
    write("RP31", dp)                            # DeckScreen.loadResources (no .rp)
    write("RP31.rp", dp)                         # ResourceStore.activatePack
    write("d", deck_bundle())
    write("r", plain_bundle("No licence", "This copy has no licence, so the game cannot be played. "
                            "Get a licence from the seller of this copy, then start the program again. "
                            "Meanwhile you can browse the deck.", [("Open the deck", act(3)), ("Play", act(4))]))
    write("n", plain_bundle("Page not loaded", "The page could not be loaded. Check the connection and try again.",
                            [("Retry", act(11)), ("Deck home", act(3))]))
    write("l", plain_bundle("Playing is locked", "The game cannot start: this copy has no licence or no plays "
                            "left. Get a licence from the seller of this copy, then try again.",
                            [("Deck home", act(3))]))
    write("p", plain_bundle("Welcome back", "Your timed game is over. Thanks for playing!",
                            [("Play again", act(4)), ("Deck home", act(3))]))
    write("i", image_bundle())
    for n, data in enumerate(game_packs(), 1): write("RP%d.rp" % n, data)
    write("texts", game_texts())

if __name__ == "__main__":
    main()
