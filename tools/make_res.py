#!/usr/bin/env python3
"""Makes every resource the game opens, under src/main/resources/res/ (in the jar as /res/...).

Run from anywhere: python3 tools/make_res.py. Stdlib only. The output is committed; the build
does not run this.

  logoG/0..12.png          plain PNGs (Image.createImage)
  every other *.png        blank palette PNGs (one colour, tRNS) in the loader's wrapped form:
                           int32 length N, then the PNG from byte 8 on, 4 bytes at N/4 XORed with N
                           (ResourceLoader.loadPngResource)
  OtherData, DrawData,     tables: int32 offsets, then each table as its reader parses it
  PersonData, SpData       (ResourceLoader.read* methods); SpData tables are split per scene
  data/newbig0.bin         the small map (30x20) every scene but 0 uses (readMapData)
  data/newbig1.bin         scene 0's map (127x20): the stage-1 route, then the content area
  StringData, string       i16 count + readUTF strings; StringData sections at stringOffsets
  sound.mid, music.mid     tiny Standard MIDI Files

Level objects go in SCENE_OBJECTS (SpData table index -> rows, per scene). Names follow the code:
boxSizes, boundsOffsets, boxOffsets and boxIndex are DrawData 11/6/10/7, personFrames (PersonData 0)
holds the player scripts.

Where things are: scene 0 (stage 1) keeps the route (spawn x48, quest zone, label 0, trigger at
x400) and gets the pickups on it; a one-way deck over the trigger leads to the content area:
movers x640-1040, belt 1088, lever 1216, crate 1296, plate 1376, door 1440, enemy 1568-1664,
crystal 1760, blade 1840, crusher 1920, turret 1992. Scene 4 (stage 2) has the exit to scene 16,
which holds the person boss with its opening and closing events and, once it is dead, an exit to
scene 13 (the shaking scene). Scene 3 (stage 12, the last) holds a person boss whose death ends
the stage and so the game.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res')
SCENES = 21              # scene ids 0..20 (ResourceLoader.playerVisibility has 21 entries)
SPRITE_SETS = 15         # Sprite2 sets used by code constants: 4 menus, 9 quest NPC, 12 smoke, ...
ANIMS = 20               # animations per sprite set
CREATURE_SETS = 4        # drawGroups/drawBlocks/sizeTable/K/M: player 0, enemy 1, (2 unused), person boss 3
VARIANTS = 3             # player variants: boxIndex, attackSteps, attackBoxes, overlaySteps, drawFrames
PLAYER_SCRIPTS = 42      # Player2 scripts 0..41 (personFrames)


def write(rel, data):
    path = os.path.join(OUT, rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- images

def png(w, h, rgb, alpha=255):
    """A w x h palette PNG (colour type 3, 8 bit) of one colour, with tRNS for its alpha."""
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    raw = b''.join(b'\0' + bytes(w) for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', struct.pack('>I', rgb)[1:]) + chunk(b'tRNS', bytes([alpha]))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def wrap_png(p):
    n = len(p)
    b = bytearray(p)
    for k, v in enumerate(struct.pack('>I', n)):
        b[(n >> 2) + k] ^= v
    return struct.pack('>I', n) + bytes(b[8:])


CLEAR = None   # colour value for a fully transparent image

# path (under res/) -> (width, height, colour). Sizes are what the drawing code needs.
IMAGES = {}
for i in range(13):
    IMAGES['logoG/%d.png' % i] = (16, 16, 0x806040)          # splash, title, rolling logo pieces
for i in range(4):
    IMAGES['project/%d.png' % i] = (143, 40, 0xC0A040)       # complete / fail banners (slide 143)
IMAGES.update({
    'gm/GM0.png': (240, 320, 0x102030),                      # difficulty menu background
    'gm/GM1.png': (80, 30, 0x405060),                        # pause title
    'gm/GM2.png': (240, 320, CLEAR),                         # pause overlay over the game
    'gm/GM3.png': (40, 40, 0x8090A0),                        # pause cursor
    'oth0.png': (120, 16, 0x304050),                         # zone label backdrop
    'oth1.png': (16, 16, 0xE0E000),                          # exit marker
    'oth2.png': (52, 11, 0xE06060),                          # prize: two 26x11 frames side by side
    'oth3.png': (16, 16, 0x606060),                          # loaded with t19, never drawn
    'menu/BG0.png': (240, 320, 0x202040),                    # main menu background
    'menu/BG1.png': (12, 12, 0xE0E0E0),                      # menu arrow
    'menu/BG2.png': (100, 102, 0x6060A0),                    # six 17 px option rows
    'frame.png': (16, 16, 0x808080),                         # cachedImage, never drawn
    'tell/tell0.png': (160, 160, 0x303030),                  # story picture
    'dialog0.png': (120, 80, 0x203060),                      # dialog frame, left half (mirrored)
    'dialog1.png': (116, 49, 0x604020),                      # four 29 px portraits
    'win.png': (240, 200, 0x402020),                         # ending picture
    '0.png': (16, 16, 0x507050),                             # tile sheet: one 16x16 tile
})
for i in range(18):
    IMAGES['select/s%d.png' % i] = (48, 40, 0x405030)        # stage grid, mission, loadout
IMAGES.update({
    'select/s1.png': (12 * 42, 34, 0x80A060),                # twelve stage icons, 3 px inside s0 cells
    'select/s6.png': (50, 64, 0x182818),                     # background tiled 5 x 5 from x -8
    'select/s9.png': (120, 60, 0x304028),                    # two frames stacked (h/2)
    'select/s10.png': (120, 60, 0x304028),
    'select/s14.png': (80, 6, 0xC04040),                     # upgrade bar, up to 80 px shown
    'select/s15.png': (40, 60, 0x607050),                    # three frames stacked (h/3)
    'select/s16.png': (40, 60, 0x607050),
})
for i in range(6):
    IMAGES['role/r%d.png' % i] = (100, 27, 0x504060)         # attribute screen (rows 27 px)
IMAGES.update({
    'sta0.png': (120, 24, 0x303030),                         # HUD frame
    'sta1.png': (71, 6, 0xD03030),                           # health bar, 71 px at full health
    'sta2.png': (40, 12, 0x303030),                          # lives box
    'sta3.png': (38, 4, 0x3030D0),                           # mana bar, 38 px at full mana
})
for i in range(9):
    IMAGES['act/%d.png' % i] = (16, 32, 0xD0D0F0)            # creature / player part sheets
for i in range(23):
    IMAGES['t%d.png' % i] = (16, 16, 0xF0C080)               # sprite pictures (frameClips parts)


# ---------------------------------------------------------------- table readers' formats

def u8(n):
    assert 0 <= n <= 255, n
    return bytes([n])


def i8s(v): return b''.join(struct.pack('>b', x) for x in v)
def i16s(v): return b''.join(struct.pack('>h', x) for x in v)
def i32s(v): return b''.join(struct.pack('>i', x) for x in v)


def byte_array(v): return u8(len(v)) + i8s(v)
def int_array(v): return u8(len(v)) + i32s(v)
def byte_matrix(rows): return u8(len(rows)) + b''.join(u8(len(r)) + i8s(r) for r in rows)
def short_matrix(rows): return u8(len(rows)) + b''.join(u8(len(r)) + i16s(r) for r in rows)
def int_matrix(rows): return u8(len(rows)) + b''.join(u8(len(r)) + i32s(r) for r in rows)
def short_jagged(rows): return u8(len(rows)) + b''.join(struct.pack('>h', len(r)) + i16s(r) for r in rows)
def short_cube(c): return u8(len(c)) + b''.join(short_matrix(m) for m in c)
def byte_cube(c): return u8(len(c)) + b''.join(byte_matrix(m) for m in c)
def short_cube4(c): return u8(len(c)) + b''.join(short_cube(m) for m in c)


def table_file(tables):
    """int32 absolute offsets, one per table, then the tables in order."""
    pos = 4 * len(tables)
    head, body = b'', b''
    for t in tables:
        head += struct.pack('>i', pos + len(body))
        body += t
    return head + body


def per_scene(blobs):
    """SpData table: u8 n, n presence bytes, n int32 offsets from the header's end, then data.
    blobs[scene] is the encoded table for that scene or None; equal blobs share their bytes."""
    data, at = b'', {}
    for b in blobs:
        if b is not None and b not in at:
            at[b] = len(data)
            data += b
    present = bytes(0 if b is None else 1 for b in blobs)
    return u8(len(blobs)) + present + i32s([at.get(b, 0) for b in blobs]) + data


# ---------------------------------------------------------------- OtherData

# sinTable: round(64 * cos(2 pi i / 40)); computeAngle compares squares against 4096 = 64 * 64.
SIN = [64, 63, 61, 57, 52, 45, 38, 29, 20, 10, 0, -10, -20, -29, -38, -45, -52, -57, -61, -63,
       -64, -63, -61, -57, -52, -45, -38, -29, -20, -10, 0, 10, 20, 29, 38, 45, 52, 57, 61, 63]


def other_data():
    stage_index = [[0, 0, 20, 30]] * SCENES                  # newbig file, tile sheet, height, width
    stage_index[0] = [1, 0, 20, 127]                         # scene 0: newbig1
    return table_file([
        # 0 cameraPaths: camera paths by triggerId-1: id, step x, step y (-1: none), ticks from..to
        byte_matrix([[1, -6, -1, 0, 20],                     # lever: pans left
                     [2, 6, -1, 0, 20]]),                    # plate: pans right
        short_jagged([[0, 0, 16, 32]] * CREATURE_SETS),      # 1 sizeTable: one 16x32 act rectangle
        byte_matrix(stage_index),                            # 2 stageIndex
        int_matrix([[]] * 8),                                # 3 paletteTo: 8 rows (stageSprites)
        int_matrix([[]] * 8),                                # 4 paletteFrom
        byte_array(SIN),                                     # 5 sinTable, scale 64
        byte_matrix([]),                                     # 6 read and discarded
    ])


# ---------------------------------------------------------------- DrawData

def draw_data():
    one_frame = [[0, 1, 0, 0]]                               # t-picture 0, part 1, no offset
    layers = [one_frame] * SPRITE_SETS
    layers[13] = one_frame * 11                              # hit effects show frame 10
    layers[14] = one_frame * 17                              # blade frame 16
    colors = [[[0]] * ANIMS for _ in range(SPRITE_SETS)]     # every anim shows frame 0
    colors[8] = [[0, 0]] * ANIMS                             # belt segments alternate steps 0/1
    colors[13][3] = colors[13][4] = colors[13][5] = [10]     # melee hit effect ends the hit-stop
    colors[14] = [[0, 0, 0, 0, 16, 16, 16, 16]] + [[0]] * 23  # blade (anim 0); turret aims 17..23
    size = [[16] * 2 * ANIMS for _ in range(SPRITE_SETS)]    # boundsSizes: bounds w, h per anim
    offs = [[0, -16] * ANIMS for _ in range(SPRITE_SETS)]    # boundsOffsets: bounds x, y offsets
    size[14], offs[14] = [16] * 48, [0, -16] * 24
    for st, anims, wh, xy in ((0, [0], (48, 16), (-24, 0)),  # track movers: top at posY
                              (1, [3], (16, 16), (-8, -8)),  # enemy, boss and turret shots
                              (2, [0], (32, 32), (-16, -32)),  # crate
                              (6, [0, 1, 2, 3], (48, 23), (-24, -23)),  # plate
                              (6, [4, 5], (16, 32), (-8, -32))):  # lever
        for a in anims:
            size[st][2 * a:2 * a + 2], offs[st][2 * a:2 * a + 2] = wh, xy
    attack = [0 if a in (8, 9, 10, 16) else -1 for a in range(ANIMS)]  # melee states' box 0
    blocks = [[[0]] * 25 for _ in range(CREATURE_SETS)]      # frame sets 0..24 (formTable)
    blocks[0][4] = blocks[0][5] = [0] * 13                   # a jump lasts 13 frames
    blocks[0][11] = [0] * 4                                  # hurt: knocked back 3 px a frame
    blocks[0][13] = [0, 0, 0, 0, 20]                         # cast: frame 20 at step 4 throws
    blocks[0][8] = blocks[0][9] = blocks[0][10] = blocks[0][16] = [0] * 6  # attacks: 6 frames, time to chain
    blocks[1][3], blocks[1][6] = [0, 0], [0] * 4             # enemy walk; attack fires at step 3
    blocks[1][11] = blocks[1][13] = [0] * 4                  # enemy death, hurt
    blocks[3][14], blocks[3][17] = [0] * 4, [0, 0]           # person boss death, hurt
    groups = [[[0, 1, -8, -32]] * (21 if c == 0 else 1) for c in range(CREATURE_SETS)]
    return table_file([
        short_cube(groups),                                  # 0 drawGroups: act 0, rect 1, feet at posY
        short_cube([[[]]] * VARIANTS),                       # 1 drawFrames: no player overlay parts
        short_cube(layers),                                  # 2 frameLayouts
        short_cube([[[0, 0, 16, 16]]] * SPRITE_SETS),        # 3 frameClips: the whole 16x16 t-picture
        byte_cube(colors),                                   # 4 animSequences
        short_matrix(size),                                  # 5 boundsSizes
        byte_matrix(offs),                                   # 6 boundsOffsets
        byte_matrix([attack] * VARIANTS),                    # 7 boxIndex: attack box, no overlay
        byte_cube([[[0, -1, -1, -1, -1, -1]]] * VARIANTS),   # 8 attackSteps: box 0 on step 0 only
        byte_cube([[[0, -32, 32, 32]]] * VARIANTS),          # 9 attackBoxes: 32x32 in front
        byte_matrix([[-12, 0] * ANIMS] + [[-8, 0] * ANIMS] * (CREATURE_SETS - 1)),  # 10 boxOffsets
        byte_matrix([[24, 32] * ANIMS] + [[16, 32] * ANIMS] * (CREATURE_SETS - 1)),  # 11 boxSizes
        short_cube(blocks),                                  # 12 drawBlocks
        byte_cube([[[-1] * 6]] * VARIANTS),                  # 13 overlaySteps
    ])


# ---------------------------------------------------------------- PersonData

def person_data():
    scripts = [[[0]] for _ in range(PLAYER_SCRIPTS)]         # each script: one "state 0" step
    scripts[20] = [[0], [100, 10]]                           # level 0 quest: step 1 shows the player
    scripts[21] = [[0]]                                      # level 0 completion -> stage complete
    scripts[22] = [[0], [100, 10]]                           # level 4 quest: step 1 shows the player
    # events last >= 5 frames so the event bars close; {-(dialog+1), portrait} opens a dialog
    scripts[12] = [[0], [100, 6], [-9, 0]]                   # scene 16 boss dead: dialog 8
    scripts[13] = [[0], [100, 6], [-8, 0]]                   # scene 16 opening: dialog 7
    boss = [[[0], [53, 0], [100, 20]],                       # 0: idle, 7 shots facing left, wait
            [[0]],                                           # 1: idle
            [[0], [53, 0], [100, 20]]]                       # 2: sequence 0 repeated
    return table_file([
        short_cube(scripts),                                 # 0 personFrames: player scripts
        short_cube(boss),                                    # 1 personExtraFrames: boss sequences
        short_cube4([[[[100, 5]]] * 3]),                     # 2 formSequences: form 0, sequences 0..2
        # 3 enemySpawns (row <= 2, bossSpawns): x, y, sequence, health, defense, damage, scene,
        # sprite set, opening event
        short_matrix([[400, 288, 0, 30, 0, 5, 16, 3, 13],
                      [240, 288, 1, 30, 0, 5, 3, 3, -1]]),
        byte_matrix([list(range(18))] * 2),                  # 4 personData: state -> frame set
    ])


# ---------------------------------------------------------------- SpData (per scene)

SPAWN = (48 << 21) | (288 << 10) | 1                         # x 48, feet y 288, facing right

# scene -> {SpData table index: rows}. 1 (spawn points, int array) and 17 (slopes) are int arrays,
# 3 is a short cube, the rest short matrices (see ResourceLoader.loadObjectData).
SCENE_OBJECTS = {
    0: {
        0: [[400, 224, 32, 64, 0, 0]],                       # trigger zone: sets questFlags[0]
        2: [[1600, 288, 40, 4, 0, 0, 1, 2]],                 # enemy: health, damage, form, defense, set, kind
        3: [[[3, 1568], [6], [3, 1664], [6]]],               # its script: walk to x, attack
        4: [[1216, 288, 2, 0, 1]],                           # lever: toggles belt 0, camera path 1
        5: [[1296, 288, 0]],                                 # crate
        6: [[1376, 288, 0, 0, 2]],                           # plate: camera path 2
        7: [[1760, 272, 32, 16]],                            # crystal hazard box
        9: [[128, 288, 0], [176, 288, 1], [224, 288, 2]],    # pickups: life, soul, disc
        # traps: x, y, anim, subtype, w, h. The crusher scans every trap's box
        # (Sprite.checkTriggers), hence its height and the turret's zero size.
        12: [[1920, 220, 1, 5, 32, 280],                     # crusher
             [1840, 288, 0, 0, 8, 32],                       # blade
             [1992, 240, 17, 9, 0, 0]],                      # turret
        13: [[1440, 0, 16, 288, 0]],                         # switch door, open while the plate is held
        # track movers: anim, kind, -, x, y, speed, frozen, -, parameters
        14: [[0, 20, 0, 640, 240, 0, 0, 0],                  # static
             [0, 11, 0, 736, 240, 0, 0, 0],                  # blinks once ridden
             [0, 3, 0, 840, 240, 2, 0, 0, 840, 240, 888, 240],  # waypoints: always over x 864
             [0, 2, 0, 1008, 216, 0, 0, 0, 64, 32]],         # orbit: ranges x, y
        15: [[1088, 288, 80, 16, 0, 2, 5]],                  # belt: x, y, w, h, pushes left, speed, 80 px
        16: [[1088, 288]],                                   # belt segment position
        # quest NPC of kind 0 (the goal check needs it), left of the spawn; script 20 shows it
        18: [[16, 288, 0, 0, 0, 1, 2, -1, 240, 64]],
    },
    4: {
        0: [[400, 224, 32, 64, 16, 0]],                      # exit to scene 16, spawn 0
        18: [[240, 64, 0, 1, 0, 1, 2, -1, 240, 64]],         # quest NPC (script 22 shows it)
    },
    16: {
        0: [[440, 224, 16, 64, 13, 0]],                      # exit to scene 13, once the boss is dead
    },
}


def sp_data():
    tables = []
    for t in range(20):
        blobs = []
        for s in range(SCENES):
            rows = SCENE_OBJECTS.get(s, {}).get(t)
            if t == 1:
                rows = rows or [SPAWN]                       # every scene needs a spawn point
            if rows is None:
                blobs.append(None)
            elif t in (1, 17):
                blobs.append(int_array(rows))
            elif t == 3:
                blobs.append(short_cube(rows))
            else:
                blobs.append(short_matrix(rows))
        tables.append(per_scene(blobs))
    return table_file(tables)


# ---------------------------------------------------------------- map

def map_file(w, deck=None):
    """Air (code 1), walls in the end columns (code 2, flags -2), a floor in rows 18-19 and, with
    deck (first, last column), a one-way deck in row 14 (code 4, flags 5). The small map's floor is
    code 2 like the walls; the big map's is code 3 (flags 2), on which falling prizes also stop."""
    floor = 3 if deck else 2
    cells = [2 if c in (0, w - 1) else floor if r >= 18 else
             4 if deck and r == 14 and deck[0] <= c <= deck[1] else 1 for r in range(20) for c in range(w)]
    chunks = [bytes(cells),
              b'',                                           # tileInfo: no layered tiles
              bytes([1, 1]),                                 # solidTiles: ref 1 -> tile 0
              i8s([0, 1, 1, -2, 1, 2, 1, 5])]                # tileAttrs {ref, flags} for codes 1..4
    return b''.join(struct.pack('>i', len(c)) + c for c in chunks)


