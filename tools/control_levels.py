# Writes suite/src/main/resources/control/1124074201.bin, the level table GameControl reads:
# 43 skipped bytes; u8 track count, then (s8 start line, u8 next track or 255) per track;
# s8 level count, then per level: 5 bytes, n6 + n6 bytes, n1 + n1 bytes, 1 pad byte and
# 10 big-endian ints: start x, ground y; finish x, 0; three hazards (x, width) in pixels.
import os
import struct
tracks = [(0, 255), (1, 255), (2, 255)]  # intro of level 0, of level 1, the ending
levels = [[40, 100, 220, 0, 140, 16, 0, 0, 0, 0],
          [40, 100, 240, 0, 120, 16, 0, 0, 0, 0]]
data = bytes(43) + bytes([len(tracks)])
for line, nxt in tracks:
    data += struct.pack('>bB', line, nxt)
data += struct.pack('>b', len(levels))
for ints in levels:
    data += bytes(5) + bytes([0]) + bytes([0]) + bytes(1) + struct.pack('>10i', *ints)
open(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'suite', 'src', 'main', 'resources', 'control', '1124074201.bin'), 'wb').write(data)
