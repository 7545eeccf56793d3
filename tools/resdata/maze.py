"""Maze mini-game data (screen 6, mazeGameScreen; loaded while zoneToLoad == 3).

byte_table() -> dataTables[4]: 46 bytes per level at 46 * currentLevel (currentLevel 0..8), then 4
global bytes. Cells are (column, row); a cell becomes the pixel centre (cell * 16 + 8).
  b0-b3   two monster spawn cells x, y (a spawn picks one of the two at random)
  b4-b11  four lanes of the roaming object (axis, index): axis 0 crosses along row `index`,
          anything else down column `index`; axis -1 = unused (used lanes first)
  b12     roaming object speed (pixels per update)    b13  its wait between passes / 10 updates
  b14-b21 four monsters (subtype, speed); subtype -1 = unused. Subtype 0 never turns back,
          1 may, 2 is 1 plus a b415 % chance of only taking directions open two cells deep
  b22-b29 four teleport pads x, y; x -1 = unused (0 or 2+ pads: one pad sends you to spawn 1)
  b30-b41 four power items (subtype 0..3, x, y); subtype -1 = unused (used items first)
  b42-b43 unused          b44-b45 player start cell x, y
  b414 player speed   b415 subtype-2 chance (0: off)   b416 updates between monster spawns
  b417 monster back in b417 / 4 updates after it was knocked out
maps() -> levelLayouts[0..8]: two frames each. Frame 0: cellW, cellH, cols, rows, then a byte per
cell row by row: -1 floor with a pellet, 78 gate (opens to floor once all pellets are taken),
83 / 84 door halves (turn into 85 / 86 then), other >= 0 wall; any value but -1 is drawn as
frame (value & 127) of sprite group 23, bit 7 = mirror. Frame 1: same header, then the floor
layer drawn under it from sprite group 22 (-1: black), all -1 here.
Limits from the renderer: map at least 128 x 147 pixels, at most 17 x 20 cells of 16.
"""

ZONES = 1 << 3
CELL = 16
PLAYER_SPEED, SUBTYPE2_CHANCE, SPAWN_GAP, COMEBACK = 4, 0, 60, 120
TILES = {'#': 0, '=': 78, '[': 83, ']': 84}  # anything else is floor (-1)

# ASCII: # wall, = gate, [ ] door, . pellet, P start, M spawn, O power item, T teleport pad.
LEVELS = [
	# maze, monsters (subtype, speed), lanes (axis, index), roaming speed, roaming wait / 10
	("""
####[]#####
#....M....#
#.##.#.##.#
#O#.....#O#
#.#.###.#.#
#.........#
#.##.#.##.#
#....P....#
#.##.#.##.#
#.........#
###########""", [(1, 2)], [], 0, 0),
	("""
####[]#####
#O...M...O#
#.##.#.##.#
#.........#
#.#.###.#.#
#.#..M..#.#
....#.#....
#.#.....#.#
#.#.###.#.#
#.........#
#.##.#.##.#
#....P....#
###########""", [(1, 2), (0, 2)], [], 0, 0),
	("""
#####[]######
#T....M....T#
#.###.#.###.#
#O.........O#
#.#.##.##.#.#
#.#...#...#.#
#...#.M.#...#
#.#...#...#.#
#.#.##.##.#.#
#...........#
#.###.#.###.#
#.....P.....#
#############""", [(1, 2), (0, 3)], [], 0, 0),
	("""
#####[]######
#O....#....O#
#.##..#..##.#
#...........#
#.#.#####.#.#
#.#...M...#.#
#.###.#.###.#
.............
#.###.#.###.#
#.#...M...#.#
#.#.#####.#.#
#...........#
#.##..#..##.#
#O....P.....#
#############""", [(1, 2), (0, 3), (1, 3)], [(0, 7)], 2, 30),
	("""
######[]#######
#T.....#.....T#
#.###.###.###.#
#.............#
#.#.##.#.##.#.#
#O#....#....#O#
#.##.#.M.#.##.#
#....#.#.#....#
####.#...#.####
#.....#.#.....#
#.###.....###.#
#...#.#M#.#...#
#.#.#.#.#.#.#.#
#......P......#
###############""", [(1, 3), (0, 3), (1, 3)], [(1, 4)], 3, 30),
	("""
######[]#######
#O.....#.....O#
#.###.###.###.#
#.............#
#.##.#.#.#.##.#
#....#.M.#....#
####.##=##.####
.....#####.....
####.#...#.####
#......#......#
#.##.#.M.#.##.#
#..#.#.#.#.#..#
##.#.......#.##
#.....#P#.....#
###############""", [(0, 3), (1, 3), (0, 3)], [(0, 7), (1, 10)], 3, 25),
	("""
######[]#######
#T.....#.....T#
#.###.###.###.#
#O.....M.....O#
#.#.##.#.##.#.#
#.#....#....#.#
#.####.#.####.#
#......T......#
###.#.###.#.###
....#.###.#....
###.#.#=#.#.###
#......M......#
#.##.##.##.##.#
#..#...#...#..#
##.#.#...#.#.##
#O....#P#.....#
###############""", [(0, 3), (1, 3), (0, 3), (1, 3)], [(0, 9)], 3, 25),
	("""
#######[]########
#T......#......T#
#.###.#.#.#.###.#
#O..#.#...#.#..O#
#.#.#.##.##.#.#.#
#.#.....M.....#.#
#.###.##=##.###.#
#.....#####.....#
###.#.......#.###
#...#.##.##.#...#
#.#.#..#.#..#.#.#
#.#.##.#M#.##.#.#
#.#.....#.....#.#
#.###.#.#.#.###.#
#T....#...#....T#
#.###.#.#.#.###.#
#.......P.......#
#################""", [(0, 3), (1, 3), (0, 4), (1, 4)], [(0, 5), (1, 4)], 4, 20),
	("""
#######[]########
#O......#......O#
#.##.##.#.##.##.#
#...............#
#.##.#.###.#.##.#
#....#..#..#....#
####.##.#.##.####
.....#..M..#.....
####.#.##=##.####
#......#####....#
#.##.#.......#..#
#..#.#.##.##.#.##
##.#.#..#....#..#
#..#.##.#.#.###.#
#.T.....M.....T.#
#.#.##.###.##.#.#
#.#..#.....#..#.#
#.##.#.#...#.##.#
#.......#P#.....#
#################""", [(0, 4), (1, 4), (0, 4), (1, 4)], [(0, 7), (1, 8)], 4, 20),
]