# ---------------------------------------------------------------- strings

def strings(items):
    out = struct.pack('>h', len(items))
    for s in items:
        assert '\0' not in s and all(ord(ch) < 0x10000 for ch in s)
        b = s.encode('utf-8')                                # = modified UTF-8 for these characters
        out += struct.pack('>H', len(b)) + b
    return out


# StringData 0: story screen (7 lines); 1: zone labels (stageRects: 0..4 in level 0, 5 in level 8
# until both discs are found); 2: ending text; 3: UI texts by index; 4: read and dropped; 5: help,
# page 1 lines 0..16, page 2 from 17. /res/string: dialogs by dialogSets (quest NPC): 0 first
# contact (1..3 are its later pages, unused while frameIndex stays 0), 4 not done yet, 5 done, 6;
# 7 and 8 the events of scene 16 (before and after the boss).
STORY = ['魔王远吕智盘踞高塔，', '以魔力统治着大地。', '年轻的忍者奉师命', '与师傅半藏分头行动，',
         '潜入血色高塔，', '寻找魔力的源头，', '誓要打倒魔王。']
ZONE_LABELS = ['上键跳跃', '下键蹲下', '5键攻击', '0键忍术', '空中再跳', '需2张光盘']
WIN_TEXT = ['魔王远吕智终于倒下，', '血色高塔归于沉寂。', '忍者与师傅半藏会合，', '踏上了归途。',
            '大地重获和平。', '感谢您的游玩！']
