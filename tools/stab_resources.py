#!/usr/bin/env python3
"""Writes STABMIDlet's placeholder resources into suite/src/main/resources: .dat image packs (our
plain format: big-endian int count, then per entry an int length and a PNG) of blank or
flat-colour images, and silent WAV sounds."""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'suite', 'src', 'main', 'resources')

def png(w, h, rgb=None):
    """A w x h PNG, fully transparent, or opaque in one colour rgb."""
    px = b'\0\0\0\0' if rgb is None else bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255])
    raw = b''.join(b'\0' + px * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def pack(name, entries):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(struct.pack('>i', len(entries)))
        for e in entries:
            data = png(*e)
            f.write(struct.pack('>i', len(data)) + data)

os.makedirs(OUT, exist_ok=True)
# bottom, blink0, blink1, panel (portrait), ground (left column), marker0-3 (mouth), button,
# spinner, right (column), cogin (low-lives icon), banner (HUD frame, window left clear), sky
pack('ui.dat', [(176, 18), (18, 5), (18, 5), (64, 64, 0x556677), (8, 188)] + [(24, 8)] * 4
     + [(20, 8, 0x334455), (20, 8, 0xAADDAA), (8, 188), (32, 32, 0xCC3333), (176, 20), (176, 20)])
# 3 trophies, 4 medals
pack('awards.dat', [(40, 40, 0xC0A040)] * 3 + [(40, 40, 0xA0A0C0)] * 4)
# areas: road0, road1, side0, far
for name, tint in (('border.dat', 0x000000), ('nsk.dat', 0x101000), ('ukraine.dat', 0x001010)):
    pack(name, [(176, 40, 0x606060 + tint), (176, 40, 0x707070 + tint), (176, 16, 0x404030 + tint),
                (176, 208, 0x5080B0 + tint)])
# title menus: sky (whole screen), ground (inside the menu panel)
pack('title.dat', [(176, 208, 0x203050), (176, 208, 0x304020)])
# silent sounds 0-7
for i in range(8):
    data = b'\x80' * 8
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    with open(os.path.join(OUT, 'snd%d.wav' % i), 'wb') as f:
        f.write(b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt
                + b'data' + struct.pack('<I', len(data)) + data)
