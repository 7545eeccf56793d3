#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources/ (standard library only).

Run from anywhere:  python3 tools/gen_resources.py

Output files (read by GameCanvas loadConfig / loadTexts / loadSections):
  CONFIG   resource table: s8 file count; UTF names; s32 size per file; s16 entry
           count; 4 x s32 per entry (type | zone mask | file index + tick bits | offset)
  TEXTS    194 strings in DataOutputStream.writeUTF format
  TABLES   byte tables (entry type 3)       -> dataTables[0..6]
  SOUNDS   silent MIDI files (entry type 2) -> soundData[0..6]
  MAZE     maze maps (entry type 4)         -> levelLayouts[0..8]
  PADDLE   paddle layouts (entry type 4)    -> levelLayouts[9..17]
  RHYTHM   rhythm charts (entry type 5)     -> noteCharts[0..8]
  SPR0-4   sprite groups (entry types 0/1)  -> sprites[0..29]

Level data comes from tools/resdata/{rhythm,maze,paddle,boxing}.py.

Loader facts this layout relies on (loadSections and loadSection in GameCanvas):
- An entry's length runs to the next entry's offset, or to the end of its file when
  it is the last entry or the next offset is 0. So each file's entries form one run in
  table order, with ascending offsets, the first at 0.
- A sprite group is a head entry (type 0) plus one type-1 entry per extra part; its
  blob runs from the head's offset to the offset of the entry after the group. Part
  entries repeat the head's offset and carry the head's zone mask and word 2.
- Type 2-5 entries placed between sprite groups 14..17 would get the character
  filter, so they all come before group 0.
- Word 2 bits 16+ are checked only while levelReload (the reload between two levels of
  one mini-game, with levelToLoad = currentLevel or currentLevel + 1); every entry sets all of
  them so that reload keeps everything of the zone.
- File 0 is TEXTS, which no entry uses: GameCanvas starts with currentFileIndex 0,
  so an entry in file 0 loaded first would be read from the spent CONFIG stream.
- A normal zone change loads one section per frame for 29 frames, so no zone change
  may need more than 29 new sections (checked below).
