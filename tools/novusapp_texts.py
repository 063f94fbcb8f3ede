#!/usr/bin/env python3
"""Writes the five text files pairs (<language>.mbg, <language>.mbgt) that TextRenderer reads.

.mbg:  big-endian short N, then N bytes; an entry is a run of indices into TextRenderer.charMap,
       ended by a byte 0xFF.  .mbgt: short M, then M shorts, the start of each entry in .mbg.
Run: python3 tools/novusapp_texts.py  (writes suite/src/main/resources/).
"""
import os
import struct

CHARMAP = ("!\"(),.:;=?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
           "\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cc\u00cd\u00d1\u00d2\u00d3"
           "\u00d4\u00d5\u00d6\u00d9\u00da\u00dc\u00df\u00e0\u00e1\u00e2\u00e3\u00e4\u00e7\u00e8\u00e9\u00ea"
           "\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc"
           " /'0123456789-#*@| ")
SPACE = 109  # the break point; the map holds ' ' twice, 109 is the one wrapping knows

# id: (english, french, italian, german, spanish); ids not listed are empty entries.
TEXTS = {
    0: ("Shooter", "Tir", "Sparatutto", "Shooter", "Disparos"),
    1: ("Lander", "Atterrisseur", "Atterraggio", "Landung", "Aterrizaje"),
    2: ("Language", "Langue", "Lingua", "Sprache", "Idioma"),
    3: ("More games", "Plus de jeux", "Altri giochi", "Mehr Spiele", "M\u00e1s juegos"),
    4: ("Resume", "Reprendre", "Riprendi", "Weiter", "Continuar"),
    5: ("Quit", "Quitter", "Esci", "Beenden", "Salir"),
    6: ("OK", "OK", "OK", "OK", "OK"),
    8: ("Back", "Retour", "Indietro", "Zur\u00fcck", "Atr\u00e1s"),
    9: ("English",) * 5,
    10: ("Fran\u00e7ais",) * 5,
    11: ("Italiano",) * 5,
    12: ("Deutsch",) * 5,
    13: ("Espa\u00f1ol",) * 5,
    14: ("Loading", "Chargement", "Caricamento", "Laden", "Cargando"),
    15: ("Exit", "Sortir", "Uscita", "Ende", "Salida"),
    53: ("Level", "Niveau", "Livello", "Stufe", "Nivel"),
    54: ("Score", "Score", "Punti", "Punkte", "Puntos"),
    55: ("Lives", "Vies", "Vite", "Leben", "Vidas"),
    143: ("More games are waiting in our store.",
          "D'autres jeux vous attendent dans notre boutique.",
          "Altri giochi ti aspettano nel nostro negozio.",
          "Weitere Spiele warten in unserem Shop.",
          "M\u00e1s juegos te esperan en nuestra tienda."),
}
COUNT = 144
LANGUAGES = ("english", "french", "italian", "german", "spanish")


def encode(text):
    out = bytearray()
    for ch in text:
        index = SPACE if ch == " " else CHARMAP.index(ch)
        assert 0 < index < 127, ch  # index 0 would end the entry
        out.append(index)
    out.append(0xFF)
    return out


def main():
    target = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "suite", "src", "main", "resources")
    for n, language in enumerate(LANGUAGES):
        data, offsets = bytearray(), []
        for entry in range(COUNT):
            offsets.append(len(data))
            data += encode(TEXTS[entry][n] if entry in TEXTS else "")
        with open(os.path.join(target, language + ".mbg"), "wb") as f:
            f.write(struct.pack(">h", len(data)) + data)
        with open(os.path.join(target, language + ".mbgt"), "wb") as f:
            f.write(struct.pack(">h", COUNT) + struct.pack(">%dh" % COUNT, *offsets))


if __name__ == "__main__":
    main()