UI = [''] * 35
UI[0] = '游戏暂停'                    # interruption screen, centre
UI[1] = '继续'                        # interruption screen, left soft key
UI[3] = '按任意键返回主菜单'          # win screen
UI[6] = '按任意键继续'                # stage complete
UI[7] = '跳过'                        # story screen, right soft key
UI[9], UI[10], UI[11] = '简单', '普通', '困难'   # difficulty rows
UI[12] = '体力上限提升'               # popup: level-up from collected treasure
UI[13] = '人数+1'                     # popup: extra life
UI[15] = '音乐已关闭，按确定键开启'   # sound setting, music off
UI[16] = '音乐已开启，按确定键关闭'   # sound setting, music on
HELP = ['【操作说明】', '左/右、4/6：移动', '上、2：跳跃', '空中再按上：二段跳', '1：向左跳  3：向右跳',
        '下、8：蹲下', '蹲在可穿越的平台上', '再按下：跳下平台', '确定、5：攻击', '连续按可连击',
        '0：使用忍具', '（消耗忍术值）', '左软键：暂停菜单', '右软键：查看属性', '',
        '按上/下键翻页', '右软键：返回',
        '【游戏说明】', '左上方为体力和忍术值', '左下方为剩余人数', '右上方为宝物收集数',
        '收集足够宝物可提升', '体力上限', '完成任务目标即可过关', '达成挑战目标可获得卷轴',
        '卷轴可在属性画面查看', '', '按上/下键翻页', '右软键：返回']
