#!/usr/bin/env python3
"""Writes the placeholder resources of package unnamed under suite/src/main/resources: the
run-length terrain masks in the form Terrain.loadMask reads, blank (or flat-colour) PNG sheets of
the sizes GameState loads, and a minimal MIDI file. The texts (lang/*.txt) are kept by hand."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'suite', 'src', 'main', 'resources')


def rle(cells):
    """Literal value, then -(n) to repeat it n more times (n <= 128)."""
    out = bytearray()
    i = 0
    while i < len(cells):
        v = cells[i]
        j = i + 1
        while j < len(cells) and cells[j] == v:
            j += 1
        out.append(v)
        rest = j - i - 1
        while rest > 0:
            n = min(rest, 128)
            out.append((256 - n) & 0xFF)
            rest -= n
        i = j
    return bytes(out)


def mask(name, rows, cols, inside, fill, outside=0):
    cells = [fill if inside(r, c) else outside for r in range(rows) for c in range(cols)]
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(rle(cells))


def png(name, w, h, rgba=None, block=None):
    """A w x h PNG, transparent; rgba fills it, or block=(fw, fh, bw, bh, rgba) fills a bw x bh
    block at the top-left of every fw x fh frame."""
    rows = []
    for y in range(h):
        row = bytearray([0])
        for x in range(w):
            p = (0, 0, 0, 0)
            if rgba:
                p = rgba
            elif block:
                fw, fh, bw, bh, colour = block[:5]
                if x % fw < bw and y % fh < bh and not (x < fw and y < fh and block[5:]):
                    p = colour
            row += bytes(p)
        rows.append(bytes(row))
    raw = zlib.compress(b''.join(rows), 9)

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', raw) + chunk(b'IEND', b'')
    os.makedirs(os.path.dirname(os.path.join(OUT, name)), exist_ok=True)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    # /96x96.dat: 48 x 48 cells, 1 = carve, a disc.
    mask('96x96.dat', 48, 48, lambda r, c: (r - 23.5) ** 2 + (c - 23.5) ** 2 <= 24 * 24, 1)
    # girders: 12 x 12 cells, 2 = solid, 0 = keep.
    mask('theme_girderh.dat', 12, 12, lambda r, c: 4 <= r <= 7, 2)
    mask('theme_girderv.dat', 12, 12, lambda r, c: 4 <= c <= 7, 2)
    mask('theme_girderd.dat', 12, 12, lambda r, c: abs(r - c) <= 2, 2)
    mask('theme_girderd2.dat', 12, 12, lambda r, c: abs(r + c - 11) <= 2, 2)
    # theme props: rows x cells, a solid ellipse.
    for n, (rows, cols) in enumerate([(48, 48), (48, 48), (44, 44), (44, 52), (48, 44)], 1):
        mask('theme%d_obj1.dat' % n, rows, cols,
             lambda r, c, rows=rows, cols=cols: ((r - rows / 2 + .5) / (rows / 2)) ** 2
             + ((c - cols / 2 + .5) / (cols / 2)) ** 2 <= 1, 2)

    g = 'gfx/'
    # fonts: glyph strips of 75 glyphs (see GameState.font); each glyph is a flat block, space blank.
    png(g + 'font.png', 7 * 75, 10, block=(7, 10, 5, 8, (255, 255, 255, 255), True))
    png(g + 'smallfont.png', 5 * 75, 8, block=(5, 8, 4, 6, (255, 255, 255, 255), True))
    for name, w, h in [('image', 96, 40), ('logo', 96, 48), ('camera', 24, 24), ('panel', 110, 110),
                       ('spark', 96, 24), ('banner', 8, 8), ('arrows', 16, 6), ('toggle', 16, 8),
                       ('cursor', 8, 8), ('cloud', 64, 16), ('tile', 14, 14), ('cella', 12, 13),
                       ('cellb', 12, 13), ('cellc', 12, 13), ('splash0', 96, 64), ('splash1', 96, 64),
                       ('splash2', 176, 208), ('cursorsprite', 16, 16), ('cloudsprite', 96, 24),
                       ('water', 192, 16), ('girder', 96, 24),
                       ('object1', 96, 96), ('object2', 96, 96), ('object3', 88, 88),
                       ('object4', 104, 88), ('object5', 88, 96)]:
        png(g + name + '.png', w, h)
    # unit and effect sheets: 16 x 16 frames, 16 per row, the second row mirrored; a flat block
    # stands for the unit so that it can be seen.
    for name in ['idle', 'swing', 'shoot', 'charge', 'fire', 'hit', 'hurt', 'death', 'special', 'fly',
                 'drop', 'stun', 'jump', 'land', 'pause', 'dizzy', 'lift', 'blink', 'jumpstart']:
        png(g + name + '.png', 256, 32, block=(16, 16, 16, 16, (240, 150, 170, 255)))
    for name in ['drill', 'screw', 'spike', 'puff', 'dot', 'trail', 'flash', 'ring']:
        png(g + name + '.png', 256, 32)
    # terrain tiles: 5 tiles of 32 x 32 per theme, one flat colour each (the ground must show).
    for n, colour in enumerate([(128, 80, 32), (80, 128, 48), (144, 144, 160), (192, 160, 96), (96, 64, 112)], 1):
        png(g + 'tiles%d.png' % n, 160, 32, rgba=colour + (255,))

    # music: a MIDI file with one short note.
    track = bytes([0x00, 0x90, 60, 64, 0x60, 0x80, 60, 0, 0x00, 0xFF, 0x2F, 0x00])
    with open(os.path.join(OUT, 'music.mid'), 'wb') as f:
        f.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


if __name__ == '__main__':
    main()
