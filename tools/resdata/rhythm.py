"""Rhythm mini-game data (screen 5, loaded while zoneToLoad == 2).

byte_table() -> dataTables[3]: 15 bytes per level, record currentLevel (0..8) at 15 * currentLevel:
  b0  background: > 1 draws sprites[12] frame 2 behind the player, else frame 1
  b1  note speed, px per update (divisor: must be >= 1)
  b2, b3, b4  score thresholds / 100 (b2, b3 set a rank nothing reads; b4 unused)
  b5  unused    b6 meter gain per hit    b7 health gain per hit    b8 health loss per miss
  b9..b12  most misses for grade A+, A, B, C (more misses: D; a lost level: F)
  b13, b14  unused
charts() -> noteCharts[0..8]: triples (start ms, direction 0..3, duration), starts ascending.
  A note enters at 130 px from the centre and moves b1 px per update; it can be hit within 8 px.
  The key to press follows the note's random colour (one of 5 keys), not its direction.
  duration <= 63: tap; more: hold for duration // 150 updates (at least one).
"""

ZONES = 1 << 2

# Per level: b0, b1 speed, b6 meter, b7 heal, b8 hurt, b9..b12 miss limits, beat ms, bars, bar kinds.
LEVELS = [
	(1, 2, 5, 6, 5, (1, 3, 6, 10), 1100, 9, "aab"),
	(1, 2, 5, 6, 6, (1, 3, 6, 10), 1000, 10, "acab"),
	(1, 3, 4, 5, 6, (1, 3, 7, 11), 900, 11, "acbc"),
	(1, 3, 4, 5, 7, (2, 4, 8, 12), 800, 13, "cadcb"),
	(1, 3, 4, 4, 7, (2, 4, 8, 12), 700, 14, "cdcbe"),
	(2, 4, 3, 4, 8, (2, 5, 9, 13), 650, 16, "dcebdf"),
	(2, 4, 3, 3, 8, (2, 5, 9, 13), 600, 17, "defdcf"),
	(2, 5, 3, 3, 9, (3, 6, 10, 14), 500, 20, "efdfgb"),
	(2, 6, 3, 3, 9, (3, 6, 11, 15), 450, 22, "gfedgf"),
]

# Bar kinds, one beat per character: x tap, H hold (about 1.2 beats), . rest.
BARS = {"a": "x.x.", "b": "H...", "c": "x.xx", "d": "xx.x", "e": "xxx.", "f": "x.H.", "g": "xxxx"}


def byte_table():
	out = bytearray()
	for bg, speed, meter, heal, hurt, limits, beat, bars, kinds in LEVELS:
		# b2..b4: score 500 / 1000 / 1500 (nothing reads the rank they give)
		out += bytes([bg, speed, 5, 10, 15, 0, meter, heal, hurt] + list(limits) + [0, 0])
	return bytes(out)


def chart(level):
	beat, bars, kinds = LEVELS[level][6:]
	hold = 150 * max(4, round(1.2 * beat / 83))  # hold: 1.2 beats in updates at 12 fps, times 150
	out = []
	for b in range(bars):
		for i, c in enumerate(BARS[kinds[b % len(kinds)]]):
			if c != ".":
				n = len(out) // 3
				out += [(4 * b + i) * beat, (n * 3 + n // 4 + level) % 4, hold if c == "H" else 0]
	return out


def charts():
	return [chart(level) for level in range(9)]
