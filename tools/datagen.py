#!/usr/bin/env python3
"""Makes the game's data files under /bin/ (placeholders): python3 tools/datagen.py OUT_DIR.

Formats are those of the readers: Game.loadConfig, loadScene + readTypes, loadAnimations +
SpriteSet.readSprite + SpritePart.read, loadScript, GameMenu.loadItemData + loadPicData,
TileMap.load/loadTiles, SceneManager.play. All numbers are big-endian (DataInputStream).
"""
import os, re, struct, sys, zlib

out = sys.argv[1]
os.makedirs(out, exist_ok=True)


def pk(fmt, *v):
    return struct.pack('>' + fmt, *v)


def shorts(v):
    return pk('%dh' % len(v), *v)


def put(name, data):
    with open(os.path.join(out, name), 'wb') as f:
        f.write(data)


def png(w, h, colour):
    """An RGB PNG; colour(x, y) gives 0xRRGGBB."""
    raw = b''.join(b'\0' + b''.join(colour(x, y).to_bytes(3, 'big') for x in range(w)) for y in range(h))
    chunk = lambda t, d: pk('I', len(d)) + t + d + pk('I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', pk('IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def solid(w, h, c):
    return png(w, h, lambda x, y: c)


# ---- rooms: the tables of NameLookup.java, read from the source so they cannot drift apart ----
def java_table(java, name):
    src = open(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'java', java)).read()
    return eval(re.search(name + r'\s*=\s*(?:new \w+(?:\[\])+\s*)?(\{.*?\});', src, re.S).group(1).replace('{', '[').replace('}', ']'))


CODES, SIZES = java_table('NameLookup.java', 'tileCodes'), java_table('NameLookup.java', 'levelTable')
ROOMS = {c & 0xFFF: (ch, SIZES[ch][i]) for ch, row in enumerate(CODES) for i, c in enumerate(row)}
N = max(ROOMS) + 1                      # config N: cells 0..70 (cell 0 is unused)


def screens(ch):
    """Screen squares of the chapter's map, {(x, y): cell}, from levelTable {w, h, x, y}."""
    return {(r[2] + i, r[3] + j): c for c, (k, r) in ROOMS.items() if k == ch
            for i in range(r[0]) for j in range(r[1])}


def room(cell):
    """Tile grid (rows of codes): floor 2 rows thick, walls at the ends with a 4-tile door where a
    neighbour room's screen touches, a 3-tile pit where one lies below, and one-way ledges in a zigzag."""
    ch, (w, h, x0, y0) = ROOMS[cell][0], ROOMS[cell][1][:4]
    cols, rows, near = 15 * w, 20 * h, screens(ch)
    g = [[0] * cols for _ in range(rows)]
    for r in range(rows):
        for c in range(cols):
            if r >= rows - 2 or c == 0 or c == cols - 1:
                g[r][c] = 1
            elif 3 < r < rows - 4 and r % 4 == 2 and (2 <= c < 7 if r // 4 % 2 else cols - 7 <= c < cols - 2):
                g[r][c] = 17
    for j in range(h):
        for side, c, dx in ((0, 0, -1), (1, cols - 1, w)):
            if near.get((x0 + dx, y0 + j), cell) != cell:
                for r in range(20 * j + 14, 20 * j + 18):
                    g[r][c] = 0
                for k in range(1, 5):
                    g[20 * j + 18][c - k if side else k] = g[20 * j + 18][c - k if side else k] or 17
    for i in range(w):
        if near.get((x0 + i, y0 + h), cell) != cell:
            for c in range(15 * i + 6, 15 * i + 9):
                g[rows - 2][c] = g[rows - 1][c] = 0
    for code, c0, r0, c1, r1 in FEATURES.get(cell, ()):
        for r in range(r0, r1):
            g[r][c0:c1] = [code] * (c1 - c0)
    return g


# extra tiles per cell: (code, first column, first row, end column, end row), painted over the room
FEATURES = {
    4: [(2, 20, 10, 40, 18), (10, 50, 17, 56, 18), (0, 70, 18, 74, 20)],   # water to swim and dive in, spikes, a pit
}


# ---- sprite sets (animation.bin) ----
def part(w, h, colour):
    """SpritePart: int pngLength, PNG, short count, count x {x, y, w, h}, short pose."""
    p = solid(w, h, colour)
    return pk('i', len(p)) + p + shorts([1, 0, 0, w, h, 0])


def ref(part_id, x, y):
    """packedRefs entry: transform 0 (bits 28-30), part, x, y (signed 9 bits each)."""
    return part_id << 18 | (x & 0x1FF) << 9 | (y & 0x1FF)


def sprite_set(images, cells, actions, box_a, box_b, motion={}):
    """readSprite record. images: (w, h, colour), each one SpritePart drawn as partTable entry i.
    cells: (image, anchor x, anchor y, tableA row, tableB row). actions: the cell of each action
    (one frame of 4 ticks each). box_a/box_b: 4-short rows {l, t, r, b} (body / attack boxes).
    motion: Character's extraData, {action: (velX, velY, accX, accY)} in 1/8 pixel per tick."""
    b = pk('b', len(images)) + b''.join(part(*i) for i in images)
    b += shorts([len(images)] + [i << 13 for i in range(len(images))])
    b += pk('h', len(cells)) + bytes(v for c in cells for v in c[3:5]) + bytes(1 for c in cells)
    b += shorts(list(range(len(cells) + 1)))
    b += pk('h', len(cells)) + b''.join(pk('i', ref(c[0], c[1], c[2])) for c in cells)
    k = len(actions)
    b += pk('h', k) + bytes(k) + bytes([1] * k) + shorts([2 * i for i in range(k + 1)])
    b += pk('h', k) + shorts([v for a in actions for v in (a | 4 << 10, 0)])
    b += shorts([len(box_a), len(box_b)] + [v for r in box_a + box_b for v in r])
    return b + pk('h', len(motion)) + b''.join(pk('B4b', a, *v) for a, v in sorted(motion.items()))


def actor_set(w, h, colour, attacks=(), motion={}):
    """A body w x h standing on its anchor (feet); cell 1 adds an attack box in front for the
    listed actions."""
    body = [-w // 2, -h, w // 2, 0]
    return sprite_set([(w, h, colour)], [(0, -w // 2, -h, 0, 0), (0, -w // 2, -h, 0, 1)],
                      [int(a in attacks) for a in range(64)], [body], [[0, 0, 0, 0], [0, -h * 3 // 4, w // 2 + 20, -h // 4]], motion)


def ui_set(looks):
    """One action per entry of looks (w, h, colour), each image centred on the anchor."""
    images = list(dict.fromkeys(looks))
    return sprite_set(images, [(i, -w // 2, -h // 2, 0, 0) for i, (w, h, c) in enumerate(images)],
                      [images.index(v) for v in looks], [[-8, -8, 8, 8]], [[0, 0, 0, 0]])


HERO_ATTACKS = (1, 7, 46, 47, 48, 49, 50)          # GameMenuKeys.ATTACK_ACTIONS
FALL = (0, 0, 0, 8)                                 # the only gravity is accY of the action's entry
HERO_MOTION = {a: FALL for a in range(12, 21)} | {3: (-12, 0, 0, 0), 4: (16, 0, 0, 0), 6: (32, 0, 0, 0),
                   8: (32, 0, 0, 0), 9: (32, 0, 0, 0), 10: (32, 0, 0, 0), 11: (0, -80, 0, 8), 24: (-16, 0, 0, 8),
                   48: (24, 0, 0, 0), 49: FALL, 50: FALL}      # GameMenuKeys.ACTIONS: walk, run, jump, fall, hurt
SETS = [
    actor_set(16, 32, 0x3060FF, HERO_ATTACKS, HERO_MOTION),                                 # 0 hero (class 0)
    ui_set([(16, 16, 0xFFD040)] * 17 + [(240, 320, 0x102028)] + [(16, 16, 0xFFFFFF)] * 14),  # 1 PUBLIC (class 64): 17 menu backdrop
    ui_set([(40, 40, 0x806040)] * 5 + [(44, 44, 0xFFC060)] * 5 + [(8, 8, 0xFF0000), (12, 12, 0xFFFFFF)]),  # 2 world map (class 66)
    actor_set(16, 24, 0xC03030, (2, 3, 4, 5, 6)),                              # 3 monsters, every other class
    actor_set(16, 32, 0x30C030),                                               # 4 NPC
    actor_set(16, 48, 0x808080),                                               # 5 door, trigger
    actor_set(24, 24, 0x905020),                                               # 6 crate
    actor_set(8, 8, 0xFFE000),                                                 # 7 pickup
]
# classes: 0 hero; Monster.update: 2 shooting flyer, 4 walker, 6 flyer, 17 boss, 60 pickup (coins, drops);
# 40-43 have no Monster case: NPC, door, crate, trigger (datagen's choice)
HERO, SHOOT, WALK, FLY, BOSS, PICKUP, NPC, DOOR, CRATE, TRIGGER = 0, 2, 4, 6, 17, 60, 40, 41, 42, 43
A, T = len(SETS), 95
CLASS_SET = {HERO: 0, 64: 1, 66: 2, NPC: 4, DOOR: 5, TRIGGER: 5, CRATE: 6, PICKUP: 7}
TARGET = lambda k: int(k not in (HERO, PICKUP, NPC, DOOR, CRATE, TRIGGER, 64, 66))   # class flag bit 0 = valid attack target


def offsets(blobs):
    o = [0]
    for b in blobs:
        o.append(o[-1] + len(b))
    return o


put('animation.bin', pk('h', A) + pk('%di' % (A + 1), *offsets(SETS)) + b''.join(SETS))

# ---- scenes.bin: one record per cell; record 0 of each is the hero standing on the floor ----
RECORD = 21                                  # words per actor record
W_CLASS, W_SCRIPT, W_FLAGS, W_ACTION, W_FACE, W_X, W_Y, W_BOUNDS = 0, 1, 2, 3, 7, 8, 9, 10


def actor(cls, x, y, script=-1, flags=12, action=0, face=0, params=()):
    """One actor record: x, y are the feet in room pixels; bounds {l, t, r, b} = a 32 x 48 box around them."""
    w = [0] * RECORD
    w[W_CLASS], w[W_SCRIPT], w[W_FLAGS], w[W_ACTION], w[W_FACE], w[W_X], w[W_Y] = cls, script, flags, action, face, x, y
    w[W_BOUNDS:W_BOUNDS + 4] = x - 16, y - 48, x + 16, y
    w[14:14 + len(params)] = params
    return w


def scene(flags, actors):
    """Header (short 0, int room flags = Game.uiFlags: 1 auto-scroll, 16 snow, 32 rain; short 0), the actor
    table, and no sequences (their 9-byte keyframes have no reader yet)."""
    data = [shorts(a) for a in actors]
    b = pk('hih', 0, flags, 0) + pk('h', len(actors)) + pk('%di' % (len(actors) + 1), *offsets(data)) + b''.join(data)
    return b + pk('b', 0)


def floor_y(cell):
    return 320 * max(ROOMS[cell][1][1], 1) - 32 if cell in ROOMS else 288


# ---- script.bin: groups, texts, sections (section 0 global, section c+1 cell c) ----
def group(scripts):
    """A script group; per script (trigger, condition count, conditions, opcode count, opcodes)."""
    return (pk('h', len(scripts)) + b''.join(pk('i', len(c)) + bytes([t, n]) + c for t, n, c, o, k in scripts)
            + b''.join(pk('i', len(k)) + bytes([o]) + k for t, n, c, o, k in scripts))


def text(s, signs=()):
    return pk('h', len(signs)) + shorts(signs) + pk('H', len(s.encode())) + s.encode()


def sections(blobs, stored=lambda o: o):
    o = offsets(blobs)
    return pk('h', len(blobs)) + pk('%di' % (len(blobs) + 1), o[0], *map(stored, o[1:])) + b''.join(blobs)


# scripts (bytecode: Game.runScript2/checkConditions/runScript3) ----
OP_W = java_table('Game.java', 'glyphsB')          # operand widths per opcode
COND_W = java_table('Game.java', 'bitWidths')      # operand widths per condition id


def code(widths, n, args):
    return bytes([n]) + b''.join((v & (1 << 8 * w) - 1).to_bytes(w, 'big') for v, w in zip(args, widths[n]))


def op(n, *args):
    return code(OP_W, n, args)


def cond(n, *args):
    return code(COND_W, n, args)


TOUCH, TALK, DEATH, ALWAYS = 0, 1, 2, 4          # triggers; 4 = no trigger test
ANY_KEY = cond(10, 0, 99)


def say(text, kind=0):                         # dialog: kind 0 plain, 1 auto-advancing, 2 choices
    return op(10, kind, -1, 0, 0, text)


def door(cell):                                # walk-through exit: the hero keeps its place, shifted
    return [(TOUCH, [ANY_KEY], [op(2, cell, 0, 0, 0)])]


# Chapter 0. Texts: the cell's table; conditions 9 compare a text holding a number with the choice.
TEXT = {1: ['你好，外乡人。', '最近村外不太平，', '能帮我找回地图残片吗？愿意不愿意', '1', '2', '太好了，拜托你了。', '那就算了。',
            '欢迎光临！', '要镶嵌宝石吗？', '我跟你一起走吧。', '前面就是雪山了。'],
        2: ['进度已保存。'], 5: ['你找到了地图残片！谢谢！'], 8: ['宝藏就在前面……']}
SIGNS = {(1, 2): [11, 0, 0, 13, 0, 0]}          # (cell, text): (position, kind 0 = choice boundary, 0) triples
# per cell: room flags (1 auto-scroll, 16 snow, 32 rain) and actors (class, x, y, script or None, word 2, action, params)
CONTENT = {
    1: (0, [(NPC, 96, 288, [(TALK, [ANY_KEY], [say(0), op(26, 400)])]),
            (NPC, 160, 288, [(TALK, [ANY_KEY], [say(1, 1), say(2, 2)]),
                             (ALWAYS, [cond(9, 3)], [say(5), op(15, 0, 0, 1)]),          # quest 0 accepted
                             (ALWAYS, [cond(9, 4)], [say(6)])]),
            (NPC, 224, 288, [(TALK, [ANY_KEY], [say(7), op(16, 0, 1, 0)])]),              # shop 0
            (NPC, 288, 288, [(TALK, [ANY_KEY], [say(8), op(16, 1, 1, 0)])]),              # gem inlay
            (NPC, 352, 288, [(TALK, [ANY_KEY], [say(9), op(16, 4, 1, 0), op(4, 5)])]),    # companion 0 joins
            (TRIGGER, 420, 288, [(TOUCH, [], [op(23, 27, 10, 4), op(26, 800), say(10, 1), op(24, 0), op(4, 6)])]),  # camera move
            (DOOR, 496, 288, door(2))]),
    2: (16, [(DOOR, -16, 288, door(1)), (TRIGGER, 240, 288, [(TALK, [ANY_KEY], [op(16, 5, 0, 0), say(0)])]),  # save point
             (WALK, 400, 288, None, 0, 0, [1]), (PICKUP, 150, 280, None, 0, 6), (PICKUP, 170, 280, None, 0, 6),
             (DOOR, 496, 288, door(3))]),
    3: (32, [(DOOR, -16, 288, door(2)), (FLY, 300, 160, None, 0, 0, [1]), (SHOOT, 560, 160, None, 0, 0, [1]),
             (CRATE, 200, 288, None, 4 | 16), (DOOR, 736, 288, door(4))]),
    4: (0, [(DOOR, -16, 288, door(3)), (WALK, 800, 288, None, 0, 0, [1]), (DOOR, 1456, 288, door(5))]),
    5: (0, [(DOOR, -16, 608, door(4)), (PICKUP, 200, 600, None, 0, 0, [0, 0]),                # equipment drop: item 0
            (NPC, 400, 608, [(TALK, [ANY_KEY], [say(0), op(15, 0, 0, 2), op(6, 9, 500, 0)])]),  # quest 0 done, reward
            (DOOR, 976, 288, door(6))]),
    6: (1, [(DOOR, -16, 288, door(5)), (WALK, 600, 288, None, 0, 0, [1]), (DOOR, 1216, 288, door(7))]),  # auto-scroll
    7: (0, [(DOOR, -16, 288, door(6)), (FLY, 700, 300, None, 0, 0, [1]), (DOOR, 1456, 288, door(8))]),
    8: (0, [(DOOR, -16, 288, door(7)), (BOSS, 500, 288, [(DEATH, [], [say(0, 1), op(16, 8, 0, 0)])], 4, 0, [3])]),  # chapter end
}


def cell_data(c):
    """(scene, script section, text section) of a cell: record 0 is the hero, record i+1 actor i;
    an actor's script id is its group's index (there are no global groups)."""
    flags, actors = CONTENT.get(c, (0, []))
    recs, groups = [actor(HERO, 48, floor_y(c))], []
    for cls, x, y, scripts, *more in actors:
        recs.append(actor(cls, x, y, len(groups) if scripts else -1, *more[:2], params=more[2] if len(more) > 2 else ()))
        groups += [[(t, len(cs), b''.join(cs), len(ops), b''.join(ops)) for t, cs, ops in scripts]] if scripts else []
    texts = TEXT.get(c, [])
    return (scene(flags, recs), pk('h', len(groups)) + b''.join(map(group, groups)),
            pk('h', len(texts)) + b''.join(text(t, SIGNS.get((c, i), ())) for i, t in enumerate(texts)))


CELLS = [cell_data(c) for c in range(N)]
SCENES = [c[0] for c in CELLS]
SCENE_OFF = offsets(SCENES)
put('scenes.bin', b''.join(SCENES))

# ---- config.bin ----
MASK = (1 << 64) - (1 << 64 - A)             # every set, for every cell (bit 63 - k = set k)
put('config.bin', pk('b', N) + pk('%di' % (N + 1), *SCENE_OFF) + pk('b', A)
    + pk('%dQ' % (2 * N), *[MASK, 0] * N) + pk('b', T)
    + b''.join(pk('3b', CLASS_SET.get(k, 3), TARGET(k), TARGET(k)) for k in range(T)))


# ---- script.bin ----
SCRIPTS = [pk('h', 0)] + [c[1] for c in CELLS]     # section 0 = global (empty), section c+1 = cell c
TEXTS = [pk('h', 0)] + [c[2] for c in CELLS]
# text offsets after the first are stored minus one (readTextTable adds one before skipping)
put('script.bin', sections(SCRIPTS) + sections(TEXTS, lambda o: o - 1))

# ---- uidata_n73.bin / uires.bin: GameMenu parts, frames and layouts (240 x 320 screen) ----
def grid(x, y, w, h, cols, rows, dx, dy):
    return [(x + dx * (i % cols), y + dy * (i // cols), w, h) for i in range(cols * rows)]


def pairs(n):
    """n boxes in two columns: the rows whose use the menu draws text or numbers into."""
    return grid(10, 30, 105, 24, 2, (n + 1) // 2, 115, 30)[:n]


CHAR_PANEL = [(0, 0, 240, 96), (80, 12, 100, 6), (80, 22, 44, 12), (130, 22, 44, 12), (80, 38, 44, 12),
              (130, 38, 44, 12), (80, 54, 44, 12), (130, 54, 44, 12)]
LAYOUTS = {
    0x10000: [(5, 225, 230, 90), (80, 240, 150, 60), (10, 240, 60, 60)],   # dialog: panel, text, portrait
    0x10001: [(5, 5, 230, 90), (80, 20, 150, 60), (10, 20, 60, 60)],
    0x10002: [(40, 200, 160, 100)],                                         # choices: list origin, width
    0x10003: [(20, 100, 200, 120)],
    0x10100: grid(12, 140, 40, 40, 5, 1, 46, 0),                            # chapter select: 5 faces
    1: CHAR_PANEL + [(160, 100, 70, 80), (15, 200, 60, 44)] + grid(10, 260, 44, 20, 5, 1, 46, 0)
       + [(10, 78, 64, 14), (10, 10, 60, 60)],                              # hub: 8 portrait, 9 grid cursor, 15 name, 16 figure
    5: [(0, 100, 60, 20)],                                                  # tab cursor (+60 per tab)
    6: grid(20, 130, 40, 40, 4, 4, 50, 42) + [(200, 130, 30, 160)],          # 16 cells, scroll hint
    7: [(180, 100, 50, 12), (180, 116, 50, 12), (180, 132, 50, 12), (10, 100, 100, 14), (180, 148, 50, 12)],
    8: grid(20, 130, 40, 40, 4, 4, 50, 42) + [(200, 130, 30, 160)],
    0xA00: [(40, 100, 160, 120)] + grid(50, 110, 140, 20, 1, 5, 0, 22),      # popup: panel, actions
}
for code, n in ((0xB00, 11), (0xC00, 18), (0xD00, 12), (0xE00, 12), (0x1000, 11), (0x1200, 14),
                (0x1300, 5), (0x1400, 10)):
    LAYOUTS[code] = pairs(n)
SWATCH = [0xFF4040, 0x40FF40, 0x4040FF, 0xFFFF40, 0xFF40FF, 0x40FFFF, 0xFFFFFF, 0xFF8000,
          0x8000FF, 0x00C080, 0xC0C0C0, 0x804000, 0xFF80C0, 0x80C0FF, 0xC0FF80, 0x606060]
ITEMS = [[0, 8 * i, 0, 8, 8] for i in range(len(SWATCH))]    # image parts: 8x8 swatches of uires image 0
HOLDERS = {}                                                  # (w, h) -> placeholder part row


def frame(code):
    """A layout frame lists its placeholders; any other frame draws one swatch at the origin."""
    if code not in LAYOUTS:
        return [((code >> 8) + code) % 16, 0, 0]
    f = []
    for x, y, w, h in LAYOUTS[code]:
        if (w, h) not in HOLDERS:
            HOLDERS[(w, h)] = len(ITEMS)
            ITEMS.append([-1, 0, 0, 0, w, h])
        f += [HOLDERS[(w, h)], x + w // 2 - 120, y + h // 2 - 160]
    return f


# id 0: states 0..0x18 (menus, cursors, digits, icons 0..46 in state 15); id 1: dialogs and chapter select
UI = [[[frame(s << 8 | f) for f in range(47 if s == 15 else 16)] for s in range(25)],
      [[frame(0x10000 | f) for f in range(4)], [frame(0x10100)]]]


def nest(v):
    return pk('h', len(v)) + (b''.join(map(nest, v)) if v and isinstance(v[0], list) else shorts(v))


put('uidata_n73.bin', nest(ITEMS) + nest(UI))
strip = png(8 * len(SWATCH), 8, lambda x, y: SWATCH[x // 8])
put('uires.bin', pk('hhhi', 1, 1, 0, len(strip)) + strip)

# ---- PNGs, tile sets, music ----
for name, w, h, c in (('logo', 120, 60, 0xC08020), ('mainBG', 240, 320, 0x203040), ('shuzhi001', 70, 9, 0xFFFFFF),
                      ('shuzhi002', 70, 9, 0xFF6060), ('gold', 16, 16, 0xFFD000), ('loading0', 16, 16, 0x808080),
                      ('loading1', 16, 16, 0xA0A0A0), ('loading2', 16, 16, 0xC0C0C0), ('bag', 24, 24, 0x806040),
                      ('map', 24, 24, 0x408060), ('blood', 36, 6, 0xE02020), ('blood_bg', 40, 10, 0x401010),
                      ('bullet', 4, 30, 0x20A0E0), ('bullet_bg', 8, 34, 0x103040), ('xue', 8, 4, 0xFFFFFF),
                      ('yu', 10, 20, 0x80A0FF), ('ending', 240, 320, 0x000000)):
    put(name + '.png', solid(w, h, c))
TILE_COLOURS = {0: 0x182838, 2: 0x2050C0, 10: 0xE0E0E0, 17: 0xC0A060}      # unknown codes magenta
SOLID = [0x806040, 0xA0B0C0, 0x807050, 0x605040, 0xB09060]                  # code 1, per chapter
for ch in range(len(CODES)):
    put('tiles%d.png' % ch, png(288, 16, lambda x, y: SOLID[ch] if x // 16 == 1 else TILE_COLOURS.get(x // 16, 0xFF00FF)))
for c in ROOMS:
    put('room%d.bin' % c, bytes(v for r in room(c) for v in r) if ROOMS[c][1][0] else b'')
for n in range(6):                                   # silent MIDI: header + one empty track
    put('bgm%d.mid' % n, b'MThd' + pk('ihhh', 6, 0, 1, 96) + b'MTrk' + pk('i', 4) + b'\0\xff\x2f\0')
