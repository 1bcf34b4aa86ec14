#!/usr/bin/env python3
"""Writes the game's data into src/main/resources/bin/: config.bin, string.bin, scenes.bin,
animation.bin and the placeholder PNGs (each one flat colour). The tile maps map0.txt and map1.txt
are edited by hand; the actors below are placed by tile column and row. Run from the project root."""
import struct, zlib, os

OUT = "src/main/resources/bin"
T = 16  # tile size in pixels


def png(name, w, h, rgb):
    write_png(name, w, h, [bytes(rgb) * w] * h)


def write_png(name, w, h, rows):
    raw = b"".join(b"\0" + row for row in rows)
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
    open(os.path.join(OUT, name + ".png"), "wb").write(data)


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


# ---- images: name, width, height, colour ----
IMAGES = [
    ("logo", 160, 80, (200, 40, 40)), ("menu", 240, 320, (30, 60, 90)),
    ("me_SelectorL", 8, 10, (250, 220, 0)), ("me_SelectorR", 8, 10, (250, 180, 0)),
    ("role1", 64, 70, (60, 160, 60)), ("role2", 64, 70, (60, 60, 160)), ("leader", 64, 64, (120, 120, 60)),
    ("newgame", 60, 12, (200, 200, 200)), ("continue", 60, 12, (180, 220, 180)), ("help", 60, 12, (180, 180, 220)),
    ("about", 60, 12, (220, 180, 180)), ("exit", 60, 12, (220, 120, 120)), ("score", 60, 12, (220, 220, 120)),
    ("option", 60, 12, (120, 220, 220)), ("midmenu", 60, 12, (220, 120, 220)),
    ("me_CornerBL", 8, 8, (255, 255, 255)), ("me_CornerBR", 8, 8, (230, 230, 230)),
    ("me_CornerTL", 8, 8, (210, 210, 210)), ("me_CornerTR", 8, 8, (190, 190, 190)),
    ("font", 180, 20, (240, 240, 240)), ("blood", 16, 16, (160, 0, 0)), ("warning", 120, 40, (255, 60, 0)),
    ("ui", 240, 18, (40, 40, 40)), ("endSky", 240, 160, (100, 160, 230)), ("endPlane", 60, 24, (90, 90, 90)),
    ("hero", 16, 32, (0, 200, 255)), ("enemy", 16, 30, (230, 90, 30)), ("shot", 12, 8, (255, 255, 120)),
    ("plane", 32, 16, (0, 220, 160)), ("flyer", 24, 16, (200, 60, 200)), ("effect", 48, 24, (255, 200, 80)),
]


def tiles_png():
    # One 16x16 flat cell per tile type 0..14.
    colours = {1: (120, 90, 60), 2: (160, 140, 90), 4: (220, 220, 220), 8: (110, 140, 60), 13: (110, 140, 60),
               14: (90, 90, 110)}
    row = b"".join(bytes(colours.get(t, (0, 0, 0))) * T for t in range(15))
    write_png("tiles", 15 * T, T, [row] * T)


# ---- animations: frame = region x, y, w, h, dx, dy, body rect, muzzle rect ----
def frame(w, h, dx, dy, body, muzzle=(0, 0, 0, 0)):
    return (0, 0, w, h, dx, dy) + tuple(body) + tuple(muzzle)


def hero():
    stand = lambda m=(10, -22, 12, -20): frame(16, 32, -8, -32, (-6, -30, 6, 0), m)
    acts = {
        0: [stand()] * 2, 1: [stand((2, -40, 4, -38))] * 2, 2: [stand()] * 2,
        3: [frame(16, 20, -8, -20, (-6, -18, 6, 0), (10, -14, 12, -12))] * 2,
        4: [stand()] * 4, 5: [stand((10, -34, 12, -32))] * 4, 6: [stand((10, -12, 12, -10))] * 4,
        7: [stand()] * 2, 8: [stand()] * 2, 9: [stand()] * 2, 10: [stand()], 11: [stand()],
        12: [frame(16, 24, -8, -24, (-6, -22, 6, 0))] * 4, 13: [stand()],
        14: [frame(16, 12, -8, -12, (-6, -10, 6, 0))] * 2,
        15: [frame(16, 28, -8, -28, (-6, -26, 6, 0))] * 4,
        16: [frame(16, 32, -8, -32, (-6, -30, 6, 0), (-48, -48, 48, 8))] * 4,
    }
    return "/bin/hero.png", [acts[i] for i in range(17)]