"""

import math
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
sys.path.insert(0, HERE)

from resdata import rhythm, maze, paddle, boxing  # noqa: E402

# Zones (zoneToLoad): 0 start-up/engine, 1 menus, 2 rhythm, 3 maze, 4 paddle, 5 boxing, 6 stage map.
Z_ALL = 0x7F
Z_MENU = 1 << 1
Z_RHYTHM = 1 << 2
Z_MAZE = 1 << 3
Z_PADDLE = 1 << 4
Z_BOXING = 1 << 5
TICK_BITS = 0xFFFF0000

# ---------------------------------------------------------------- sprites
# Group blob: u8 partCount; u8 frameCount, per frame u8 w, u8 h, s8 dx, s8 dy;
# u8 animCount, per anim u8 stepCount, per step u8 frame, u8 ticks; per part u8 r, g, b.


def blob(parts, frames, anims):
    out = bytearray([len(parts), len(frames)])
    for w, h, dx, dy in frames:
        out += struct.pack('BBbb', w, h, dx, dy)
    out.append(len(anims))
    for steps in anims:
        out.append(len(steps))
        for f, t in steps:
            assert 0 <= f < len(frames) and t >= 1
            out += bytes([f, t])
    for rgb in parts:
        out += bytes(rgb)
    return bytes(out)


def group(parts, frames, anims, zones):
    return {'parts': parts, 'frames': frames, 'anims': anims, 'zones': zones}


def box(w, h):
    """A w x h box centred on the draw point."""
    return (w, h, -(w // 2), -(h // 2))


EMPTY = (0, 0, 0, 0)
STILL = [[(0, 1)]]

# Font groups: frames are not drawn; the parts are the text colours (^d palettes).
# Palette 0 is dark (menus and HUDs are light), 1 the highlight (menu cursor, header
# bar, banners), 2 greyed (locked items), 3 spare.
FONT_BIG = [(16, 16, 48), (255, 112, 0), (128, 128, 128), (0, 150, 0)]
FONT_SMALL = [(32, 32, 96), (255, 112, 0), (128, 128, 128), (0, 150, 0)]

# Character colours, one per character 0..3 (groups 14..17 and the parts of 13 and 28).
CHAR_RGB = [(240, 80, 80), (80, 160, 255), (80, 200, 80), (240, 200, 40)]


def stage_map_frames():
    """Group 10: all frames are drawn at (0, 20), so their offsets place them.

    Stages 0..5 sit as neighborTable moves the cursor: a row on the path, left to right 1, 0,
    5, 4, with 3 below 1 and 2 below 0."""
    nodes = [(50, 60), (22, 60), (50, 88), (22, 88), (106, 60), (78, 60)]
    frames = [EMPTY] * 22
    frames[0] = (84, 2, 22, 60 - 20 - 1)  # path along the row of stages
    frames[1] = box(7, 8)  # lock icon beside menu items
    for i, (x, y) in enumerate(nodes):
        frames[2 + i] = (6, 4, x - 3, y - 20 - 13)  # cursor mark above stage i
        frames[10 + i] = (14, 3, x - 7, y - 20 + 9)  # locked bar under stage i
        frames[16 + i] = (14, 14, x - 7, y - 20 - 7)  # stage i
    return frames


def rhythm_note_frames():
    """Group 11: 0-4 notes, 5-9 boosted notes, 13-36 tail ends, 40-45 hit marker, 48-51 tails."""
    frames = [box(6, 6)] * 52
    # A note's colour c names its key (up, down, left, right, fire): the placeholder shows
    # it as a bar on that side of the note's centre, or a square for fire.
    keys = [(6, 12, -3, -12), (6, 12, -3, 0), (12, 6, -12, -3), (12, 6, 0, -3), (10, 10, -5, -5)]
    for c in range(5):
        frames[c] = keys[c]
        frames[5 + c] = keys[c]
        frames[10 + c] = box(14, 14)
    frames[40] = box(16, 16)
    frames[41] = box(20, 20)
    frames[42] = (20, 3, -10, 9)
    frames[43] = (16, 3, -8, 9)
    frames[44] = box(22, 22)
    frames[45] = box(8, 8)
    return frames


def loop2(a, b, t):
    return [(a, t), (b, t)]


def fighter_anims(first_attack_frame, guard_frame, low_frame, rest):
    """Boxing animations by animId 0..17 (GameCanvas.setAnimation): each 8 ticks."""
    anims = []
    for a in range(18):
        if a in (1, 4, 7):  # attacks, landed when they finish
            anims.append([(rest, 4), (first_attack_frame, 4)])
        elif a in (11, 13):  # guard / duck, held
            anims.append([(guard_frame if a == 11 else low_frame, 4)] * 2)
        elif a in (0, 16):  # idle / tired loops
            anims.append(loop2(rest, rest, 4))
        else:  # reactions
            anims.append([(low_frame, 4), (rest, 4)])
    return anims


def character(rgb):
    # 0 portrait (select screen, drawn at (28, ~77)), 1 standing, 2 reaching, 3 crouched.
    frames = [(20, 30, -10, -72), (16, 28, -8, -28), (20, 26, -10, -26), (16, 20, -8, -20)]
    anims = [loop2(1, 2, 4)]  # 0: rhythm dance
    anims += fighter_anims(2, 1, 3, 1)  # 1 + animId
    return group([rgb], frames, anims, Z_MENU | Z_RHYTHM | Z_BOXING)


def maze_player():
    frames = [box(10, 10), box(8, 8), box(12, 12), box(4, 4), EMPTY]
    anims = []
    for a in range(41):
        if a <= 23:
            anims.append(loop2(0, 1, 3))  # walking, by direction
        elif a <= 28:
            anims.append([(2, 3), (1, 3), (3, 3), (4, 3)])  # caught: 12 ticks
        elif a == 29:
            anims.append(loop2(0, 1, 4))  # waiting for the first key
        elif a == 30:
            anims.append([(3, 3), (1, 3), (0, 3)])  # back on the start cell
        elif 32 <= a <= 36:
            anims.append([(2, 3), (0, 3)])  # eats a chaser
        elif a == 37:
            anims.append(loop2(2, 0, 4))  # level won
        elif a == 38:
            anims.append([(1, 3), (3, 3), (4, 3)])  # teleport out
        elif a == 39:
            anims.append([(3, 3), (1, 3), (0, 3)])  # teleport in
        elif a == 40:
            anims.append([(2, 4), (1, 4), (3, 4)])  # start effect, slot 1
        else:
            anims.append([(0, 4)])
    return frames, anims


def maze_items():
    frames = [box(6, 6)] * 40
    frames[0] = box(2, 2)
    frames[1] = box(4, 4)
    frames[2] = box(3, 3)
    frames[3] = EMPTY
    frames[5] = box(6, 6)
    frames[6] = box(4, 4)
    frames[7] = box(10, 10)
    frames[8] = box(8, 8)
    frames[9] = box(10, 10)
    frames[10] = box(6, 6)
    frames[22] = box(7, 7)  # life icon in the status bar
    frames[39] = (12, 2, -6, 6)
    anims = []
    for a in range(21):
        if a <= 3:
            anims.append(loop2(0, 2, 4) if a % 2 == 0 else loop2(2, 0, 4))  # dots
        elif a == 4:
            anims.append([(1, 2), (3, 2)])  # dot eaten
        elif a <= 8:
            anims.append(loop2(5, 6, 4))  # items by type
        elif a <= 12:
            anims.append(loop2(7, 8, 4))  # roaming object by direction
        elif a == 17:
            anims.append(loop2(9, 10, 4))  # teleport pads
        elif a == 18:
            anims.append([(8, 3), (3, 3)])  # roaming object caught
        else:
            anims.append([(5, 4)])
    return frames, anims


def maze_chasers():
    frames = [box(10, 10), box(10, 9), box(8, 8), box(8, 7), box(6, 6)]
    anims = []
    for a in range(22):
        if a <= 3:
            anims.append(loop2(0, 1, 4))
        elif a <= 7:
            anims.append(loop2(2, 3, 4))  # frightened
        elif a <= 11:
            anims.append(loop2(2, 0, 2))  # frightened, ending
        elif a <= 19:
            anims.append([(0, 3), (4, 3)])  # catching
        elif a == 20:
            anims.append([(4, 3), (1, 3), (0, 3)])  # appears
        else:
            anims.append([(3, 3), (4, 3)])  # eaten
    return frames, anims


def maze_tiles(cw, ch, gates):
    frames = [(cw, ch, 0, 0)] * 128
    if gates:
        for t in (78, 83, 84, 85, 86):
            frames[t] = (cw, 2, 0, ch // 2 - 1)
    return frames


PADDLE_STEPS = [[(0, 3), (1, 3)]] * 15  # animations 0..14; 12 is drawn frame by frame (0/1)


def paddle_objects():
    frames = [box(5, 5), box(7, 7), (12, 6, -6, -6), (12, 4, -6, -5), box(8, 2), box(6, 6),
        box(5, 5), (5, 2, -2, 0), EMPTY]
    anims = []
    for a in range(31):
        if a == 0:
            anims.append([(4, 3), (8, 3)])  # block broken
        elif a == 1:
            anims.append([(8, 4)])  # block cleared
        elif a <= 4 or 23 <= a <= 27:
            anims.append([(2, 4)])  # blocks, still or moving
        elif a <= 7 or a >= 28:
            anims.append([(3, 3), (2, 3)])  # block hit
        elif a == 8:
            anims.append([(0, 4)])  # ball, lives
        elif a == 9:
            anims.append([(1, 4)])
        elif a == 10:
            anims.append([(7, 4)])  # shadow
        elif a <= 13:
            anims.append([(5, 3), (8, 1)])  # falling items
        elif a <= 17:
            anims.append(loop2(1, 0, 3))
        elif a <= 21:
            anims.append(loop2(1, 8, 2))
        else:
            anims.append([(6, 4)])  # 22: life
    return frames, anims


def boxing_overlay_anims():
    """Group 28: slot 0/1 animation animOffsets[c] + animId, animOffsets = {0, 0, 19, 0, 0, 0}."""
    base = fighter_anims(1, 2, 3, 0)
    return base + [[(0, 4)]] + base  # 0..17, 18 unused, 19..36


def sprite_groups(cell):
    g = [None] * 30
    g[0] = group([(255, 200, 0)], [box(64, 32), box(56, 28)], [[(0, 8), (1, 8)]], Z_ALL)  # splash
    g[1] = group(FONT_BIG, [EMPTY], STILL, Z_ALL)
    g[2] = group(FONT_SMALL, [EMPTY], STILL, Z_ALL)
    soft = [(7, 7, 0, 0)] * 11 + [box(5, 5)]  # soft key marks 0..10 at (1|120, 151), 11 menu arrow
    g[3] = group([(40, 40, 40)], soft, STILL, Z_ALL)
    g[4] = group([(120, 200, 255)], [box(8, 8)] * 4 + [box(96, 20), (100, 2, -50, 10)], STILL, Z_ALL)
    g[5] = group([(255, 80, 80)], [(16, 16, 0, 0)] * 4, STILL, Z_ALL)
    ui = [box(8, 8), box(6, 6), (9, 4, -4, -4), (9, 4, -4, 0), (4, 8, -2, -4), (4, 8, -2, -4),
        (4, 4, 6, 6), EMPTY]
    g[6] = group([(60, 100, 220)], ui,
        [loop2(0, 1, 3), [(4, 4)], [(4, 6), (7, 2)], [(4, 3), (7, 3)]], Z_ALL)
    g[7] = group([(255, 170, 0)], [box(8, 8), (60, 6, -30, -3)], STILL, Z_MENU)
    title = [box(100, 26)] + [box(8, 8)] * 6 + [box(60, 40), EMPTY]
    g[8] = group([(230, 40, 90)], title, STILL, Z_MENU)
    g[9] = group([(255, 0, 160)], [box(6, 6), box(4, 4)], [[(0, 4)], [(1, 4)], loop2(0, 1, 4)], Z_ALL)
    g[10] = group([(90, 90, 150), (255, 120, 0), (0, 170, 0), (230, 0, 150), (0, 130, 255)],
        stage_map_frames(), STILL, Z_ALL)
    # 0-4 also show a boxing get-up prompt's key: it spawns, then moves 14 updates before it
    # ends (6 px an update, from an edge to past 49 or 79), so the step lasts those 15 ticks.
    notes = [[(c, 15)] for c in range(5)]
    notes += [loop2(5 + c, c, 2) for c in range(5)]
    notes += [[(10 + c, 3), (41, 3)] for c in range(5)]  # hit: 6 ticks
    notes += [loop2(42, 43, 6), [(44, 3), (42, 3)], [(45, 3), (42, 3)]]  # 15 idle, 16 good, 17 miss
    g[11] = group([(255, 255, 255)], rhythm_note_frames(), notes, Z_RHYTHM | Z_BOXING)
    hud = [(120, 10, -60, 30), box(16, 16), (20, 4, -10, 24), (42, 2, 0, 0), EMPTY,
        (6, 6, 0, 0), (10, 8, 0, 0), (6, 6, 0, 0)]
    g[12] = group([(255, 200, 60)], hud, [loop2(3, 4, 3)], Z_RHYTHM | Z_BOXING)
    g[13] = group(CHAR_RGB, [(20, 4, -10, -32), (22, 4, -11, -33)], [loop2(0, 1, 6)], Z_RHYTHM)
    for c in range(4):
        g[14 + c] = character(CHAR_RGB[c])
    f, a = maze_player()
    g[18] = group([(255, 230, 0)], f, a, Z_MAZE)
    g[19] = group([(40, 40, 40)], [(4, 2, -2, -3)] * (len(f) - 1) + [EMPTY], STILL, Z_MAZE)
    f, a = maze_items()
    g[20] = group([(255, 140, 190)], f, a, Z_MAZE)
    f, a = maze_chasers()
    g[21] = group([(255, 50, 50)], f, a, Z_MAZE)
    g[22] = group([(20, 20, 60)], maze_tiles(cell[0], cell[1], False), STILL, Z_MAZE)
    g[23] = group([(60, 90, 230)], maze_tiles(cell[0], cell[1], True), STILL, Z_MAZE)
    g[24] = group([(230, 230, 230), (255, 90, 90)],
        [(40, 4, -20, -23), (36, 4, -18, -23), (40, 2, -20, -22), (44, 4, -22, -23)],
        PADDLE_STEPS, Z_PADDLE)
    g[25] = group([(255, 170, 120)], [(12, 18, -6, -19), (12, 17, -6, -18)], PADDLE_STEPS, Z_PADDLE)
    f, a = paddle_objects()
    g[26] = group([(255, 255, 255)], f, a, Z_PADDLE)
    g[27] = group([(40, 120, 60)], [(128, 34, 0, 0)], STILL, Z_PADDLE)
    g[28] = group(CHAR_RGB, [(8, 8, 8, -22), (8, 8, 14, -22), (8, 10, 2, -26), (8, 8, 4, -12)],
        boxing_overlay_anims(), Z_BOXING)
    g[29] = group([(255, 255, 0)], [box(10, 14)] * 16, STILL, Z_BOXING)
    return g


# Highest indexes the code uses per group (anim, frame, part), from the GameCanvas pieces.
NEEDS = {
    0: (0, 0, 0), 1: (0, 0, 2), 2: (0, 0, 0), 3: (0, 11, 0), 4: (0, 5, 0), 5: (0, 1, 0),
    6: (3, 6, 0), 7: (0, 1, 0), 8: (0, 8, 0), 9: (2, 0, 0), 10: (0, 21, 4),
    11: (17, 51, 0), 12: (0, 7, 0), 13: (0, 0, 3), 14: (18, 0, 0), 15: (18, 0, 0),
    16: (18, 0, 0), 17: (18, 0, 0), 18: (40, 0, 0), 19: (0, 4, 0), 20: (20, 39, 0),
    21: (21, 0, 0), 22: (0, 127, 0), 23: (0, 127, 0), 24: (14, 1, 1), 25: (14, 1, 0),
    26: (30, 0, 0), 27: (0, 0, 0), 28: (36, 0, 3), 29: (0, 10, 0),
}

# ---------------------------------------------------------------- other data


def sine_table():
    return b''.join(struct.pack('>h', int(round(4096 * math.cos(math.radians(d))))) for d in range(91))


def silent_midi():
    """Format 0 MIDI, 96 ticks a quarter, one tempo event, no notes, 2 s long."""
    track = bytes([0x00, 0xFF, 0x51, 0x03, 0x07, 0xA1, 0x20, 0x83, 0x00, 0xFF, 0x2F, 0x00])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


def frame_block(rows):
    assert len(rows) < 128
    out = bytearray([len(rows)])
    for r in rows:
        out += struct.pack('>H', len(r)) + bytes(r)
    return bytes(out)


def int_block(values):
    out = bytearray(struct.pack('<H', len(values)))
    for v in values:
        out += struct.pack('<i', v)
    return bytes(out)


def utf(s):
    b = s.encode('ascii')
    return struct.pack('>H', len(b)) + b


# ---------------------------------------------------------------- texts

HELP = ('Win votes in six stages by playing four mini-games. Each stage has three events; '
    'gather enough votes to win it.||'
    'DANCE: press the arrow of each note as it reaches the middle. Hold long notes. '
    'A full power bar lets 0 boost you.||'
    'MAZE: eat every dot and keep away from the chasers. Big items let you catch them.||'
    'BOUNCE: move left and right to keep the ball up and break every block. '
    'Catch what falls.||'
    'BOXING: 5 punches, up guards, down ducks. Press the arrows shown in the bonus rounds.||'
    'Keys: arrows or 2, 4, 6, 8 move, 5 selects, the right soft key goes back.')

CHARACTERS = [
    ('ANNA', 'Harbor Town', 'Dancer', 'Music and cats', 'Never give up!'),
    ('BRUNO', 'Iron Hills', 'Boxer', 'Big breakfasts', 'Strong and fair.'),
    ('CLARA', 'Green Vale', 'Gamer', 'Puzzles', 'Think first!'),
    ('DIMA', 'Sunny Bay', 'Athlete', 'Beach games', 'Faster, higher!'),
]

TEXTS = {
    6: 'Campaign', 7: 'Campaign', 9: 'Free play', 10: 'Records', 11: 'Options',
    12: 'More games', 13: 'Help', 14: 'About', 15: 'Exit', 16: 'Difficulty', 18: 'Reset data',
    20: 'Erase all records and progress?', 21: 'A new campaign erases the saved one. Go on?',
    22: 'All data has been reset.', 24: 'New campaign', 25: 'Continue', 26: 'Resume',
    28: 'Sound: on', 29: 'Sound: off', 33: 'Restart', 34: 'Main menu', 35: 'Yes', 36: 'No',
    37: 'Quit to the main menu?', 38: 'Out of tries! Try again?', 39: 'Restart this level?',
    40: 'Exit the game?', 41: 'Enable sound?', 42: 'Easy', 43: 'Normal', 44: 'Hard',
    45: 'Level', 48: 'Full campaign', 49: 'Final round',
    51: 'Play both rounds of the campaign.', 52: 'Start straight in the final round.',
    53: 'Harbor Town', 54: 'Green Vale', 55: 'Old Mill', 56: 'Sunny Bay',
    57: 'Iron Hills', 58: 'Capital', 59: 'Final result', 60: 'Next stage',
    61: 'To win this stage you need', 62: 'Votes needed', 63: 'Your votes',
    64: 'Stage won!', 65: 'Not enough votes. Stage lost.', 66: 'Total votes',
    67: 'Press any key', 68: 'Loading...', 69: 'Cleared!', 70: 'You win!', 71: 'You lose!',
    72: 'Great show!', 73: 'Nicely done!', 74: 'Superb!', 75: 'So close!', 76: 'Try again!',
    77: 'Keep trying!', 81: 'Event won!', 82: 'Out of tries!', 84: 'Event', 86: HELP,
    87: 'CAMPAIGN PARTY', 88: 'Four games, one vote',
    89: '||Version X.X.X||Arrows or 2, 4, 6, 8 move, 5 selects.', 90: 'Results',
    91: 'Hard difficulty unlocked!', 92: 'Free play unlocked:', 93: 'Play it any time!',
    94: 'First round won! On to the final round.', 95: 'You won the campaign! Well done!',
    96: 'Dance', 97: 'Maze', 98: 'Bounce', 99: 'Boxing',
    100: 'Each note points to its key (a square: 5). Press it as the note reaches the middle.',
    101: 'Eat every dot and keep away from the chasers.',
    102: 'Keep the ball up and break every block.',
    103: '5 punches, up guards, down ducks.',
    104: 'READY', 105: 'GO!', 108: 'Combo x', 109: 'Great!', 110: 'Cool!', 111: 'Nice!',
    112: 'Miss', 113: 'Votes', 114: 'Dance-off', 115: 'Boxing', 118: 'Power', 119: 'Grade:',
    120: 'Poor. Try again!', 121: 'Not bad.', 122: 'Good.', 123: 'Very good!',
    124: 'Excellent!', 125: 'Perfect! A star!', 126: 'Ready?', 127: 'Here we go!',
    128: 'Go go go!', 129: 'Time to go!', 130: 'Press 5 to launch', 131: 'Extra life!',
    132: 'Power ball!', 133: 'Super ball!', 134: 'Press', 135: 'Round', 136: 'Three knockdowns!',
    137: 'Counted out!', 138: 'Round over!', 139: 'FIGHT!',
    144: 'Gold:', 145: 'Blue:',
    148: 'Tip: find more games in the More games menu!', 150: 'Press 5',
    155: 'Hometown', 156: 'Style', 157: 'Likes', 158: 'Motto', 159: 'Best, round 1',
    160: 'Best, final', 190: 'Locked. Win', 191: 'votes in', 192: 'Best:',
}
for _c, _row in enumerate(CHARACTERS):
    TEXTS[140 + _c] = _row[0].capitalize()
    TEXTS[151 + _c] = _row[0]
    for _k in range(4):
        TEXTS[161 + 6 * _c + _k] = _row[1 + _k]


def texts():
    out = [TEXTS.get(i, '-') for i in range(194)]
    for s in out:
        assert '^' not in s
    assert out[89].find('X.X.X') >= 0
    return out


# ---------------------------------------------------------------- table layout


def build():
    files = []  # [name, bytearray]
    entries = []  # [type, zones, file, offset]

    def new_file(name):
        files.append([name, bytearray()])
        return len(files) - 1

    def add(kind, zones, f, data):
        entries.append([kind, zones, f, len(files[f][1])])
        files[f][1] += data

    text_file = new_file('TEXTS')
    files[text_file][1] += b''.join(utf(s) for s in texts())

    f = new_file('TABLES')
    tables = [(sine_table(), Z_ALL), (b'\0', 0), (b'\0', 0), (rhythm.byte_table(), rhythm.ZONES),
        (maze.byte_table(), maze.ZONES), (paddle.byte_table(), paddle.ZONES),
        (boxing.byte_table(), boxing.ZONES)]
    for data, zones in tables:  # dataTables[0..6]; [1] and [2] have no reader
        add(3, zones, f, bytes(data))
    f = new_file('SOUNDS')
    for _ in range(7):  # soundData[0..6]
        add(2, Z_ALL, f, silent_midi())
    f = new_file('MAZE')
    maps = maze.maps()
    for rows in maps:  # levelLayouts[0..8]
        add(4, maze.ZONES, f, frame_block(rows))
    f = new_file('PADDLE')
    for rows in paddle.layouts():  # levelLayouts[9..17]
        add(4, paddle.ZONES, f, frame_block(rows))
    f = new_file('RHYTHM')
    for chart in rhythm.charts():  # noteCharts[0..8]
        add(5, rhythm.ZONES, f, int_block(chart))
    assert len(maps) == 9 and len(rhythm.charts()) == 9 and len(paddle.layouts()) == 9

    groups = sprite_groups((maps[0][0][0], maps[0][0][1]))
    sprite_files = [(0, 11), (11, 18), (18, 24), (24, 28), (28, 30)]
    for n, (lo, hi) in enumerate(sprite_files):
        f = new_file('SPR%d' % n)
        for i in range(lo, hi):
            gr = groups[i]
            off = len(files[f][1])
            for p in range(len(gr['parts'])):
                entries.append([0 if p == 0 else 1, gr['zones'], f, off])
            files[f][1] += blob(gr['parts'], gr['frames'], gr['anims'])
    return files, entries, groups


def config(files, entries):
    out = bytearray(struct.pack('>b', len(files)))
    for name, _ in files:
        out += utf(name)
    for _, data in files:
        out += struct.pack('>i', len(data))
    out += struct.pack('>h', len(entries))
    for kind, zones, f, off in entries:
        out += struct.pack('>IIII', kind, zones, f | TICK_BITS, off)
    return bytes(out)


def check(groups):
    for i, g in enumerate(groups):
        anim, frame, part = NEEDS[i]
        assert len(g['anims']) > anim, i
        assert len(g['frames']) > frame, i
        assert len(g['parts']) > part, i
    # frames and animations that other groups index with this group's values
    assert len(groups[19]['frames']) >= len(groups[18]['frames'])
    assert [len(a) for a in groups[25]['anims']] == [len(a) for a in groups[24]['anims']]
    assert len(groups[24]['anims'][12]) >= 2


def check_zone_sizes(entries):
    """Sections (a group counts once) a zone change may have to load: everything for zone 0
    at start-up, else what is not kept in every zone."""
    heads = [e for e in entries if e[0] != 1]
    for z in range(7):
        need = [e for e in heads if e[1] >> z & 1 and (z == 0 or e[1] != Z_ALL)]
        assert len(need) <= 29, (z, len(need))


def main():
    files, entries, groups = build()
    check(groups)
    check_zone_sizes(entries)
    os.makedirs(OUT, exist_ok=True)
    for name, data in files:
        with open(os.path.join(OUT, name), 'wb') as fh:
            fh.write(data)
    with open(os.path.join(OUT, 'CONFIG'), 'wb') as fh:
        fh.write(config(files, entries))
    for name, data in files:
        print('%-7s %6d bytes' % (name, len(data)))
    print('%d entries' % len(entries))


if __name__ == '__main__':
    main()
