#!/usr/bin/env python3
"""Writes Midlet's placeholder resources into suite/src/main/resources, in the forms RaidenCanvas reads:
flat-colour PNGs padded to the exact byte lengths of the code's tables, 176x176 tile sheets, one
short level per d<n>.dat and minimal MIDI files."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "suite", "src", "main", "resources") + "/"

# Frame byte lengths, copied from RaidenCanvas.frameSizesA/B/C (35 = absent, 1 = kept from level 1).
SIZES_A = [35, 312, 299, 299, 268, 218, 190, 200, 35, 35, 35, 35, 179, 182, 188, 188, 185, 35, 221, 221, 224, 209, 35, 35, 35, 35, 215, 164, 178, 194, 253, 199, 202, 198, 190, 191, 190, 189, 198, 186, 193, 191, 192, 192, 192, 185, 217, 307, 225, 676, 451, 596, 1725, 2562, 278, 35, 35, 35, 504, 407, 220, 484, 451, 319, 342, 795, 1090, 35, 35, 352, 285, 307, 291, 296, 305, 300, 296, 304]
SIZES_B = [1, 35, 35, 35, 1, 274, 707, 529, 35, 408, 35, 445, 1120, 342, 209, 360]
SIZES_C = [1, 35, 35, 35, 1, 35, 35, 35, 795, 395, 288, 451, 1474, 684, 378, 377]


def chunk(kind, data):
    body = kind + data
    return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)


def png(width, height, rgb, length=None, row=None):
    """An indexed-colour PNG of one flat colour (or two, with a row of 1-bit pixels), padded with
    a tEXt chunk to length bytes."""
    rows = b"".join(b"\0" + (row or bytes((width + 7) // 8)) for _ in range(height))
    head = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 1, 3, 0, 0, 0))
    head += chunk(b"PLTE", bytes(rgb)) + chunk(b"IDAT", zlib.compress(rows, 9))
    tail = chunk(b"IEND", b"")
    if length is not None:
        pad = length - len(head) - len(tail) - 12
        assert pad >= 8, (width, height, length)
        head += chunk(b"tEXt", b"Comment\0" + b" " * (pad - 8))
        assert len(head) + len(tail) == length
    return head + tail


def sprite_look(sprite):
    """Size and colour of a placeholder sprite, by what the code uses it for."""
    if 1 <= sprite <= 3:
        return 16, 16, (40, 90, 220)      # the plane
    if sprite in (4, 5):
        return 12, 12, (40, 200, 220)     # HUD icons
    if 12 <= sprite <= 16:
        return 4, 8, (250, 240, 60)       # player shots
    if 18 <= sprite <= 21:
        return 12, 12, ((230, 40, 40), (40, 60, 230), (240, 150, 20), (170, 40, 200))[sprite - 18]
    if sprite in (26, 27):
        return 6, 6, (250, 60, 200)       # enemy shots
    if 46 <= sprite <= 50:
        return 16, 16, (250, 130, 20)     # explosions
    if 51 <= sprite <= 53:
        return 130, 130, (250, 220, 120)  # special bomb blast
    if sprite == 69:
        return 24, 20, (150, 20, 20)      # boss
    if sprite >= 54:
        return 12, 12, (200, 30, 30)      # level enemies
    return 8, 8, (160, 160, 160)


def frames(sizes, first_frame):
    data = b""
    for i, size in enumerate(sizes):
        if size not in (1, 35):
            w, h, rgb = sprite_look(first_frame + i - 64)
            data += png(w, h, rgb, size)
    return data


def write(name, data):
    with open(OUT + name, "wb") as f:
        f.write(data)


# common.dat: six images back to back (offset, length, size, colour).
common = [(837, 120, 60, (230, 230, 230)), (572, 176, 205, (20, 30, 60)), (719, 100, 40, (90, 110, 160)),
          (2108, 150, 60, (200, 60, 40)), (1046, 176, 30, (60, 60, 90)), (494, 140, 30, (200, 160, 40))]
write("common.dat", b"".join(png(w, h, rgb, n) for n, w, h, rgb in common))

# Tile 1 in the first colour, tile 2 (x 44..65) in a darker second one.
stripe = bytes(sum((44 <= x * 8 + b < 66) << (7 - b) for b in range(8)) for x in range(22))
for level, rgb in ((1, (30, 110, 50)), (2, (60, 80, 130)), (3, (120, 90, 50))):
    write("p%d0.png" % level, png(176, 176, rgb + tuple(c // 2 for c in rgb), row=stripe))

write("p11.png", frames(SIZES_A[:54], 64))
write("p12.png", frames(SIZES_A[54:], 118))
write("p22.png", frames(SIZES_B, 118))
write("p32.png", frames(SIZES_C, 118))

# Definition records, 7 bytes a type: sprite, script, hp, flags, kind (score index << 4 | kind),
# width/2, height/2. Kinds: 1 air enemy, 2 enemy shot, 4 pickup, 7 plane, 9 player shot, 0xB bomb.
DEFS = {
    1: (63, 1, 1, 0, 0x11, 6, 6),     # enemy: flies down and fires straight down
    2: (65, 2, 2, 0, 0x21, 6, 6),     # carrier: drops a red/blue weapon pickup when shot
    5: (69, 5, 127, 0, 0x01, 14, 10), # what the boss becomes when beaten: ends the stage
    13: (69, 6, 90, 31, 0x31, 14, 10), # boss: fires at the plane, beaten once hp is down to 62
    30: (1, 0, 0, 0, 0x07, 8, 8),     # plane
    31: (46, 0, 0, 0, 0x00, 8, 8),    # explosion
    32: (13, 0, 1, 0, 0x09, 2, 4),    # main shot
    33: (26, 0, 1, 0, 0x02, 3, 3),    # enemy shot
    34: (28, 0, 1, 0, 0x09, 2, 4),    # laser
    35: (27, 0, 1, 0, 0x09, 2, 4),    # laser, higher levels
    36: (18, 3, 1, 0, 0x04, 6, 6),    # main weapon pickup
    38: (20, 4, 1, 0, 0x04, 6, 6),    # side weapon pickup
    40: (66, 1, 1, 0, 0x11, 6, 6),    # enemy that gives a special bomb
    41: (12, 0, 1, 0, 0x09, 2, 4),    # straight missile
    42: (30, 0, 1, 0, 0x09, 3, 3),    # homing missile
    43: (12, 0, 1, 0, 0x0B, 2, 4),    # special bomb
}
# Scripts: move steps (b<0x80), 0xB0|t v timed flight, 0x80 h x y shot, 0xD0 s sprite, 0xA0 n
# jump, 0xC0 n switch once hp is low, 254 n damage (4 clears the stage), 255 end.
SCRIPTS = [
    [255],
    [0xB5, 0x11, 0x80, 16, 4, 8, 0xBF, 0x11, 0xA0, 0],
    [0xBF, 0x01, 0xA0, 0],
    [0xD0, 18, 0xB4, 0x11, 0xD0, 19, 0xB4, 0x11, 0xA0, 0],
    [0xD0, 20, 0xB4, 0x11, 0xD0, 21, 0xB4, 0x11, 0xA0, 0],
    [254, 4, 255],
    [0xB6, 0x11, 0xC0, 5, 0x80, 144, 10, 20, 0xB2, 0x04, 0xC0, 5, 0xB2, 0x08, 0xA0, 2],
]


def spawn(kind, x, y):
    return [kind, y + 127, x + 120]


# One list per new map row, each ending in 255; 62 switches to the boss music.
WAVES = [
    spawn(38, 64, -12) + spawn(1, 10, -12),
    spawn(2, 60, -12),
    spawn(40, 120, -12) + spawn(1, 20, -12),
    spawn(1, 130, -12),
    [62] + spawn(13, 56, -24),
]


def level():
    rows = 20
    data = bytearray(32)
    for r in range(rows):
        data += bytes([1 + (r % 2)] * 10)
    data += bytes([255] * 10)
    defs = len(data)
    table = bytearray(45 * 7)
    for kind, record in DEFS.items():
        table[kind * 7:kind * 7 + 7] = bytes(record)
    data += table
    offsets = len(data)
    data += bytes(2 * len(SCRIPTS))
    base = len(data)
    for i, script in enumerate(SCRIPTS):
        data[offsets + 2 * i:offsets + 2 * i + 2] = struct.pack(">H", len(data) - base)
        data += bytes(script)
    stream = len(data)
    data += bytes(10) + bytes([255])
    for wave in WAVES:
        data += bytes(wave + [255])
    data += bytes([255] * (3408 - len(data)))
    struct.pack_into(">HHHHH", data, 18, stream, 0, defs, offsets, base)
    return bytes(data)


# The three levels are the same short level.
data = level()
for n in (1, 2, 3):
    write("d%d.dat" % n, data)

# Minimal MIDI, the same bytes as the other parts' (/0.mid and /4.mid are shared in the suite):
# 0-2 level music, 3 boss, 4 stage clear.
events = bytes([0, 0xFF, 0x2F, 0])
midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(events)) + events
for track in range(5):
    write("%d.mid" % track, midi)