def anims():
    a = {0: hero()}
    a[2] = ("/bin/enemy.png", [[frame(16, 30, -8, -30, (-7, -28, 7, 0))] * 2] * 2)
    a[3] = ("/bin/shot.png", [[frame(w, h, 0, 0, (0, 0, w, h))] for w, h in ((4, 4), (6, 3), (8, 8), (12, 2))])
    a[5] = ("/bin/plane.png", [[frame(32, 16, -16, -8, (-14, -6, 14, 6), (16, -2, 18, 0))] * 2])
    a[6] = ("/bin/flyer.png", [[frame(24, 16, -12, -8, (-10, -6, 10, 6))] * 2])
    fx = [[frame(6, 6, 0, -3, (0, 0, 0, 0))] * 2 for _ in range(28)]
    fx[26] = [frame(48, 24, -24, -24, (0, 0, 0, 0))] * 4
    a[39] = ("/bin/effect.png", fx)
    return a


def animation_bin(count):
    a = anims()
    records = []
    for i in range(count):
        if i not in a:
            records.append(b"")
            continue
        path, actions = a[i]
        r = utf(path) + struct.pack(">b", len(actions))
        for frames in actions:
            r += struct.pack(">b", len(frames))
            for f in frames:
                r += struct.pack(">14h", *f)
        records.append(r)
    offsets, pos = [], 0
    for r in records:
        offsets.append(pos)
        pos += len(r)
    offsets.append(pos)
    return struct.pack(">h", count) + b"".join(struct.pack(">i", o) for o in offsets) + b"".join(records)


# ---- strings: banks of UTF entries ----
MAIN = ["新游戏", "继续游戏", "帮助", "关于", "设置", "退出", "荣誉榜", "游戏结束", "确定", "返回", "暂停",
        "主菜单", "确定退出游戏吗？", "载入中",
        "战争结束了。|英雄驾机返航，|城市重归平静。|感谢您的游玩！",
        "第一关", "第二关", "恭喜过关", "生命", "是", "否", "按任意键继续",
        "方向键：移动|确认键/5：跳跃|8：跳下平台|1 3 7 9：斜向瞄准|#：切换武器|0：必杀技|左软键/*：暂停",
        "角色会自动射击。|消灭敌人获得分数，|剩余时间计入奖励。|掉落、尖刺和敌人|都会损失生命。",
        "按*键确认", "荣誉榜", "新纪录！请输入名字", "开始新游戏将覆盖存档，|确定吗？", "声音", "关", "开",
        "选择角色", "突击兵：|火力均衡，|行动敏捷。", "重装兵：|火力强大，|行动稳健。"]
BANKS = [
    ["0|指挥部：前方发现敌军阵地。|小心脚下的陷阱。", "1|消灭敌人，|抵达右侧的撤离点！"],
    MAIN,
    ["0|空中支援已就位。"],
]


def string_bin():
    banks = [struct.pack(">h", len(b)) + b"".join(utf(s) for s in b) for b in BANKS]
    offsets, pos = [], 0
    for b in banks:
        offsets.append(pos)
        pos += len(b)
    offsets.append(pos)
    return struct.pack(">h", len(banks)) + b"".join(struct.pack(">i", o) for o in offsets) + b"".join(banks)


# ---- scenes: actor records (see Actor.java for the words) ----
def record(kind, word, action, x, y, rect, params):
    return [kind, 0, word, 0, 0, 0, 0, action, x, y] + list(rect) + list(params)


