"""Paddle mini-game data (screen 7, loaded while zoneToLoad == 4).

byte_table() -> dataTables[5]: 12 bytes per level at 12 * currentLevel (currentLevel 0..8), then
  byte 108 paddle spread (degrees; the ball leaves the paddle at 90 -+ spread / 2 by where it hits)
  and byte 109 (spread of the unused enemy launch). Per level (speeds in pixels per frame, 12 fps):
  b0 paddle speed when a move starts   b1 paddle top speed   b2 paddle acceleration per frame
  b3 ball speed after a paddle hit with a power-up caught
  b4 ball speed (floor 4; a paddle hit gives 3x, back to 1x over 5 frames)
  b5 hop speed of the drawn ball (z, which setBallPosition keeps)   b6 unused
  b7 speed lost per brick/paddle hit   b8 speed lost per wall hit   b9 hop speed lost per wall hit
  b10 damage per hit (bricks have 100 hp; 1..99, so every brick takes 2+ hits)   b11 unused
layouts() -> levelLayouts[9..17]: one frame each: cellW, cellH, cols, rows, then cells row by row.
  The grid is centred in 127 x 162; a brick is the line under its cell (y = top + (row + 1) * cellH,
  x from the cell's left to cellW - 1 further). Play area: top wall y 36, side walls x 0 and 127,
  paddle y 126. Cell 1 = brick (kind 1), 2 = brick sliding sideways 6 px a frame (kind 2);
  3 and 4 would be one-hit bricks the code never gives an animation, so they are not used.
  Each level needs 3..28 bricks.
"""

ZONES = 1 << 4

CELL_W, CELL_H, COLS, ROWS = 15, 8, 8, 10  # grid x 3..122; row r line at y = 49 + 8 * r

# b0, b1, b2 paddle; b3 power speed, b4 ball speed, b5 hop; b7, b8 slowdowns, b9 hop loss; b10 damage
LEVELS = [
	(3, 8, 1, 5, 4, 5, 0, 0, 1, 50),
	(3, 8, 1, 5, 4, 5, 0, 0, 1, 50),
	(3, 8, 1, 5, 4, 5, 0, 0, 1, 50),
	(3, 8, 1, 6, 5, 5, 0, 0, 1, 50),
	(3, 8, 1, 6, 5, 5, 0, 0, 1, 40),
	(3, 8, 1, 6, 5, 5, 0, 0, 1, 40),
	(3, 9, 1, 7, 6, 5, 0, 0, 1, 34),
	(3, 9, 1, 7, 6, 5, 0, 0, 1, 34),
	(3, 9, 1, 7, 6, 5, 0, 0, 1, 34),
]
SPREAD, ENEMY_SPREAD = 100, 60

# '#' brick, 'M' sliding brick (keep it alone in its row), '.' empty; rows from the top.
ART = [
	"""........
	........
	########""",
	"""........
	.######.
	..####..""",
	"""...M....
	........
	.######.
	###..###""",
	"""##....##
	...M....
	.######.
	#.#..#.#""",
	""".######.
	M.......
	..####..
	.......M
	.##..##.""",
	"""########
	...M....
	#.####.#
	....M...
	.#....#.""",
	"""########
	M.......
	.######.
	.......M
	#..##..#""",
	"""M.......
	########
	...M....
	.######.
	......M.
	##....##""",
	"""########
	M.......
	########
	....M...
	.######.
	..M.....
	#......#""",
]


def byte_table():
	out = bytearray()
	for b0, b1, b2, b3, b4, b5, b7, b8, b9, b10 in LEVELS:
		out += bytes([b0, b1, b2, b3, b4, b5, 0, b7, b8, b9, b10, 0])
	return bytes(out + bytes([SPREAD, ENEMY_SPREAD]))


def layouts():
	out = []
	for art in ART:
		rows = [r.strip() for r in art.split("\n")]
		rows += ["." * COLS] * (ROWS - len(rows))
		cells = [{".": 0, "#": 1, "M": 2}[c] for r in rows for c in r]
		assert all(len(r) == COLS for r in rows) and 3 <= sum(c > 0 for c in cells) <= 28
		out.append([bytes([CELL_W, CELL_H, COLS, ROWS] + cells)])
	return out
