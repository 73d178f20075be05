#!/usr/bin/env python3
"""Writes every resource the game opens into src/main/resources, from the readable tables below.

Run from the project's root: python3 tools/make_resources.py
Formats are those the code reads (see GameCanvas.loadImageResource, readResourceChunk,
GameSprite.loadFrames, GameCanvas.loadLevel). All art and sound is a blank placeholder:
plain colours, no drawing.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


# ---------------------------------------------------------------- images
# name: (width, height, colour of palette row 0, colours of further rows); ARGB 4444.
IMAGES = {
    "gameloft": (60, 30, [0xF00F]),
    "font": (189, 7, [0xFFFF]),
    "img0": (96, 120, [0xFEA0]),               # player, HUD icons, labels, gate, door
    "img1": (64, 64, [0xF0A0, 0xF0C8, 0xF6A0]),  # walker, three variants
    "img2": (64, 64, [0xF80F, 0xFA4F]),        # flyer, boss
    "img3": (64, 64, [0xFA50, 0xFC20]),        # runner, boss
    "img4": (64, 64, [0xF888, 0xF800]),        # chaser, two variants
    "img5": (64, 64, [0xF0AA, 0xF088]),        # guard, two variants
    "img6": (64, 64, [0xFF80]),                # shots, explosions, hazards, shadow
    "img7": (64, 64, [0xFFF0]),                # drops, items, freeze block, rock
    "img8": (64, 64, [0xF840]),                # box
    "img9": (96, 65, [0xF312]),                # title background
    "street": (80, 80, [0xF555, 0xF666]),
    "sewer": (80, 80, [0xF353, 0xF464]),
    "churchyard": (80, 80, [0xF446, 0x0000]),   # the second tile open: white shows behind it
}
# Tile sheets hold two 40 x 80 tiles: tile 0 in palette entry 0, tile 1 in entry 1.
TILE_SHEETS = ("street", "sewer", "churchyard")


def image(name):
    w, h, colours = IMAGES[name]
    if name in TILE_SHEETS:
        palettes = [colours]
        index = lambda x, y: x // 40
    else:
        palettes = [[c] for c in colours]
        index = lambda x, y: 0
    out = struct.pack(">4h", len(palettes), len(palettes[0]), w, h)
    for row in palettes:
        out += struct.pack(">%dH" % len(row), *row)
    nibbles = [index(x, y) for y in range(h) for x in range(w)] + [0]
    out += bytes((nibbles[i] << 4) | nibbles[i + 1] for i in range(0, w * h, 2))
    return out


# ---------------------------------------------------------------- containers
def container(chunks):
    offsets, pos = [], 0
    for c in chunks:
        offsets.append(pos)
        pos += len(c)
    offsets.append(pos)
    return struct.pack("<%di" % (len(offsets) + 1), len(offsets), *offsets) + b"".join(chunks)


# ---------------------------------------------------------------- sprite sets
def frame(hitbox, parts=(), period=1):
    """hitbox (left, top, right, bottom) px from the position facing right; parts (index, flip, dx, dy)."""
    return (period, hitbox, parts)


def state(frames, motion=None):
    """frames: frame numbers; motion: (code, values...) in 1/256 px a tick, facing right."""
    return (frames, motion)


def sprite_set(type_, kind, parts, frames, states):
    motion = any(s[1] is not None for s in states)
    out = struct.pack("<BBBBhh", type_, kind, 1 if motion else 0, len(parts), len(frames), len(states))
    for p in parts:
        out += struct.pack("<4B", *p)
    for period, hitbox, fparts in frames:
        body = struct.pack("<BB4b", period, len(fparts), *hitbox)
        for p in fparts:
            body += struct.pack("<BBbb", *p)
        out += struct.pack("<h", len(body)) + body
    for fs, m in states:
        values = [len(fs)] + list(fs)
        if motion:
            values += list(m if m is not None else (0,))
        assert len(values) * 2 < 128
        out += struct.pack("<h%dh" % len(values), len(values) * 2, *values)
    assert len(out) <= 3000
    return out


# State counts (highest sequence the code plays + 1), by type.
STATE_COUNTS = [39, 25, 17, 2, 3, 12, 2, 17, 5, 2, 8, 2, 25, 1, 1, 2, 25, 11, 2, 20, 3, 3, 1, 1, 2, 1, 2, 8, 2]
SHEETS = [0, 1, 2, 0, 6, 7, 6, 7, 7, 0, 8, 6, 3, 0, 0, 0, 4, 6, 6, 5, 6, 6, 0, 0, 0, 9, 0, 0, 0]

SETS = [None] * 29
# 9: the stage behind menus and text pages: the plain clear colour (no parts), still and lit.
SETS[9] = sprite_set(9, 0, [], [frame((0, 0, 0, 0))], [state([0]), state([0])])
# 25: the title background, the whole screen.
SETS[25] = sprite_set(25, 9, [(0, 0, 96, 65)], [frame((0, 0, 0, 0), [(0, 0, 0, 0)])], [state([0])])
# 28: the menu: 0 waits for a key, 1 shows the menu (drawn by drawMenu, not from a sheet).
SETS[28] = sprite_set(28, 0, [], [frame((0, 0, 0, 0))], [state([0]), state([0])])


# ---------------------------------------------------------------- actors
# Frame shapes: (hitbox, part rectangle on the sheet, where the part is drawn).
BODY = ((-5, -24, 5, 0), (0, 0, 10, 24))        # a standing figure
STRIKE = ((-5, -24, 16, 0), (0, 0, 10, 24))     # the same, its hitbox reaching forward
SMALL = ((-3, -6, 3, 0), (16, 0, 6, 6))         # drops, items, shots, fire
FLAT = ((-6, -2, 6, 0), (24, 0, 12, 2))         # shadow, marker
TALL = ((-4, -60, 4, 10), (40, 0, 4, 4))        # tips, door, gate: reach every lane


def actor(type_, seqs, default=(BODY, 1, 0)):
    """seqs: {sequence: (shape, ticks, motion)}; motion is a code, or a tuple (code, values...)."""
    parts, frames, states, index = [], [], [], {}
    for n in range(STATE_COUNTS[type_]):
        shape, ticks, motion = seqs.get(n, default)
        key = (shape, ticks)
        if key not in index:
            if shape[1] not in parts:
                parts.append(shape[1])
            part = parts.index(shape[1])
            index[key] = len(frames)
            frames.append(frame(shape[0], [(part, 0, -(shape[1][2] // 2), -shape[1][3])], ticks))
        states.append(state([index[key]], motion if isinstance(motion, tuple) else (motion,)))
    return sprite_set(type_, SHEETS[type_], parts, frames, states)


STAND = (BODY, 6, 0)
FALL = (13, 0, 1024, 96)           # drop from rest under gravity
ARC = (13, -900, 1024, 96)         # up, then down
KEEP = 2
SETS[0] = actor(0, {
    1: (BODY, 1, (4, 384)), 2: (BODY, 1, (5, 256)), 3: (BODY, 1, (5, -256)),
    4: (STRIKE, 5, 0), 6: (BODY, 4, 0), 7: (BODY, 3, ARC), 8: (BODY, 1, KEEP), 9: (BODY, 1, FALL),
    10: (BODY, 3, 0), 11: (STRIKE, 1, KEEP), 12: (BODY, 2, ARC), 13: (STRIKE, 1, KEEP), 14: (BODY, 4, 0),
    15: (BODY, 1, (11, -256, -900, -256, 0, 1024, 96)), 16: (BODY, 6, 0), 18: (BODY, 10, 0),
    20: (STRIKE, 5, 0), 21: (STRIKE, 6, 0), 22: (BODY, 1, (11, 512, -900, 512, 0, 1024, 96)),
    23: (STRIKE, 6, 0), 24: (STRIKE, 4, 0), 25: (STRIKE, 6, 0), 27: (BODY, 4, 0), 28: (BODY, 4, KEEP),
    29: (BODY, 3, KEEP), 30: (BODY, 3, ARC), 32: (STRIKE, 4, 0), 33: (BODY, 1, ARC), 34: (STRIKE, 1, ARC),
    36: (BODY, 1, (11, -256, -900, -256, 0, 1024, 96)),
})
SETS[1] = actor(1, {
    2: (BODY, 1, FALL), 3: (BODY, 1, (4, 256)), 4: (BODY, 1, (5, 256)), 5: (BODY, 8, 0), 6: (BODY, 1, (5, -256)),
    7: (BODY, 1, (4, 256)), 8: (BODY, 8, 0), 11: (BODY, 1, (4, 384)), 12: (STRIKE, 6, 0), 13: (BODY, 1, 0),
    14: (BODY, 12, 0), 15: (BODY, 8, 0), 16: (BODY, 8, (11, -384, -700, -384, 0, 1024, 96)), 17: (BODY, 8, 0),
    18: (BODY, 6, 0), 19: (BODY, 8, 0), 20: (BODY, 8, 0), 21: (BODY, 8, 0), 22: (BODY, 1, 0), 23: (BODY, 4, 0),
    24: (BODY, 1, 0),
})
SETS[3] = actor(3, {}, (TALL, 1, 0))
SETS[4] = actor(4, {0: (SMALL, 1, (3, 768, 256)), 1: (SMALL, 4, 0), 2: (SMALL, 1, 0)}, (SMALL, 1, 0))
SETS[5] = actor(5, {}, (SMALL, 1, 0))
SETS[6] = actor(6, {0: (STRIKE, 6, 0)}, (SMALL, 1, 0))
SETS[7] = actor(7, {0: (SMALL, 1, (5, 256)), 3: (SMALL, 1, (5, 256)), 6: (SMALL, 1, (5, 256)),
                        9: (SMALL, 1, (5, 256)), 12: (SMALL, 1, (4, 1024)),
                        # the second special is thrown in an arc, bounces once and bursts
                        13: (SMALL, 1, (11, 1024, -400, 1024, 0, 1024, 96)),
                        14: (SMALL, 1, (11, 512, -600, 512, 0, 1024, 96)), 15: (SMALL, 12, 0)}, (SMALL, 1, 0))
# 2 and 3: the freeze block shattering and thawing, a rock breaking
SETS[8] = actor(8, {1: (BODY, 1, FALL), 2: STAND, 3: STAND}, (BODY, 1, 0))
SETS[10] = actor(10, {1: (BODY, 4, 0), 3: (BODY, 4, 0), 5: (BODY, 1, FALL), 7: (BODY, 1, FALL)}, (BODY, 1, 0))
SETS[11] = actor(11, {0: (SMALL, 1, (4, 1024)), 1: (SMALL, 3, 0)}, (SMALL, 1, 0))
SETS[13] = actor(13, {}, (TALL, 1, 0))
SETS[15] = actor(15, {}, (SMALL, 1, 0))
SETS[18] = actor(18, {}, (FLAT, 1, 0))
SETS[24] = actor(24, {}, (FLAT, 1, 0))
SETS[26] = actor(26, {}, (TALL, 1, 0))
# The enemies of levels 2-6: those not listed stand for 6 ticks.
RISE, SINK = (5, -128), (5, 128)
SETS[2] = actor(2, {0: (BODY, 1, 0), 1: (BODY, 1, (4, 256)), 2: (BODY, 1, (5, 256)), 3: (BODY, 1, (5, -256)),
                        4: (STRIKE, 1, 0), 7: (STRIKE, 6, 0), 12: (BODY, 1, 0)}, STAND)
# 5, 6, 7 and 9: the runner on the wall, crawling toward the player, down, up and climbing.
SETS[12] = actor(12, {0: (BODY, 1, 0), 2: (BODY, 2, ARC), 3: (BODY, 1, KEEP), 4: (BODY, 3, 0), 8: (BODY, 1, ARC),
                          5: (BODY, 1, (4, 512)), 6: (BODY, 1, (5, 256)), 7: (BODY, 1, (5, -256)), 9: (BODY, 1, (5, -512)),
                          11: (BODY, 1, ARC), 12: (STRIKE, 1, ARC), 20: (BODY, 1, ARC), 21: (BODY, 1, ARC)}, STAND)
# 10 sinks to the charge height, 12 charges across the view.
SETS[16] = actor(16, {0: (BODY, 1, 0), 2: (BODY, 1, RISE), 3: (BODY, 1, SINK), 6: (BODY, 1, ARC), 7: (BODY, 1, ARC),
                          10: (BODY, 1, SINK), 12: (STRIKE, 1, (4, 768)),
                          8: (BODY, 1, ARC), 15: (BODY, 1, ARC), 16: (STRIKE, 1, ARC), 20: (BODY, 1, ARC)}, STAND)
SETS[19] = actor(19, {0: (BODY, 1, RISE), 1: (BODY, 1, SINK), 3: (BODY, 1, (5, 256)), 5: (BODY, 1, (5, -256)),
                          9: (STRIKE, 6, 0), 13: (BODY, 1, FALL), 15: (BODY, 1, ARC)}, STAND)
SETS[20] = actor(20, {0: (SMALL, 1, (11, 512, -600, 512, 0, 1024, 64))}, (SMALL, 1, 0))
SETS[21] = actor(21, {0: (SMALL, 1, (4, 768))}, (SMALL, 1, 0))
SETS[17] = actor(17, {0: (SMALL, 1, (4, 768)), 1: (SMALL, 6, 0), 2: (BODY, 1, 0), 4: (BODY, 1, 0), 8: (BODY, 1, 0)},
                 (SMALL, 6, 0))
SETS[27] = actor(27, {}, (((0, 0, 0, 0), (0, 0, 1, 1)), 1, 0))
# 14, 22 and 23 have no behaviour: one still state.
for t in (14, 22, 23):
    SETS[t] = actor(t, {}, (SMALL, 1, 0))


# ---------------------------------------------------------------- levels
def record(type_, index, x, y, active=False, seq=0, left=False, params=(0, 0, 0, 0)):
    """One sprite entry: its length, then type, flags, index, x, y, sequence, orientation, params."""
    body = struct.pack("<BBhhhBBxx", type_, 2 if active else 0, index, x & 0xFFFF, y & 0xFFFF, seq, 1 if left else 0)
    body += struct.pack("<%db" % len(params), *params)
    return struct.pack("<h", len(body)) + body


# The shared pool, by kind: (type, count), 33 entries in all.
POOL = [(4, 3), (5, 3), (11, 4), (8, 3), (7, 2), (15, 1), (6, 2), (None, 0), (None, 0), (18, 5), (20, 2),
        (24, 2), (17, 2), (27, 2), (21, 2)]
SHARED = [t for t, n in POOL for _ in range(n)]


def shared_chunk():
    out = struct.pack("<h", len(SHARED))
    for i, t in enumerate(SHARED):
        out += record(t, i, 0, 0, params=(0,))
    assert len(out) <= 500
    return out


def map_chunk(tiles):
    return struct.pack(">hh", len(tiles), 1) + bytes(tiles)


def level_chunk(sprites):
    """sprites: (type, x, y, active, params...) after the shared pool; one cell lists them all."""
    count = len(SHARED) + len(sprites)
    header = struct.pack("<hhB", 960, 960, 1) + bytes([count]) + bytes(range(count))
    out = bytes(4) + struct.pack("<h", len(header)) + header + bytes(2) + struct.pack("<h", count)
    for i, (type_, x, y, active, params) in enumerate(sprites):
        out += record(type_, len(SHARED) + i, x, y, active, params=params)
    assert count <= 128 and len(out) <= 2000
    return out


P = len(SHARED)  # the player's index; the level's own sprites follow it


def tip(kind):
    return (26, 2000, 72, True, (kind, 0, 0, 0))


def gate(x, *targets):
    return (13, x, 72, True, (0, 1, len(targets)) + targets)


LEVEL1 = [
    (0, 20, 72, True, (0, 0, 0, 0)),                 # P: the player
    (26, 40, 72, True, (0, 0, 0, 0)),                # tip 0: walk
    (26, 90, 72, True, (1, 0, 0, 0)),                # tip 1: strike
    (1, 150, 68, True, (1, 0, 1, 0, 0, 0)),          # a walker that drops a coin
    (26, 180, 72, True, (4, 0, 0, 0)),               # tip 4: block
    (26, 230, 72, True, (6, 0, 0, 0)),               # tip 6: jump and kick
    (26, 280, 72, True, (3, 0, 0, 0)),               # tip 3: box
    (10, 310, 70, True, (0, 0, 0, 0)),               # P+7: a box with the first weapon
    (3, 400, 72, True, (5, 0, 0, 3, P + 9, P + 10, P + 11)),   # P+8: the door and its wave
    (1, 500, 64, False, (0, 0, 1, 0, 0, 0)),         # P+9..11: the wave: health, bonus and coin drops
    (1, 520, 72, False, (2, 0, 1, 0, 0, 0)),
    (1, 510, 78, False, (1, 0, 1, 0, 0, 0)),
    gate(560, P + 9, P + 10, P + 11),                # the arena gate on the wave
    tip(2), tip(5), tip(7),                          # bonus tips, off the map
]


# params: walker (drop, 0, 1, ranged, tough, 0); runner (drop, kind, 2 boss / 1 shoots, 0); guard (drop, kind,
# colour, partner index); flyer (drop, kind, quakes, 1 boss); chaser boss (variant); hazard (0: rises at the player).
LEVEL2 = [
    (0, 20, 72, True, (0, 0, 0, 0)),
    (1, 150, 66, True, (1, 0, 1, 0, 0, 0)),
    (12, 220, 70, True, (0, 0, 0, 0)),
    (12, 260, 76, True, (1, 1, 1, 0)),
    (10, 300, 70, True, (1, 0, 0, 0)),               # P+4: a box with the freeze
    (1, 340, 64, True, (2, 0, 1, 0, 0, 0)),          # drops the skill bonus
    (12, 560, 72, True, (3, 0, 2, 0)),               # P+6: the runner boss, dropping a catcher
    gate(700, P + 2, P + 3, P + 6),
    tip(8), tip(10),
]
LEVEL3 = [
    (0, 20, 72, True, (0, 0, 0, 0)),
    (19, 150, 70, True, (1, 0, 0, 0)),
    (19, 80, 76, True, (0, 0, 1, P + 3)),            # P+2 carries the walker P+3, in view from the start
    (1, 80, 76, False, (1, 0, 1, 0, 0, 0)),
    (17, 280, 57, True, (0, 0, 0, 0)),               # a hazard that rises at the player
    (2, 330, 66, True, (1, 0, 1, 0)),
    (1, 380, 70, True, (2, 0, 1, 0, 0, 0)),          # drops the skill bonus
    (10, 420, 72, True, (3, 0, 0, 0)),               # a box with the second special
    gate(560, P + 1, P + 2, P + 3, P + 5),
    tip(9),
]
LEVEL4 = [
    (0, 20, 72, True, (0, 0, 0, 0)),
    (2, 160, 64, True, (0, 1, 0, 0)),
    (2, 220, 76, True, (1, 2, 1, 0)),
    (10, 280, 70, True, (2, 0, 0, 0)),               # a box with the first special
    (2, 480, 70, True, (3, 3, 1, 1)),                # P+4: the flyer boss
    gate(560, P + 1, P + 2, P + 4),
    tip(11),
]
LEVEL5 = [
    (0, 20, 72, True, (0, 0, 0, 0)),
    (1, 150, 70, True, (0, 0, 1, 0, 1, 0)),
    (17, 200, 57, True, (0, 0, 0, 0)),
    (19, 260, 66, True, (1, 1, 0, 0)),
    (16, 480, 62, True, (0, 0, 0, 0)),               # P+4: the chaser boss
    gate(560, P + 1, P + 3, P + 4),
    tip(12),
]
LEVEL6 = [
    (0, 20, 72, True, (0, 0, 0, 0)),
    (1, 150, 70, True, (1, 0, 1, 1, 0, 1)),
    (12, 220, 74, True, (0, 0, 1, 0)),
    (2, 280, 66, True, (1, 0, 0, 0)),
    (16, 480, 62, True, (1, 0, 0, 0)),               # P+4: the chaser boss, second variant
    gate(560, P + 1, P + 2, P + 3, P + 4),
    tip(13),
]
LEVELS = [LEVEL1, LEVEL2, LEVEL3, LEVEL4, LEVEL5, LEVEL6]


def data_chunks():
    chunks = list(SETS)
    chunks += [b""] * (44 - len(chunks))
    for n, level in enumerate(LEVELS, 1):
        width = max(x for _, x, _, _, _ in level if x < 2000) // 40 + 2
        chunks[29 + n] = map_chunk([i % 2 for i in range(width)])
        chunks[36 + n] = level_chunk(level)
    chunks[43] = shared_chunk()
    return chunks


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {name + ".bin": image(name) for name in IMAGES}
    files["sound.bin"] = container([bytes(4) for _ in range(13)])
    files["data.bin"] = container(data_chunks())
    for name, content in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(content)


if __name__ == "__main__":
    main()