def parse(level):
	rows = level[0].strip().split('\n')
	cells = {(x, y): ch for y, row in enumerate(rows) for x, ch in enumerate(row)}
	find = lambda mark: [(x, y) for y, row in enumerate(rows) for x, ch in enumerate(row) if ch == mark]
	return rows, cells, find


def level_bytes(level):
	rows, cells, find = parse(level)
	monsters, lanes, roam_speed, roam_wait = level[1:]
	spawns = find('M')
	pads, items = find('T'), find('O')
	out = list(spawns[0] + spawns[-1])
	for i in range(4):
		out += lanes[i] if i < len(lanes) else (-1, -1)
	out += [roam_speed, roam_wait]
	for i in range(4):
		out += monsters[i] if i < len(monsters) else (-1, 0)
	for i in range(4):
		out += pads[i] if i < len(pads) else (-1, -1)
	for i in range(4):
		out += (i,) + items[i] if i < len(items) else (-1, -1, -1)
	out += [0, 0] + list(find('P')[0])
	return out


def byte_table():
	out = []
	for level in LEVELS:
		out += level_bytes(level)
	out += [PLAYER_SPEED, SUBTYPE2_CHANCE, SPAWN_GAP, COMEBACK]
	return bytes(v & 0xff for v in out)


def maps():
	result = []
	for level in LEVELS:
		rows = parse(level)[0]
		head = [CELL, CELL, len(rows[0]), len(rows)]
		walls = [TILES.get(ch, -1) for row in rows for ch in row]
		result.append([bytes(v & 0xff for v in head + walls), bytes(v & 0xff for v in head + [-1] * len(walls))])
	return result


def check():
	"""Asserts what the game code needs (run: python3 maze.py)."""
	assert len(LEVELS) == 9 and len(byte_table()) == 418
	for n, level in enumerate(LEVELS):
		rows, cells, find = parse(level)
		w, h = len(rows[0]), len(rows)
		assert all(len(r) == w for r in rows) and 8 <= w <= 17 and 10 <= h <= 20, n
		for gates_open in (False, True):  # the map is changed in place: a replay has gates open
			floor = {c for c, ch in cells.items() if ch not in TILES or (gates_open and ch == '=')}
			inner = {(x, y) for x, y in floor if 0 < x < w - 1 and 0 < y < h - 1}
			step = lambda x, y: [((x + dx) % w, (y + dy) % h) for dx, dy in ((0, -1), (0, 1), (-1, 0), (1, 0))]
			seen, todo = set(), [find('P')[0]]
			while todo:
				c = todo.pop()
				if c in floor and c not in seen:
					seen.add(c)
					todo += step(*c)
			assert seen == floor, (n, sorted(floor - seen))
			# a monster stands on inner cells (or where it caught the player): it needs an inner exit
			assert all(any(d in inner for d in step(*c)) for c in floor), n
		lanes = level[2]
		px, py = find('P')[0]
		assert len(find('P')) == 1 and 1 <= len(find('M')) <= 2 and len(find('O')) <= 4
		assert len(find('T')) in (0, 2, 3, 4) and 1 <= len(level[1]) <= 4 and len(lanes) <= 4
		assert all((x, y) in inner for x, y in find('M')), n
		assert all(i != (py if a == 0 else px) for a, i in lanes), n
		assert not lanes or level[3] > 0
		assert sum(ch in '.M' for ch in cells.values()) <= 300
		print('level %d: %dx%d, %d pellets, %d monsters, %d items, %d pads, %d lanes' % (
			n + 1, w, h, sum(ch in '.M' for ch in cells.values()), len(level[1]),
			len(find('O')), len(find('T')), len(lanes)))


if __name__ == '__main__':
	check()