def walker(col, row, speed, left=True, span=6):
    x, y = col * T + 8, row * T
    return record(2, 0x08 | (1 if left else 0), 1 if speed else 0, x, y,
                  (x - span * T, y - 32, x + span * T, y), (4, speed, 0, 10, 100))


def trigger(kind, col0, col1, params=()):
    # Padded to the enemies' parameter words, which Actor.restore reads for every record.
    params = tuple(params) + (0,) * (4 - len(params))
    return record(kind, 0, 0, col0 * T, 0, (col0 * T, 0, col1 * T, 24 * T), params)


COOLDOWNS = (400, 150, 600, 300)
STAGE0 = [
    record(0, 0x0C, 7, 40, 260, (0, 0, 1, 1), (50, 0, 0, 1, 2, 2) + COOLDOWNS + COOLDOWNS),
    trigger(6, 8, 10, (0, 1)),             # dialog: entries 0 to 1 of the stage's bank
    walker(21, 20, 1),
    walker(41, 19, 0, span=3),             # stands on the plateau
    walker(66, 20, 0, span=3),
    trigger(7, 76, 78, (40,)),             # warning, 40 frames
    walker(88, 20, 1),
    walker(96, 20, 1, left=False),
    trigger(5, 108, 110),                  # exit
]


def flyer(x, y, vy=0):
    return record(9, 0x09, 0, x, y, (x, y - 8, x + 500, y + 8), (3, 2, vy, 10, 100))


STAGE1 = [record(8, 0x0C, 0, 40, 160, (0, 0, 1, 1), (50, 0, 0, 0, 0, 0) + COOLDOWNS)] + [
    flyer(300, 120), flyer(360, 200), flyer(420, 90, 1), flyer(500, 240, -1), flyer(560, 160), flyer(640, 130),
]


def scene(bank, flags, records):
    data, offsets, pos = b"", [], 0
    for r in records:
        offsets.append(pos)
        b = struct.pack(">%dh" % len(r), *r)
        data += b
        pos += len(b)
    offsets.append(pos)
    return (struct.pack(">hih h", bank, flags, 0, len(records)) + b"".join(struct.pack(">i", o) for o in offsets)
            + data + struct.pack(">b", 0))


# ---- config: levels, scene offsets, animations, per-level masks, type table ----
ANIM_COUNT = 40
LEVEL_ANIMS = [(0, 2, 3, 39), (3, 5, 6, 39)]
# type: (animation, draw order, flags 1 can be hit, 2 hurts on touch, 4 exit, 8 dialog, 16 warning)
TYPES = {0: (0, 5, 0), 1: (0, 5, 0), 2: (2, 3, 3), 4: (3, 6, 0), 5: (-1, -1, 4), 6: (-1, -1, 8),
         7: (-1, -1, 16), 8: (5, 5, 0), 9: (6, 3, 3), 41: (39, 7, 0)}


def main():
    os.makedirs(OUT, exist_ok=True)
    scenes = [scene(0, 0, STAGE0), scene(2, 1, STAGE1)]
    offsets = [0, len(scenes[0]), len(scenes[0]) + len(scenes[1])]
    open(os.path.join(OUT, "scenes.bin"), "wb").write(b"".join(scenes))
    cfg = struct.pack(">b", len(scenes)) + b"".join(struct.pack(">i", o) for o in offsets)
    cfg += struct.pack(">b", ANIM_COUNT)
    for anims_used in LEVEL_ANIMS:
        mask = 0
        for i in anims_used:
            mask |= 1 << (63 - i)
        cfg += struct.pack(">QQ", mask, 0)
    cfg += struct.pack(">b", 42)
    for t in range(42):
        cfg += struct.pack(">bbb", *TYPES.get(t, (-1, -1, 0)))
    open(os.path.join(OUT, "config.bin"), "wb").write(cfg)
    open(os.path.join(OUT, "string.bin"), "wb").write(string_bin())
    open(os.path.join(OUT, "animation.bin"), "wb").write(animation_bin(ANIM_COUNT))
    for name, w, h, rgb in IMAGES:
        png(name, w, h, rgb)
    tiles_png()


if __name__ == "__main__":
    main()
