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
    "churchyard": (80, 80, [0xF446, 0xF557]),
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


def still(type_, kind, count, w=8, h=8):
    """A set whose every state shows one w x h block standing on the position, without motion."""
    box = (-(w // 2), -h, w - w // 2, 0)
    return sprite_set(type_, kind, [(0, 0, w, h)], [frame(box, [(0, 0, box[0], box[1])])],
                      [state([0]) for _ in range(count)])


# State counts (highest sequence the code plays + 1), by type.
STATE_COUNTS = [39, 25, 17, 2, 3, 12, 2, 17, 5, 2, 8, 2, 25, 1, 1, 2, 25, 11, 2, 20, 3, 3, 1, 1, 2, 1, 2, 8, 2]
SHEETS = [0, 1, 2, 0, 6, 7, 6, 7, 7, 0, 8, 6, 3, 0, 0, 0, 4, 6, 6, 5, 6, 6, 0, 0, 0, 9, 0, 0, 0]

SETS = [still(t, SHEETS[t], STATE_COUNTS[t]) for t in range(29)]
# 9: the stage behind menus and text pages: the plain clear colour (no parts), still and lit.
SETS[9] = sprite_set(9, 0, [], [frame((0, 0, 0, 0))], [state([0]), state([0])])
# 25: the title background, the whole screen.
SETS[25] = sprite_set(25, 9, [(0, 0, 96, 65)], [frame((0, 0, 0, 0), [(0, 0, 0, 0)])], [state([0])])
# 28: the menu: 0 waits for a key, 1 shows the menu (drawn by drawMenu, not from a sheet).
SETS[28] = sprite_set(28, 0, [], [frame((0, 0, 0, 0))], [state([0]), state([0])])


def data_chunks():
    chunks = list(SETS)
    chunks += [b""] * (44 - len(chunks))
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
