#!/usr/bin/env python3
"""Writes the game's data files (blank placeholders) into src/main/resources.

Everything here follows what the Java code reads:
  packs /1.v../5.v   ResourceManager.openResource / readChunkOffset (id = pack << 8 | index)
  images             flat one-colour PNGs; "ipng" ones carry no PLTE, their palette is a
                     separate PLTE-chunk entry (ResourceManager.buildImage / buildCombinedImage)
  FrameData          unnamed/FrameData.java (column by column), drawn by unnamed/Sprite.java
  SeekTable          unnamed/SeekTable.java: int count, then (int value, int 16.16 s, bool loop)
  /com/h/AH          unnamed/ResourceReader.java + com/h/HAppLib.java
  /text.txt          the MIDlet's loadTexts: line N is text id N (1..427)
Run: python3 tools/make_data.py   (stdlib only)
"""
import colorsys
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
PACK_LIMIT = 45000          # GameCanvas.startGame: resizeResourceBuffer(45000), one read() per pack
TEAMS = 34                  # MenuList pickers: 154.., 34 values (team ids 0..33)


# ---------------------------------------------------------------- PNG, chunks
def chunk(kind, data):
    body = kind + data
    return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xffffffff)


def plte(rgb):
    """A whole PLTE chunk with one entry: what the palette entries (256+2t, 770) hold."""
    return chunk(b'PLTE', bytes(rgb))


def png(w, h, rgb=None):
    """Flat indexed PNG (8-bit, every pixel index 0). rgb None: no PLTE, colour comes from a
    header entry inserted by ResourceManager.buildImage."""
    ihdr = chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    raw = (b'\0' * (w + 1)) * h                        # filter byte 0 + w zero indices per row
    body = plte(rgb) if rgb is not None else b''
    return b'\x89PNG\r\n\x1a\n' + ihdr + body + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def hsv(h, s=0.75, v=0.9):
    return tuple(int(c * 255) for c in colorsys.hsv_to_rgb(h % 1.0, s, v))


# ---------------------------------------------------------------- FrameData
def frame(sx, sy, w, h, ax=0, ay=0, ox=0, oy=0):
    """One frame: source rect in the image, anchor (draw offset), bound = size, origin."""
    return dict(sx=sx, sy=sy, w=w, h=h, ax=ax, ay=ay, bx=w, by=h, ox=ox, oy=oy)


def seq(indices, fps, loop=False, box=(0, 0)):
    return dict(idx=list(indices), fps=fps, loop=loop, box=box)


def framedata(frames, seqs=()):
    out = bytes([0, 0, 0, 1, len(frames), len(seqs)])   # byte 3 != 0: shorts stay big-endian
    for key in ('sx', 'sy', 'w', 'h', 'ax', 'ay', 'bx', 'by', 'ox', 'oy'):
        out += b''.join(struct.pack('>h', f[key]) for f in frames)
    if seqs:
        out += b''.join(struct.pack('>h', s['box'][0]) for s in seqs)      # subBoundWidth
        out += b''.join(struct.pack('>h', s['box'][1]) for s in seqs)      # subBoundHeight
        out += b'\0\0' * len(seqs) * 2                                     # subOriginX/Y
        out += bytes(len(s['idx']) for s in seqs)                          # frameCounts
        out += bytes(s['fps'] | (0x40 if s['loop'] else 0) for s in seqs)  # frameRates
        for s in seqs:
            n = len(s['idx'])
            out += bytes(s['idx']) + b'\0' * n * 3                         # indices, flags, dx, dy
    return out


def strip(n, w, h, **kw):
    """n equal frames side by side, drawn from their top-left corner."""
    return [frame(i * w, 0, w, h, **kw) for i in range(n)]


