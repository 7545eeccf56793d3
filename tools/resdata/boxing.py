"""Boxing mini-game data (screen 8, loaded while zoneToLoad == 5).

byte_table() -> dataTables[6]: 17 bytes per level, record currentLevel (0..8) at 17 * currentLevel.
Chances are percent per update (about 12 a second), rolled while the opponent stands idle:
  b0, b1  player idle or waiting: attack chance, then guard chance (the code adds b1 to b0)
  b2, b3  player guarding: attack, guard       b4, b5  player attacking: attack, guard
  b6  chance an attack is a jab (else an uppercut)
  b7  chance a guard is the right one for the player's attack (else 60% high, 40% low)
  b8  chance to attack when a guard times out (250..1500 ms)
  b9  chance the opponent gets up after a knockdown (15 less after each time it does)
  b10 the player gets up after (100 - min(90, b10)) / 10 right key presses
  b11..b14  most seconds used for grade A+, A, B, C on a win (more: D; a time-out win counts 120)
  b15, b16  unused
(The opponent attacks only with stamina >= 50, or in a round's last 8 s, or after 70 idle updates.)
"""

ZONES = 1 << 5

LEVELS = [
	# b0..b5 attack/guard pairs, b6 jab, b7 right guard, b8 counter, b9 get up, b10 player, b11..b14
	(2, 1, 1, 1, 1, 2, 70, 20, 20, 10, 90, (20, 30, 45, 70)),
	(3, 1, 1, 1, 2, 3, 65, 25, 25, 20, 90, (22, 32, 50, 75)),
	(4, 2, 2, 1, 2, 4, 60, 30, 30, 30, 80, (24, 35, 55, 80)),
	(5, 2, 2, 2, 3, 5, 60, 40, 35, 40, 80, (26, 38, 60, 85)),
	(6, 3, 3, 2, 3, 6, 55, 45, 40, 50, 70, (28, 42, 65, 90)),
	(7, 3, 3, 2, 4, 7, 55, 50, 45, 60, 70, (30, 45, 70, 95)),
	(8, 4, 4, 3, 4, 8, 50, 60, 50, 70, 60, (33, 50, 75, 100)),
	(9, 4, 4, 3, 5, 9, 50, 70, 60, 80, 60, (36, 55, 80, 110)),
	(10, 5, 5, 3, 6, 10, 50, 80, 70, 90, 50, (40, 60, 90, 120)),
]


def byte_table():
	out = bytearray()
	for row in LEVELS:
		out += bytes(list(row[:11]) + list(row[11]) + [0, 0])
	return bytes(out)
