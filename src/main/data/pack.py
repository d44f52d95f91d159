#!/usr/bin/env python3
"""Packs the game's readable data into the formats XConnection reads.

Usage: pack.py DATA_DIR OUT_DIR

- tables/<path>.txt -> /<path>: a container (3-byte little-endian entry count, 3-byte offsets,
  then the records) whose record n is the table after the line "== n name". Each following line
  is one row of whitespace-separated integers ("-" is an empty row); rows are stored with their
  lengths first, the run encoding that XConnection.decodeShortRun reads.
- images.txt: one line per image, "path packed|raw width height [RRGGBB]". A raw image is a plain
  PNG file; a packed one (loadImage) is chunk 0 of a container holding the PNG's chunks without
  the signature and the end chunk. Every image is a blank placeholder of one colour.
- files.txt: "path hex-bytes..." lines, written as they are (sounds and other plain files).
- texts/<path>.txt -> /<path>: a text file as UTF-8 with a byte-order mark in front and '\n' line
  breaks (BookReader's chapters: it never draws a chapter's first character). Lines starting
  with "#" are comments and are left out.
"""
import os, struct, sys, zlib

DATA, OUT = sys.argv[1], sys.argv[2]


def out_path(path):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    return full


def container(chunks):
    offsets, pos = [], 0
    for c in chunks:
        offsets.append(pos)
        pos += len(c)
    offsets.append(pos)
    head = len(offsets).to_bytes(3, 'little') + b''.join(o.to_bytes(3, 'little') for o in offsets)
    return head + b''.join(chunks)


def encode_values(values):
    out = bytearray()
    for v in values:
        if -127 <= v <= 127:
            out += struct.pack('b', v)
        else:
            out += b'\x80' + struct.pack('>H', 0x1000 | 1) + struct.pack('>h', v)
    return bytes(out)


def table_record(rows):
    lengths = [len(r) for r in rows]
    values = [v for r in rows for v in r]
    header = struct.pack('>I', len(rows) << 16 | 0x8000 | len(values))
    return header + encode_values(lengths + values)


def read_tables(path):
    records, rows = [], None
    for n, line in enumerate(open(path, encoding='utf-8'), 1):
        line = line.split('#', 1)[0].strip()
        if not line:
            continue
        if line.startswith('=='):
            index = int(line[2:].split()[0])
            if index != len(records):
                sys.exit('%s:%d: record %d out of order' % (path, n, index))
            rows = []
            records.append(rows)
        elif rows is None:
            sys.exit('%s:%d: row before the first "==" line' % (path, n))
        else:
            rows.append([] if line == '-' else [int(v, 0) for v in line.split()])
    return records


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(rgb) * width
    return [chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)),
            chunk(b'IDAT', zlib.compress(row * height))]


def packed_image(chunks):
    types = {b'IHDR': 1, b'PLTE': 2, b'tRNS': 3, b'IDAT': 4}
    body = bytearray([1, len(chunks)])
    for c in chunks:
        length = struct.unpack('>I', c[:4])[0]
        body += struct.pack('>H', length) + bytes([types[c[4:8]]]) + c[8:]
    return container([bytes(body)])


tables = os.path.join(DATA, 'tables')
for root, _, files in os.walk(tables):
    for f in files:
        if f.endswith('.txt'):
            src = os.path.join(root, f)
            rel = os.path.relpath(src, tables)[:-4]
            data = container([table_record(r) for r in read_tables(src)])
            open(out_path(rel), 'wb').write(data)

for n, line in enumerate(open(os.path.join(DATA, 'images.txt'), encoding='utf-8'), 1):
    line = line.split('#', 1)[0].split()
    if not line:
        continue
    path, kind, w, h = line[0], line[1], int(line[2]), int(line[3])
    colour = bytes.fromhex(line[4] if len(line) > 4 else '808080')
    chunks = png(w, h, colour)
    if kind == 'raw':
        data = b'\x89PNG\r\n\x1a\n' + b''.join(chunks) + struct.pack('>I', 0) + b'IEND' + struct.pack('>I', zlib.crc32(b'IEND'))
    else:
        data = packed_image(chunks)
    open(out_path(path), 'wb').write(data)

files = os.path.join(DATA, 'files.txt')
if os.path.exists(files):
    for line in open(files, encoding='utf-8'):
        line = line.split('#', 1)[0].split()
        if line:
            open(out_path(line[0]), 'wb').write(bytes.fromhex(''.join(line[1:])))

texts = os.path.join(DATA, 'texts')
for root, _, files in os.walk(texts):
    for f in files:
        if f.endswith('.txt'):
            src = os.path.join(root, f)
            lines = [l for l in open(src, encoding='utf-8') if not l.startswith('#')]
            open(out_path(os.path.relpath(src, texts)[:-4]), 'wb').write(('\ufeff' + ''.join(lines)).encode('utf-8'))
