# Writes Bobby's blank (fully transparent) placeholder PNGs into suite/src/main/resources at the sizes
# GameCanvas's drawing code assumes. Run: python3 tools/bobby_placeholders.py
import os, struct, zlib

SIZES = {"bg1": (184, 40), "bg2": (184, 20), "bg3": (184, 30), "bg4": (184, 30), "bg5": (184, 60),
         "panel/panel": (176, 50), "panel/unlimited": (12, 5), "boat/boat": (40, 20), "boat/boat1": (40, 20),
         "enemy/truck": (32, 20), "enemy/aerocraft": (32, 16), "enemy/ballut": (16, 16)}
for i in range(1, 6):
    SIZES["bg4_%d" % i] = (179, 20)
    SIZES["bullet/%d" % i] = (4, 4)
    SIZES["box/%d" % (i + 1)] = (12, 12)
for i in range(10):
    SIZES["panel/%d" % i] = (3, 5)
    SIZES["score/%d" % i] = (9, 11)
    SIZES["blast/%d" % i] = (40, 32)
for name in ("danger0", "danger1"):
    SIZES[name] = (32, 16)
for name in ("water1", "water2", "water3"):
    SIZES["boat/" + name] = (40, 6)
for name in ("enemy", "enemy_up", "enemy_down", "fire1", "fire2", "hand1", "hand2", "hand3"):
    SIZES["enemy/" + name] = (20, 20)
for name in ("gunfire1", "gunfire2", "gunfire3"):
    SIZES["enemy/" + name] = (8, 8)
for name in ("can1", "can2", "mine1", "mine2"):
    SIZES["mine/" + name] = (12, 12)
for name in ("ed1", "edb", "edw1", "edw2", "edw3"):
    SIZES["ed/" + name] = (16, 24)

def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

for name, (w, h) in SIZES.items():
    raw = b"".join(b"\0" + b"\0" * (4 * w) for _ in range(h))
    png = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
           + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))
    path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "suite", "src", "main", "resources", name + ".png")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "wb").write(png)
print(len(SIZES))