# ---------------------------------------------------------------- SeekTable
def seektable(events):
    out = struct.pack('>i', len(events))
    for value, ms, loop in events:
        fixed = -(-ms * 65536 // 1000)                             # ceil: SeekTable reads back ms
        assert (fixed * 1000) >> 16 == ms
        out += struct.pack('>iiB', value, fixed, 1 if loop else 0)
    return out


# ---------------------------------------------------------------- players (pack 2, 1057..)
# Unit.update animation events (values as the Java switch has them).
UNLOCK, MOVE_END = -1760683980, -1062034221          # locked=false / apply lookVector, leave state
DUNK_A, DUNK_B = -880051475, 1610468052              # rim reached in phase 15 / 16
TO_LAND_20, TO_LAND_21, TO_LAND_22 = -611784316, -427705110, 1613502741   # enterPhase(17)
TAKEOFF_19, TAKEOFF_DUNK, TAKEOFF = -262417088, 2001343022, 1838503717
HANG, STEAL, SHOT, SCORE = 280023753, 296876602, 557322702, 574021816
BONUS, PASS = 971810940, 1677192755

# phase: (pose w, h, frames, fps, loop, holds ball, [(event, ms)])
# period = frames*1000/fps; each phase's last event sits at or before its period.
PHASES = {
    0: (14, 36, 4, 4, True, False, []),                              # idle
    1: (14, 36, 4, 8, True, False, []),                              # run
    2: (14, 36, 4, 8, True, True, []),                               # idle with ball
    3: (14, 36, 4, 8, True, True, []),                               # dribble
    4: (16, 34, 4, 4, True, False, []),                              # follow/guard
    5: (16, 36, 6, 10, False, True, [(PASS, 250), (MOVE_END, 600)]),           # pass
    6: (14, 38, 8, 10, False, True, [(SHOT, 400), (MOVE_END, 800)]),           # jump shot
    7: (16, 32, 6, 10, False, False, [(STEAL, 250), (MOVE_END, 600)]),         # steal
    8: (14, 40, 8, 8, False, False, [(TAKEOFF, 100)]),                         # jump/block
    9: (16, 40, 16, 8, False, False, [(BONUS, 1200), (MOVE_END, 2000)]),       # special move
    10: (16, 16, 8, 8, False, False, [(MOVE_END, 1000)]),                      # knocked down
    11: (16, 35, 6, 10, False, True, [(MOVE_END, 600)]),                       # dribble moves
    12: (16, 35, 6, 10, False, True, [(MOVE_END, 600)]),
    13: (16, 35, 6, 10, False, True, [(MOVE_END, 600)]),
    14: (16, 35, 6, 10, False, True, [(MOVE_END, 600)]),
    15: (14, 38, 18, 10, False, True, [(TAKEOFF_DUNK, 700), (DUNK_A, 1732)]),  # dunk run-up
    16: (14, 38, 22, 10, False, True, [(TAKEOFF_DUNK, 900), (DUNK_B, 2133)]),
    17: (16, 34, 7, 10, False, False, [(UNLOCK, 300), (MOVE_END, 700)]),       # hang, land
    18: (16, 34, 7, 10, False, False, [(UNLOCK, 300), (MOVE_END, 700)]),
    19: (14, 40, 20, 10, False, True, [(TAKEOFF_19, 300)]),                    # alley-oop jump
    20: (14, 40, 7, 10, False, True, [(HANG, 300), (SCORE, 400), (TO_LAND_20, 600)]),
    21: (14, 40, 7, 10, False, True, [(SCORE, 400), (TO_LAND_21, 700)]),       # timed dunk
    22: (14, 40, 7, 10, False, True, [(SCORE, 400), (TO_LAND_22, 700)]),
}
CELL_W, CELL_H, CELLS = 16, 40, 4       # every player image: 4 cells of 16x40 (64x40)


def player_fd(p):
    """Frames stand on the (52, 66) foot point RaceGame draws them from; origin = ball in hand."""
    w, h, n, fps, loop, ball = PHASES[p][:6]
    frames = []
    for c in range(CELLS):
        hh = h - (c % 2)                                 # small bob between cells
        ox, oy = (52 + w // 2 - 3, 66 - hh // 2 - 4) if ball else (0, 0)
        frames.append(frame(c * CELL_W, CELL_H - hh, w, hh, 52 - w // 2, 66 - hh, ox, oy))
    return framedata(frames, [seq([i % CELLS for i in range(n)], fps, loop, (w, h))])


def ball_fd():
    """557: the ball's path during phase 9. RaceGame reads each frame's anchor as the ball's
    offset in the player's 104-wide frame (foot point 52, 66); phase 9 has no ball in hand."""
    path = [(4, -22), (4, -26), (3, -30), (2, -34), (1, -38), (0, -42), (0, -46), (0, -48),
            (0, -46), (1, -42), (2, -38), (3, -34), (4, -30), (4, -26), (4, -22), (4, -22)]
    frames = [frame(0, 0, 8, 8, 52 + dx, 66 + dy) for dx, dy in path]
    return framedata(frames, [seq(range(len(path)), PHASES[9][3], False, (8, 8))])


# ---------------------------------------------------------------- small data entries
def midi():
    """773: format 0, one track, a four-note phrase (played looped)."""
    ev = b'\x00\xc0\x00'
    for note in (60, 64, 67, 72):
        ev += b'\x00\x90' + bytes([note, 64]) + b'\x60\x80' + bytes([note, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


FONT_DATA = struct.pack('>hhh', 16, 8, 12)    # 769: line height 16, cell width 8, 12 cells (768)
COUNTER = struct.pack('>h', 1)                # 1055: ByteReader.parseCount (short at 0) -> 1
# 1056: ResourceTable.parse: skipped byte, count 1, name "menu", width 240, height 320, offset 0,
# then 11 zero params.
TABLE = bytes([0, 1, 4]) + b'menu' + struct.pack('>hhh', 240, 320, 0) + b'\0' * 22

# ---------------------------------------------------------------- the id table
# id -> (kind, size or payload, colour).  kinds: png (own PLTE), ipng (palette from an entry),
# plte (PLTE chunk), raw (ready bytes: FrameData, SeekTable, MIDI, ...).
C = iter(hsv(i * 0.173, 0.7, 0.85) for i in range(200))   # distinct colours for HUD things
ENTRIES = {}
for t in range(TEAMS):
    hue = (t * 7 % TEAMS) / TEAMS                   # neighbouring team ids ~74 degrees apart
    ENTRIES[256 + 2 * t] = ('plte', None, hsv(hue, 0.8, 0.95))    # side 0 (home) shirts
    ENTRIES[257 + 2 * t] = ('plte', None, hsv(hue, 0.8, 0.55))    # side 1 (away) shirts
    ENTRIES[324 + t] = ('png', (40, 24), hsv(hue, 0.6, 0.95))     # team badge
for p in range(22):
    ENTRIES[512 + p] = ('ipng', (CELL_W * CELLS, CELL_H), None)        # phase p (533: 21 and 22)
for p in range(23):
    ENTRIES[534 + p] = ('raw', player_fd(p), None)
ENTRIES.update({
    557: ('raw', ball_fd(), None),
    768: ('ipng', (96, 16), None),                 # font sheet (text itself uses system font)
    769: ('raw', FONT_DATA, None),
    770: ('plte', None, (255, 255, 255)),
    771: ('png', (40, 8), next(C)),                # menu arrows: left, right, pointer, up, down
    772: ('raw', framedata(strip(5, 8, 8), [seq([k], 1, True, (8, 8)) for k in range(5)]), None),
    773: ('raw', midi(), None),
    774: ('png', (160, 100), next(C)),             # first splash (other channel types)
    775: ('png', (200, 120), next(C)),             # splash
    1024: ('png', (240, 40), next(C)),             # title (its height lays out the menus)
    1025: ('png', (240, 24), next(C)),             # match HUD frame
    1026: ('png', (50, 6), next(C)), 1027: ('png', (50, 6), next(C)),   # special gauge, 2 sides
    1028: ('png', (50, 6), next(C)), 1029: ('png', (50, 6), next(C)),   # boost bar, 2 sides
    1030: ('png', (80, 8), next(C)),               # dunk timing meter
    1031: ('png', (80, 8), next(C)),               # its fill
    1032: ('png', (80, 8), next(C)),               # missed-dunk warning
    1033: ('png', (6, 6), next(C)),                # alley-oop marker
    1034: ('png', (80, 12), next(C)),              # digits 0-9
    1035: ('raw', framedata(strip(10, 8, 12)), None),
    1036: ('png', (36, 12), next(C)),              # bonus level 1-3
    1037: ('raw', framedata(strip(3, 12, 12)), None),
    1038: ('png', (192, 10), next(C)),             # boost banner, 4 frames looping
    1039: ('raw', framedata(strip(4, 48, 10, ox=24), [seq(range(4), 8, True, (48, 10))]), None),
    1040: ('png', (126, 4), next(C)),              # player tags 0-8
    1041: ('raw', framedata(strip(9, 14, 4, ox=7, oy=2)), None),
    1042: ('png', (16, 8), next(C)),               # centre spot for the special move
    1049: ('png', (40, 56), next(C)),              # backboard + post
    1050: ('png', (40, 10), next(C)),              # net
    1051: ('raw', framedata(strip(4, 10, 10), [seq([0, 1, 2, 3, 0], 10, False, (10, 10))]), None),
    1052: ('png', (8, 8), (230, 120, 20)),         # ball
    1053: ('png', (40, 12), next(C)),              # edge arrows up, right, down, left
    1054: ('raw', framedata([frame(0, 0, 12, 8), frame(12, 0, 8, 12), frame(20, 0, 12, 8),
                             frame(32, 0, 8, 12)]), None),
    1055: ('raw', COUNTER, None),
    1056: ('raw', TABLE, None),
    1280: ('png', (240, 320), next(C)),            # menu background
})
for court in range(3):
    ENTRIES[1043 + court] = ('png', (40, 184), hsv(0.08 + court * 0.3, 0.35, 0.5))   # backdrop
    ENTRIES[1046 + court] = ('png', (40, 24), hsv(0.08 + court * 0.3, 0.5, 0.35))    # front floor
for p, spec in PHASES.items():
    ENTRIES[1057 + p] = ('raw', seektable([(v, ms, False) for v, ms in spec[6]]), None)


def entry_bytes(kind, arg, rgb):
    if kind == 'png':
        return png(arg[0], arg[1], rgb)
    if kind == 'ipng':
        return png(arg[0], arg[1], None)
    if kind == 'plte':
        return plte(rgb)
    return arg


def pack(entries):
    """int count, int end, count absolute start offsets, then the data."""
    head = 8 + 4 * len(entries)
    starts, pos = [], head
    for e in entries:
        starts.append(pos)
        pos += len(e)
    return struct.pack('>ii', len(entries), pos) + b''.join(struct.pack('>i', s) for s in starts) \
        + b''.join(entries)


# ---------------------------------------------------------------- /com/h/AH
def string_table(rows):
    out = struct.pack('>h', len(rows))
    for r in rows:
        b = r.encode('utf-8')
        out += struct.pack('>h', len(b)) + b
    return out


def ah_file():
    """Key bytes sum to 0, so nothing is shifted and a flag byte is 'set' when it equals 0."""
    key = 0
    on, off = key, key + 1
    head = b'AH\0\1' + b'00000' + b'00000000' + bytes(8)          # 4, 5, 8 plain; 8 key bytes
    head += b'3on3basketball01'.ljust(22, b'\0')                  # record store name (16 used)
    head += bytes([0]) + bytes([4])                               # 1 byte, entry count 4
    empty = struct.pack('>hh', 2, 0)                              # section: length 2, count 0
    records = [
        bytes([off]),                                             # 0: logo splash: not needed
        bytes([on]) + string_table(['更多精彩游戏 尽在游戏频道', 'http://localhost/more',
                                    '/logo/last.png']),           # 1: more-games menu
        bytes([on]) + string_table(['感谢试玩 更多游戏请访问游戏频道', 'http://localhost/end',
                                    '/logo/last.png']),           # 2: more-games page at exit
        bytes([on, key + 0, 0, key + 0, 0]) + empty * 4,          # 3: trial record, mode 0
    ]
    return head + b''.join(bytes([i]) + struct.pack('>H', len(r)) + r for i, r in enumerate(records))


# ---------------------------------------------------------------- /text.txt
def texts():
    t = {i: '未用文本%d' % i for i in range(1, 428)}
    t.update({
        7: '你的球队', 8: '对手球队', 9: '新球员',
        10: '两分球！', 11: '投篮命中！', 12: '好球！', 13: '远投得手！', 14: '盖帽！', 15: '封盖成功！',
        16: '抢断成功！', 17: '未用提示', 18: '24秒违例',
        35: '投篮', 36: '传球', 37: '扣篮', 38: '盖帽', 39: '控球', 40: '抢断',
        48: '后卫', 49: '前锋', 50: '中锋',
        53: '继续上次的比赛？', 60: '是', 61: '否', 70: '继续比赛', 75: '主菜单', 77: '快速比赛',
        78: '选择球队', 80: '设置', 81: '帮助', 82: '关于', 83: '更多游戏', 84: '退出',
        89: '声音', 92: '关', 93: '开', 98: '操作说明', 99: '比赛规则', 100: '必杀技',
        105: '3对3篮球 测试版 | 所有图片与数据 均为占位内容',
        106: '方向键 移动球员|短按5键 传球|按住5键 投篮或扣篮|扣篮时 计量条到六至八成|'
             '时松开 完美扣篮|快速连按左右键 运球过人|防守时按5键 抢断|右软键 暂停|'
             '无球时连按左右键 加速|篮下按住5键 扣篮|防守时 靠近持球人|按5键 跳起封盖|'
             '抢到篮板后 传给队友|24秒内 必须出手',
        107: '先达到目标分数的|一方获胜|每次进攻限时24秒|扣篮与投篮都可得分|远距离投篮得2分',
        108: '得分和运球过人|可积累能量|能量槽满后|在中圈附近按5键|发动必杀技',
        114: '交叉运球', 116: '背后运球', 117: '转身过人', 120: '胯下运球',
        124: '扣篮得分！', 125: '灌篮得分！', 129: '完美扣篮！', 131: '必杀扣篮！', 132: '空中接力！',
        134: '球场', 135: '露天球场', 136: '公园球场', 137: '屋顶球场',
        138: '返回', 139: '确定', 140: '退出', 141: '继续', 142: '暂停',
        145: '恢复原阵容', 146: '恢复原来的球员？', 148: '开启声音吗？', 149: '确定退出游戏吗？',
        150: '开始比赛', 151: '对阵', 153: '球队阵容', 188: '比赛结果', 189: '继续',
        393: '巡回赛', 394: '先得到 10分', 395: '扣篮先得到 10分', 396: '投篮先得到 10分',
        397: '必杀先得到 10分', 398: '领先到 10分',
        399: '交换球员', 400: '用新球员 换下他？', 401: '放弃新球员？', 402: '巡回赛完成',
        403: '恭喜！ 你击败了 所有对手 赢得了 巡回赛冠军！',
        404: '当前后卫', 405: '当前前锋', 406: '当前中锋', 407: '返回主菜单？',
    })
    for i in (115, 118, 119, 121, 122, 123):
        t[i] = '未用招式%d' % i
    for i in (126, 127, 128, 130):
        t[i] = '未用扣篮%d' % i
    for team in range(TEAMS):                                     # 154 + team id
        t[154 + team] = '球队%02d' % (team + 1) if team < 30 else '传奇队%d' % (team - 29)
    for n in range(101):                                          # 190 + rating
        t[190 + n] = str(n)
    for p in range(102):                                          # 291 + player (carData row)
        t[291 + p] = '球员%03d' % (p + 1)
    return ''.join(t[i] + '\n' for i in range(1, 428))


# ---------------------------------------------------------------- write everything
def write(rel, data):
    path = os.path.join(OUT, rel.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    print('%-18s %6d bytes' % (rel, len(data)))


def main():
    for n in range(1, 6):
        ids = sorted(i for i in ENTRIES if i >> 8 == n)
        assert ids == list(range(n << 8, ids[-1] + 1)), 'gap in pack %d' % n
        data = pack([entry_bytes(*ENTRIES[i]) for i in ids])
        assert len(data) < PACK_LIMIT
        write('/%d.v' % n, data)
    write('/com/h/AH', ah_file())
    write('/xjoys.txt', b'name:3on3\ntype:xjoys\n')
    write('/text.txt', texts().encode('utf-8'))
    write('/logo0.png', png(120, 60, (40, 90, 200)))
    write('/logo1.png', png(120, 60, (200, 60, 40)))
    write('/logo/last.png', png(240, 320, (20, 30, 70)))


if __name__ == '__main__':
    main()