DIALOGS = ['你来了！这一带的任务就拜托你了。', '沿着道路前进，小心埋伏。', '完成任务后再来找我。',
           '祝你好运！', '任务还没有完成，继续加油吧。', '干得好！任务完成了。', '前方很危险，多加小心。',
           '站住！这里由我把守。想要过去，就先打败我吧！让我看看你的本事！', '可恶……竟然输给了你。']

STRING_OFFSETS = [0, 238, 321, 600, 1365, 1510]              # ResourceLoader.stringOffsets


def string_data():
    sections = [strings(STORY), strings(ZONE_LABELS), strings(WIN_TEXT), strings(UI),
                strings([]), strings(HELP)]
    assert len(STORY) >= 7 and len(ZONE_LABELS) >= 6 and len(UI) >= 35 and len(HELP) > 17
    out = b''
    for off, sec in zip(STRING_OFFSETS, sections):
        assert len(out) <= off, (off, len(out))
        out += bytes(off - len(out)) + sec
    for i in range(5):
        assert STRING_OFFSETS[i] + len(sections[i]) <= STRING_OFFSETS[i + 1], i
    return out


# ---------------------------------------------------------------- MIDI

def midi(notes, tick=96):
    """Format 0, one track: tempo 120, piano, each note one beat."""
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x00'
    for n in notes:
        ev += bytes([0, 0x90, n, 64, tick, 0x80, n, 64])
    ev += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>ihhh', 6, 0, 1, tick)
            + b'MTrk' + struct.pack('>i', len(ev)) + ev)


# ---------------------------------------------------------------- main

def main():
    for path, (w, h, colour) in sorted(IMAGES.items()):
        p = png(w, h, 0, 0) if colour is CLEAR else png(w, h, colour)
        write(path, p if path.startswith('logoG/') else wrap_png(p))
    write('OtherData', other_data())
    write('DrawData', draw_data())
    write('PersonData', person_data())
    write('SpData', sp_data())
    write('data/newbig0.bin', map_file(30))
    write('data/newbig1.bin', map_file(127, (16, 33)))
    write('StringData', string_data())
    write('string', strings(DIALOGS))
    write('sound.mid', midi([60, 64, 67, 72]))
    write('music.mid', midi([60, 62, 64, 67, 64, 62]))


if __name__ == '__main__':
    main()
