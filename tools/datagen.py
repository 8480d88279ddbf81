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


def png(w, h, colour, key=None):
    """An RGB PNG; colour(x, y) gives 0xRRGGBB; pixels of colour key (if given) are transparent."""
    raw = b''.join(b'\0' + b''.join(colour(x, y).to_bytes(3, 'big') for x in range(w)) for y in range(h))
    chunk = lambda t, d: pk('I', len(d)) + t + d + pk('I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', pk('IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + (chunk(b'tRNS', pk('3H', *key.to_bytes(3, 'big'))) if key is not None else b'') + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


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


def exits(cell):
    """The cell's exits, from the door pairs after the 4th value of levelTable rows (side 0 = right edge at
    screen row n, 1 = bottom edge at screen column n), seen from both rooms: (side, n, other cell), side 'L' or
    'R' with n = this room's screen row, 'U' or 'D' with n = its screen column."""
    ch, x0, y0 = ROOMS[cell][0], ROOMS[cell][1][2], ROOMS[cell][1][3]
    near, out = screens(ch), []
    for c, (k, (w, h, x, y, *pairs)) in ROOMS.items():
        for side, n in zip(pairs[::2], pairs[1::2]) if k == ch else ():
            to = near.get((x + w, y + n) if side == 0 else (x + n, y + h))
            if c == cell and to:
                out.append(('RD'[side], n, to))
            elif to == cell:
                out.append(('LU'[side], y + n - y0 if side == 0 else x + n - x0, c))
    return out


def room(cell):
    """Tile grid (rows of codes): floor 2 rows thick, walls at the ends, one-way ledges in a zigzag, and the
    exits: a 4-tile opening in the wall with a ledge under it, a one-way trapdoor (17, key 2 drops through) in
    the floor over a room below, and ladders of one-way ledges 4 rows apart from the floor up to a raised
    opening or to the top under a room above."""
    w, h = ROOMS[cell][1][:2]
    cols, rows = 15 * w, 20 * h
    g = [[0] * cols for _ in range(rows)]
    for r in range(rows):
        for c in range(cols):
            if r >= rows - 2 or c == 0 or c == cols - 1:
                g[r][c] = 1
            elif 3 < r < rows - 4 and r % 4 == 2 and (2 <= c < 7 if r // 4 % 2 else cols - 7 <= c < cols - 2):
                g[r][c] = 17
    for side, n, to in exits(cell):
        if side == 'D':
            g[rows - 2][15 * n + 6:15 * n + 9], g[rows - 1][15 * n + 6:15 * n + 9] = [17] * 3, [0] * 3
            continue
        if side == 'U':
            span, top = range(15 * n + 5, 15 * n + 10), (rows - 2) % 4
        else:
            span, top = (range(1, 5), 20 * n + 18) if side == 'L' else (range(cols - 5, cols - 1), 20 * n + 18)
            for r in range(20 * n + 14, 20 * n + 18):
                g[r][0 if side == 'L' else cols - 1] = 0
        for r in range(top, rows - 2, 4):
            for c in span:
                g[r][c] = g[r][c] or 17
    for code, c0, r0, c1, r1 in FEATURES.get(cell, ()):
        for r in range(r0, r1):
            g[r][c0:c1] = [code] * (c1 - c0)
    return g


# extra tiles per cell: (code, first column, first row, end column, end row), painted over the room
FEATURES = {
    4: [(2, 20, 15, 40, 18), (1, 19, 15, 20, 18), (1, 40, 15, 41, 18),    # a pool to swim and dive in, with rims,
        (10, 50, 17, 56, 18), (0, 70, 18, 74, 20),                          # spikes, a pit,
        (1, 60, 12, 63, 18)],                                               # a wall too high to jump over: hang from its top, climb it
}


# ---- sprite sets (animation.bin) ----
def part(w, h, colour):
    """SpritePart: int pngLength, PNG, short count, count x {x, y, w, h}, short pose. colour: 0xRRGGBB, or
    colour(x, y) with 0xFF00FF transparent."""
    p = png(w, h, colour, 0xFF00FF) if callable(colour) else solid(w, h, colour)
    return pk('i', len(p)) + p + shorts([1, 0, 0, w, h, 0])


def ref(part_id, x, y):
    """packedRefs entry: transform 0 (bits 28-30), part, x, y (signed 9 bits each)."""
    return part_id << 18 | (x & 0x1FF) << 9 | (y & 0x1FF)


def sprite_set(images, cells, actions, box_a, box_b, motion={}):
    """readSprite record. images: (w, h, colour), each one SpritePart drawn as partTable entry i.
    cells: (image, anchor x, anchor y, tableA row, tableB row). actions: the cell of each action
    (one frame of 4 ticks) or its frames ((cell, ticks), ...). box_a/box_b: 4-short rows {l, t, r, b} (body / attack boxes).
    motion: Character's extraData, {action: (velX, velY, accX, accY)} in 1/8 pixel per tick."""
    b = pk('b', len(images)) + b''.join(part(*i) for i in images)
    b += shorts([len(images)] + [i << 13 for i in range(len(images))])
    b += pk('h', len(cells)) + bytes(v for c in cells for v in c[3:5]) + bytes(1 for c in cells)
    b += shorts(list(range(len(cells) + 1)))
    b += pk('h', len(cells)) + b''.join(pk('i', ref(c[0], c[1], c[2])) for c in cells)
    k, frames, o = len(actions), [a if isinstance(a, tuple) else ((a, 4),) for a in actions], [0]
    for f in frames:
        o.append(o[-1] + 2 * len(f))
    b += pk('h', k) + bytes(k) + bytes(len(f) for f in frames) + shorts(o)
    b += pk('h', o[-1] // 2) + shorts([v for f in frames for c, t in f for v in (c | t << 10, 0)])
    b += shorts([len(box_a), len(box_b)] + [v for r in box_a + box_b for v in r])
    return b + pk('h', len(motion)) + b''.join(pk('B4b', a, *v) for a, v in sorted(motion.items()))


def actor_set(w, h, colour, attacks=(), motion={}, swing=1, reach=20):
    """A body w x h standing on its anchor (feet); cell 1 adds an attack box reaching reach px in front for the
    listed actions, which play swing (the cell, or frames that hit on one tick only)."""
    body = [-w // 2, -h, w // 2, 0]
    return sprite_set([(w, h, colour)], [(0, -w // 2, -h, 0, 0), (0, -w // 2, -h, 0, 1)],
                      [swing if a in attacks else 0 for a in range(64)], [body], [[0, 0, 0, 0], [0, -h * 3 // 4, w // 2 + reach, -h // 4]], motion)


def ui_set(looks):
    """One action per entry of looks (w, h, colour), each image centred on the anchor."""
    images = list(dict.fromkeys(looks))
    return sprite_set(images, [(i, -w // 2, -h // 2, 0, 0) for i, (w, h, c) in enumerate(images)],
                      [images.index(v) for v in looks], [[-8, -8, 8, 8]], [[0, 0, 0, 0]])


DIALOG = lambda x, y: 0x102028 if y < 100 or y >= 220 else 0xFF00FF   # behind dialog layouts 0x10001 (top), 0x10000
HERO_ATTACKS = (1, 7, 46, 47, 48, 49, 50)          # GameMenuKeys.ATTACK_ACTIONS
FALL = (0, 0, 0, 8)                                 # the only gravity is accY of the action's entry
HERO_MOTION = {a: FALL for a in range(12, 21)} | {3: (24, 0, 0, 0), 4: (56, 0, 0, 0), 5: (24, 0, -6, 0),
               12: (24, -104, 0, 8), 14: (0, -104, 0, 8), 16: (72, -96, 0, 8), 18: (-16, -24, 0, 8),
               24: (-16, 0, 0, 0), 25: (0, -48, 0, 8), 35: (12, 0, 0, 0), 36: (-12, 0, 0, 0), 41: (16, 0, 0, 0),
               49: FALL, 50: FALL}   # GameMenuKeys.ACTIONS: walk, run, stop; leap, jump, run leap, air hurt; hurt,
                                    # death; push, pull; swim. Steering in the air is 7 px (56), 9 after a run leap
monster = lambda motion: actor_set(16, 24, 0xC03030, (2, 3, 4, 5, 6, 14), motion)
SETS = [
    actor_set(16, 32, 0x3060FF, HERO_ATTACKS, HERO_MOTION, ((0, 1), (1, 1), (0, 2))),                                 # 0 hero (class 0)
    ui_set([(16, 16, 0xFFD040)] * 17 + [(240, 320, DIALOG)] + [(16, 16, 0xFFFFFF)] * 14),  # 1 PUBLIC (class 64): 17 dialog bands
    ui_set([(40, 40, 0x806040)] * 5 + [(44, 44, 0xFFC060)] * 5 + [(8, 8, 0xFF0000), (12, 12, 0xFFFFFF)]),  # 2 world map (class 66)
    monster({4: (32, 0, 0, 0)}),                                               # 3 monsters, every other class (63: 14 links);
    # the boss of class 5 charges (action 4) at 4 px a tick, faster than class 17's approach of 3, slower than the hero's run
    actor_set(16, 32, 0x30C030),                                               # 4 NPC
    actor_set(16, 48, 0x808080),                                               # 5 door, trigger
    actor_set(24, 24, 0x905020),                                               # 6 crate
    actor_set(8, 8, 0xFFE000),                                                 # 7 pickup
    actor_set(16, 24, 0xE06020, (2,), {0: (16, 0, 0, 8), 1: FALL, 2: (24, -40, 0, 8), 3: (-16, -24, 0, 8),
                                       4: FALL, 5: FALL, 6: FALL}, reach=4),   # 8 walker (4): run, turn, leap, hurt, land;
                                                                               # its bite reaches less far than the hero's strike
    actor_set(16, 16, 0xE0C020, (2,), {1: FALL}),                              # 9 bees (2, 3): 2 shoots, 1 falls dead
    actor_set(16, 24, 0x30C0C0, (4, 9, 12), {0: (24, 0, 0, 8), 2: FALL, 3: FALL, 4: FALL, 5: FALL, 9: FALL,
                                             10: (0, -80, 0, 8), 11: FALL, 13: (16, 0, 0, 0), 15: (0, -80, 0, 8)}),
    # 10 companions (59, 61, 62): walk, jump, fall, swim, leave water
    sprite_set([(8, 8, 0xFFFFFF)], [(0, -4, -4, 0, 0), (0, -4, -4, 0, 1)], [1] * 64, [[-4, -4, 4, 4]],
               [[0, 0, 0, 0], [-4, -4, 4, 4]]),                                # 11 shots (54): every action hits,
                                                                               # centred on the muzzle point
    monster({5: (24, -64, 0, 8), 7: (0, -96, 0, 8), 8: (0, 64, 0, 8), 9: FALL, 10: FALL}),
    # 12 boss of class 9: hops (5, then airborne 6 keeps its motion) 48 px in 16 ticks, about two before its 30 ticks end;
    # the slam leaps up (7) and drops (8); it dies falling (9, 10)
    monster({2: (0, -96, 0, 0), 3: FALL, 6: (96, 0, 0, 0), 7: FALL, 8: FALL}),
    # 13 boss of class 12: leaps (2) straight up out of the view, drops (3) onto the hero; its 5 charges of 4 ticks (6)
    # cross the 240 px it charges within; it dies falling (7, 8)
    monster({10: (16, 0, 0, 0)}),
    # 14 boss of class 13: patrols (10) at the walker's 2 px a tick
    monster({1: FALL}),                                                        # 15 rocks (94) that class 12's landing drops
]
# classes: 0 hero; Monster.update: 3 shooting flyer (sends 2, diving flyers), 4 walker, 6 flyer, 5 boss of cell 8 (Monster
# shows class 5's boss bar in chapter 0 only, 9's and 12's in chapter 3 only, 13's and 17's in any), 60 pickup
# (coins, drops), 59/61/62 companions, 63 companion link;
# 39 crate (Monster.update only runs its physics; status bit 16 lets the hero push it);
# 40, 41, 43 have no Monster case: NPC, door, trigger (datagen's choice)
HERO, SHOOT, WALK, FLY, BOSS, PICKUP, NPC, DOOR, CRATE, TRIGGER = 0, 3, 4, 6, 5, 60, 40, 41, 39, 43
A, T = len(SETS), 95
CLASS_SET = {HERO: 0, 64: 1, 66: 2, NPC: 4, DOOR: 5, TRIGGER: 5, CRATE: 6, PICKUP: 7, WALK: 8, 2: 9, SHOOT: 9,
             59: 10, 61: 10, 62: 10, 54: 11, 9: 12, 12: 13, 13: 14, 94: 15}
TARGET = lambda k: int(k not in (HERO, PICKUP, NPC, DOOR, CRATE, TRIGGER, 64, 66, 59, 61, 62))   # class flag bit 0 = valid attack target
PHYSICS = (WALK, 59, 61, 62, 94)  # class flag bit 1: reset arms the motion entries, hits push by knockbackX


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


def scene(flags, actors, seqs=()):
    """Header (short 0, int room flags = Game.sceneFlags: 1 auto-scroll, 16 snow, 32 rain; short 0), the actor
    table, and the sequences (Game.readTypes): per sequence its step count and, per record taking part, its
    9-byte key frames {step, action, direction (1 = left), x, y, 0, 0} (Character.scriptUpdate)."""
    data = [shorts(a) for a in actors]
    b = pk('hih', 0, flags, 0) + pk('h', len(actors)) + pk('%di' % (len(actors) + 1), *offsets(data)) + b''.join(data)
    return b + pk('b', len(seqs)) + b''.join(pk('hb', steps, len(parts)) + b''.join(
        pk('hb', slot, len(keys)) + b''.join(pk('3B2h', *k) + bytes(2) for k in keys) for slot, keys in parts)
        for steps, parts in seqs)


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


# scripts (bytecode: Game.startTriggeredScript/checkConditions/runScript) ----
OP_W = java_table('Game.java', 'opcodeWidths')          # operand widths per opcode
COND_W = java_table('Game.java', 'conditionWidths')      # operand widths per condition id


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


SAVE = [op(6, 0, 1, 0), op(16, 5, 0, 0)]       # a save point adds 1 hp (addHp), then saves: no save holds a dead hero


def door(cell):                                # walk-through exit: the hero keeps its place, shifted
    return [(TOUCH, [ANY_KEY], [op(2, cell, 0, 0, 0)])]


# Chapter 0. Texts: the cell's table; conditions 9 compare a text holding a number with the choice.
TEXT = {1: ['你好，外乡人。', '最近村外不太平，', '能帮我找回地图残片吗？愿意不愿意', '1', '2', '太好了，拜托你了。', '那就算了。',
            '欢迎光临！', '要镶嵌宝石吗？', '我跟你一起走吧。', '前面就是雪山了。', '兵器、潜水装备，都在这儿。',
            '伤药解毒药，应有尽有。', '镶嵌用的宝石，看看吧。'],
        2: ['进度已保存。'], 5: ['你找到了地图残片！谢谢！', '兵器、潜水装备，都在这儿。'], 8: ['宝藏就在前面……']}
SIGNS = {(1, 2): [11, 6, 0, 13, 0, 0]}          # (cell, text): (position, kind 0/6 = choice boundary, 0) triples;
                                                # 6 first: segment 0 (the question) is listed too
# monster drop values (word 15, Monster.die: below 100 an equipment row, 100 + i potion i, 200 + i gem kind i, each at
# GameData's rate) per chapter: walkers potions, flyers gems, shooters and bosses equipment
DROPS = {WALK: (104, 105, 109, 110, 106), FLY: (200, 201, 202, 203, 204), SHOOT: (7, 8, 1, 3, 9), BOSS: (10, 2, 4, 9, 6)}
drop = lambda k, ch: DROPS.get(k, DROPS[BOSS])[ch]
# per cell: room flags (1 auto-scroll, 16 snow, 32 rain) and actors (class, x, y, script or None, word 2, action, params:
# words 14.. = monsters' level and drop; placed pickups' value (as drop values) and quality, or coins by action 6-11)
CONTENT = {
    1: (0, [(NPC, 96, 288, [(TALK, [ANY_KEY], [say(0), op(26, 400)])]),
            (NPC, 160, 288, [(TALK, [ANY_KEY], [say(1, 1), say(2, 2)]),
                             (ALWAYS, [cond(9, 3)], [say(5), op(15, 0, 1, 1)]),          # quest 0 accepted
                             (ALWAYS, [cond(9, 4)], [say(6)])]),
            (NPC, 224, 288, [(TALK, [ANY_KEY], [say(7), op(16, 0, 1, 0)])]),              # shop 0
            (NPC, 288, 288, [(TALK, [ANY_KEY], [say(8), op(16, 1, 1, 0)])]),              # gem inlay
            (NPC, 352, 288, [(TALK, [ANY_KEY], [say(9), op(3, 8, 0, 0, 0), op(1, 5, 21, 17, 2), op(16, 4, 1, 0),
                                                op(4, 5)])]),     # cut-scene 0, a scripted walk; companion 0 joins
            (TRIGGER, 420, 288, [(TOUCH, [], [op(22, 2, 0), op(23, 2, 10, 16), op(26, 800), say(10, 1), op(22, 0, 4),
                                              op(22, 1, 800), op(24, 0), op(22, 2, 1), op(4, 6)])]),
            # camera move: letterbox bars in, pan to the village, text, shake, camera back on the hero, bars out
            (DOOR, 496, 288, door(2)), (39, 352, 288, None, 4)]     # record 8: the cut-scene's camera (class 39)
        + [(NPC, 64 + 64 * s, 288, [(TALK, [ANY_KEY], [say(10 + s), op(16, 0, 1, s)])]) for s in (1, 2, 3)]),
    # shops 1-3 between the villagers: equipment with the diving gear, potions, gems
    2: (16, [(DOOR, -16, 288, door(1)), (TRIGGER, 240, 288, [(TALK, [ANY_KEY], [op(22, 4, 480), op(26, 560), *SAVE,
                                                              op(22, 5, 480), say(0)])]),   # save point: fade out, in
             (WALK, 400, 288, None, 8, 0, [1, drop(WALK, 0)]), (PICKUP, 150, 280, None, 8, 6),
             (PICKUP, 170, 280, None, 8, 6), (DOOR, 496, 288, door(3)),
             (PICKUP, 100, 280, None, 8, 11), (PICKUP, 120, 280, None, 8, 11),
             (PICKUP, 60, 280, None, 8, 2, [400])]),   # collection entry 0
    # coins (action 6 is 1, 11 is 30): 62 before the walker, enough for shop 0's dagger (60), which kills it in two strikes
    3: (32, [(DOOR, -16, 288, door(2)), (WALK, 480, 288, None, 8, 0, [1, drop(WALK, 0)]),
             (CRATE, 200, 288, None, 4 | 8 | 16), (DOOR, 736, 288, door(4))]),
    # the walker waits on firm ground between the pool and the spikes
    4: (0, [(DOOR, -16, 288, door(3)), (WALK, 736, 288, None, 8, 0, [1, drop(WALK, 0)]), (DOOR, 1456, 288, door(5))]),
    5: (0, [(DOOR, -16, 608, door(4)), (PICKUP, 200, 600, None, 8, 0, [0, 0]),                # equipment drop: item 0
            (NPC, 400, 608, [(TALK, [ANY_KEY, cond(5, 0, 2, 1)], [say(0), op(15, 0, 1, 100), op(6, 9, 500, 0),
                                                               op(6, 7, 3600, 0)])]),
            # quest 0 done, reward: 500 money and 3600 experience (level 9), the 狼牙棒 of shop 1 and the strength
            # for the boss of cell 8 (class 5 at level 1: 500 hp, a 30-point blow in every attack)
            (DOOR, 976, 288, door(6)), (PICKUP, 560, 600, None, 8, 0, [11, 2]),
            (NPC, 300, 608, [(TALK, [ANY_KEY], [say(1), op(16, 0, 1, 1)])])]),
    # the cloud boots (row 11: no drop rate, no shop) lie by the quest giver; shop 1 again beside him, after the reward
    6: (1, [(DOOR, -16, 288, door(5)), (WALK, 600, 288, None, 8, 0, [1, drop(WALK, 0)]), (DOOR, 1216, 288, door(7))]),  # auto-scroll
    7: (0, [(DOOR, -16, 288, door(6)), (FLY, 700, 300, None, 8, 0, [1, drop(FLY, 0)]), (DOOR, 1456, 288, door(8)),
            (FLY, 300, 512, None, 8, 0, [1, drop(FLY, 0)]), (SHOOT, 1000, 512, None, 8, 0, [1, drop(SHOOT, 0)])]),
    # the flyers and the shooter come after the quest's reward: a hero of level 1 can't strike a flyer's dive
    8: (0, [(DOOR, -16, 288, door(7)), (BOSS, 500, 288, [(DEATH, [], [say(0, 1), op(16, 31, 1, 1), op(16, 8, 0, 0)])], 12, 0, [1, drop(BOSS, 0)])]),  # chapter end
}

# Chapters 1-4 by rule: every room gets an exit actor per exit (a door like chapter 0's just beyond the edge),
# save rooms (tileCodes bit 0x10000000) a save point, and the listed monsters (level = the chapter's) and
# bosses (the boss rooms, bit 0x8000000; chapter 2's only room); the last boss's death opens the next chapter
# (frameSeq[31 + ch], Game.isChapterOpen) and ends this one (op 16 var 8: story, then chapter select or credits).
# chapter: (room flags, level, [(cell, monster class)], {boss cell: boss class})
CHAPTERS = {1: (16, 3, [(10, WALK), (13, FLY), (17, WALK), (20, SHOOT)], {21: 17}),
            2: (0, 5, [(23, WALK), (23, FLY)], {23: 13}),
            3: (0, 7, [(25, WALK), (28, FLY), (31, SHOOT), (35, WALK), (42, FLY), (45, WALK), (47, SHOOT)],
                {38: 9, 50: 12}),
            4: (0, 9, [(53, WALK), (54, SHOOT), (58, FLY), (60, WALK), (64, SHOOT), (66, WALK), (67, FLY)],
                {62: 13, 69: 17})}
for ch, (flags, level, monsters, bosses) in CHAPTERS.items():
    for i, tc in enumerate(CODES[ch]):
        c, (w, h) = tc & 0xFFF, SIZES[ch][i][:2]
        place = {'L': lambda n: (-16, 320 * n + 288), 'R': lambda n: (240 * w + 16, 320 * n + 288),
                 'U': lambda n: (240 * n + 120, -32), 'D': lambda n: (240 * n + 120, 320 * h + 48)}
        actors = [(DOOR, *place[side](n), door(to)) for side, n, to in exits(c)]
        if tc & 0x10000000:
            actors.append((TRIGGER, 120, 320 * h - 32, [(TALK, [ANY_KEY], SAVE)]))
        here = [k for m, k in monsters if m == c] + ([bosses[c]] if c in bosses else [])
        for j, k in enumerate(here):
            end = [(DEATH, [], [op(16, 31 + ch, 1, 1)] * (ch < 4) + [op(16, 8, 0, 0)])] if c == max(bosses) else []
            boss = c in bosses and j == len(here) - 1
            actors.append((k, 240 * w * (j + 1) // (len(here) + 1), 320 * h - (128 if k in (FLY, SHOOT) else 32),
                           end if boss else None, 12 if boss else 8, 0, [level, drop(k, ch)]))
        if w:
            CONTENT[c] = (flags, actors)


# per cell: sequences (step count, [(record, key frames (step, action, direction, x, y))]). Cell 1, sequence 0
# (op 3 on its class-39 record 8): the camera (record 8, camera mode 0 in word 14) pans left to the village and
# back while the companion (record 5) turns and steps towards it, then faces the hero again.
SEQUENCES = {1: [(38, [(8, [(s, 0, 0, 352 - 16 * min(s, 14) + 16 * max(s - 22, 0), 288) for s in range(37)]),
                       (5, [(0, 0, 1, 352, 288)] + [(s, 0, 1, 352 - 4 * s, 288) for s in range(1, 6)]
                           + [(30, 0, 0, 332, 288)])])]}


def cell_data(c):
    """(scene, script section, text section) of a cell: record 0 is the hero, record i+1 actor i;
    an actor's script id is its group's index (there are no global groups)."""
    flags, actors = CONTENT.get(c, (0, []))
    recs, groups = [actor(HERO, 48, floor_y(c))], []
    for cls, x, y, scripts, *more in actors:
        recs.append(actor(cls, x, y, len(groups) if scripts else -1, *more[:2], params=more[2] if len(more) > 2 else ()))
        groups += [[(t, len(cs), b''.join(cs), len(ops), b''.join(ops)) for t, cs, ops in scripts]] if scripts else []
    texts = TEXT.get(c, [])
    return (scene(flags, recs, SEQUENCES.get(c, ())), pk('h', len(groups)) + b''.join(map(group, groups)),
            pk('h', len(texts)) + b''.join(text(t, SIGNS.get((c, i), ())) for i, t in enumerate(texts)))


CELLS = [cell_data(c) for c in range(N)]
SCENES = [c[0] for c in CELLS]
SCENE_OFF = offsets(SCENES)
put('scenes.bin', b''.join(SCENES))

# ---- config.bin ----
MASK = (1 << 64) - (1 << 64 - A)             # every set, for every cell (bit 63 - k = set k)
put('config.bin', pk('b', N) + pk('%di' % (N + 1), *SCENE_OFF) + pk('b', A)
    + pk('%dQ' % (2 * N), *[MASK, 0] * N) + pk('b', T)
    + b''.join(pk('3b', CLASS_SET.get(k, 3), TARGET(k) | 2 * (k in PHYSICS), TARGET(k)) for k in range(T)))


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


def rows(n, used):
    """n layout boxes: the used ones (index: box) where the menu draws; the rest are spare."""
    return [used.get(i, box) for i, box in enumerate(pairs(n))]


# Item grids: layout 8 places the icons (16 cells + scroll track); layout 6 places the cursor, the cell fill and
# the scroll hint, which GameMenu draws 12-13 px right and 75 px down of its boxes (70 for the hint).
BAG_CELLS = grid(20, 146, 40, 40, 4, 4, 50, 42)
POPUP = {0: (45, 96, 140, 120), 4: (40, 76, 160, 16), 5: (192, 138, 9, 82)}       # text, title, scroll track
LAYOUTS = {
    0x10000: [(5, 225, 230, 90), (80, 240, 150, 60), (10, 240, 60, 60)],   # dialog: panel, text, portrait
    0x10001: [(5, 5, 230, 90), (80, 20, 150, 60), (10, 20, 60, 60)],
    0x10002: [(40, 200, 160, 100)],                                         # choices: list origin, width
    0x10003: [(20, 100, 200, 120)],
    0x10100: grid(12, 140, 40, 40, 5, 1, 46, 0),                            # chapter select: 5 faces
    1: CHAR_PANEL + [(120, 100, 50, 90), (15, 200, 60, 44)] + grid(10, 260, 44, 20, 5, 1, 46, 0)
       + [(10, 78, 64, 14), (10, 10, 60, 60)],    # hub: 8 portrait, 9 grid cursor (+70, +48), 15 name, 16 figure
    5: [(25, 100, 55, 20)],                                                 # tab cursor (+60 per tab)
    6: [(x - 12, y - 75, w, h) for x, y, w, h in BAG_CELLS] + [(192, 76, 30, 150)],
    7: [(180, 100, 50, 12), (180, 116, 50, 12), (180, 132, 50, 12), (10, 100, 100, 14), (180, 148, 50, 12)],
    8: BAG_CELLS + [(205, 146, 30, 166)],
    0xA00: rows(6, {**POPUP, **{k: (44 + 54 * (k - 1), 236, 50, 20) for k in (1, 2, 3)}}),  # actions +54
    0xB00: rows(11, {0: (200, 0, 40, 20), 8: (215, 100, 20, 20), 9: (0, 122, 12, 20), 10: (228, 122, 12, 20)}),
    0xC00: rows(18, {0: (200, 0, 40, 20), 8: (20, 124, 180, 20), 10: (20, 147, 180, 20), 12: (20, 170, 180, 20),
                     14: (20, 200, 200, 110), 15: (210, 124, 20, 66), 16: (10, 78, 64, 14), 17: (30, 124, 14, 20)}),
    0xD00: rows(12, {0: (200, 0, 40, 20), 8: (120, 100, 50, 90), 9: (10, 204, 200, 32), 10: (10, 78, 64, 14),
                     11: (215, 204, 10, 32)}),
    0xE00: rows(12, {0: (200, 0, 40, 20), 8: (10, 100, 20, 20), 9: (210, 100, 20, 20), 10: (185, 100, 20, 20),
                     11: (40, 102, 140, 16)}),
    0x1000: rows(11, {7: (40, 110, 60, 20), 8: (130, 110, 60, 20), 9: (15, 130, 210, 14), 10: (10, 78, 64, 14)}),
    0x1200: rows(14, {7: (12, 124, 216, 16), 8: (10, 100, 50, 18), 9: (70, 100, 50, 18), 10: (185, 100, 50, 18),
                      11: (0, 124, 10, 16), 12: (130, 100, 50, 18), 13: (10, 78, 64, 14)}),
    0x1300: [(40, 76, 160, 16), (45, 96, 140, 120), (50, 236, 60, 20), (110, 236, 60, 20), (192, 100, 9, 110)],
    0x1400: rows(10, {9: (10, 10, 60, 60)}),
}
SWATCH = [0xFF4040, 0x40FF40, 0x4040FF, 0xFFFF40, 0xFF40FF, 0x40FFFF, 0xFFFFFF, 0xFF8000,
          0x8000FF, 0x00C080, 0xC0C0C0, 0x804000, 0xFF80C0, 0x80C0FF, 0xC0FF80, 0x606060]
ITEMS = [[0, 8 * i, 0, 8, 8] for i in range(len(SWATCH))]    # image parts: 8x8 swatches of uires image 0
# Visible parts: uires image 1 is the menu backdrop, 2 the panel colour, 3 the digits (one row per colour).
SCREENS = (1, 0xB00, 0xC00, 0xD00, 0xE00, 0x1000, 0x1200, 0x1400)      # full screens: backdrop and hero panel
BACKDROPS = SCREENS + (0x10100,)                                        # the chapter select: backdrop only
TABS = [(22 + 60 * i, 100, 48, 20) for i in range(3)]                   # weapon / armour / accessory (layout 5)
PANELS = {1: [(5, 98, 230, 96)] + grid(20, 200, 60, 44, 3, 2, 70, 48), 0xB00: TABS, 0x1400: TABS,
          0xC00: [(15, 120, 215, 72), (15, 196, 210, 118)], 0xD00: [(5, 98, 230, 96), (5, 198, 230, 44)],
          0xE00: [(5, 98, 230, 24)], 0x1000: [(30, 104, 180, 32), (10, 150, 220, 80)], 0x1200: [(5, 98, 230, 22)],
          0xA00: [(38, 73, 167, 189)], 0x1300: [(38, 73, 167, 189)], 0x1800: [(38, 73, 167, 189)]}
CURSORS = {1: -36, 2: -24}                  # grid/tab and item cursors: a marker left of the cell, not over its icon
DIGIT_ROWS = {5: 0, 4: 1, 3: 2, 0x17: 3, 0x16: 4}             # GameMenu.digitSpriteIds states -> colour row
DIGIT_COLOURS = [0xFFFFFF, 0xFFCF5C, 0x80E0FF, 0xFF5050, 0x60FF60]
GLYPHS = ['01110100011001110101110011000101110', '00100011000010000100001000010001110', '01110100010000100010001000100011111',
          '11110000010000101110000010000111110', '00010001100101010010111110001000010', '11111100001111000001000011000101110',
          '00110010001000011110100011000101110', '11111000010001000100010000100001000', '01110100011000101110100011000101110',
          '01110100011000101111000010001001100']                # 5 x 7 bitmaps of 0-9


def ui_part(row):
    if row not in ITEMS:
        ITEMS.append(row)
    return ITEMS.index(row)


def frame(code):
    """A layout frame lists its visible parts, then its placeholders; digit frames draw a digit; any other frame
    draws one swatch at the origin."""
    if code >> 8 in DIGIT_ROWS and code & 0xFF < 10:
        return [ui_part([3, 6 * (code & 0xFF), 8 * DIGIT_ROWS[code >> 8], 5, 7]), 0, 0]
    if code >> 8 in CURSORS:
        return [((code >> 8) + code) % 16, CURSORS[code >> 8], 0]
    f = ([ui_part([1, 0, 0, 240, 320]), 0, 0] if code in BACKDROPS else []) + ([ui_part([2, 0, 0, 240, 96]), 0, -112]
                                                                               if code in SCREENS else [])
    for x, y, w, h in PANELS.get(code, []) + LAYOUTS.get(code, []):
        f += [ui_part([2, 0, 0, w, h] if len(f) // 3 < len(PANELS.get(code, [])) + (code in BACKDROPS) + (code in SCREENS)
                    else [-1, 0, 0, 0, w, h]), x + w // 2 - 120, y + h // 2 - 160]
    return f or [((code >> 8) + code) % 16, 0, 0]


# id 0: states 0..0x18 (menus, cursors, digits, icons 0..46 in state 15); id 1: dialogs and chapter select
UI = [[[frame(s << 8 | f) for f in range(47 if s == 15 else 16)] for s in range(25)],
      [[frame(0x10000 | f) for f in range(4)], [frame(0x10100)]]]


def nest(v):
    return pk('h', len(v)) + (b''.join(map(nest, v)) if v and isinstance(v[0], list) else shorts(v))


put('uidata_n73.bin', nest(ITEMS) + nest(UI))
pics = [png(8 * len(SWATCH), 8, lambda x, y: SWATCH[x // 8]), solid(240, 320, 0x101C28), solid(240, 320, 0x3C2A1C),
        png(60, 40, lambda x, y: DIGIT_COLOURS[y // 8] if x % 6 < 5 and y % 8 < 7 and GLYPHS[x // 6][y % 8 * 5 + x % 6] == '1'
            else 0, 0)]
put('uires.bin', pk('hh', len(pics), len(pics)) + b''.join(pk('hi', k, len(d)) + d for k, d in enumerate(pics)))

# ---- PNGs, tile sets, music ----
for name, w, h, c in (('logo', 120, 60, 0xC08020), ('mainBG', 240, 320, 0x203040), ('shuzhi001', 70, 9, 0xFFFFFF),
                      ('shuzhi002', 70, 9, 0xFF6060), ('gold', 16, 16, 0xFFD000), ('loading0', 16, 16, 0x808080),
                      ('loading1', 16, 16, 0xA0A0A0), ('loading2', 16, 16, 0xC0C0C0), ('bag', 24, 24, 0x806040),
                      ('map', 24, 24, 0x408060), ('blood', 36, 6, 0xE02020), ('blood_bg', 40, 10, 0x401010),
                      ('bullet', 4, 30, 0x20A0E0), ('bullet_bg', 8, 34, 0x103040), ('xue', 8, 4, 0xFFFFFF),
                      ('yu', 10, 20, 0x80A0FF), ('ending', 240, 60, 0x604020)):
    put(name + '.png', solid(w, h, c))
TILE_COLOURS = {0: 0x182838, 2: 0x2050C0, 10: 0xE0E0E0, 17: 0xC0A060}      # unknown codes magenta
SOLID = [0x806040, 0xA0B0C0, 0x807050, 0x605040, 0xB09060]                  # code 1, per chapter
for ch in range(len(CODES)):
    put('tiles%d.png' % ch, png(288, 16, lambda x, y: SOLID[ch] if x // 16 == 1 else TILE_COLOURS.get(x // 16, 0xFF00FF)))
for c in ROOMS:
    put('room%d.bin' % c, bytes(v for r in room(c) for v in r) if ROOMS[c][1][0] else b'')
for n in range(6):                                   # silent MIDI: header + one empty track
    put('bgm%d.mid' % n, b'MThd' + pk('ihhh', 6, 0, 1, 96) + b'MTrk' + pk('i', 4) + b'\0\xff\x2f\0')
