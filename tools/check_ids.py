#!/usr/bin/env python3
"""Fails the build when aapt gives a resource another id than the R class holds.

Usage: check_ids.py R.txt R.java [R.txt R.java ...]
R.txt is aapt's text symbols (`int type name 0x7f...`); R.java is the compiled R that the code uses.
"""
import re
import sys


def r_java(path):
    ids, kind = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and kind != 'styleable':
            ids[(kind, m.group(1))] = int(m.group(2), 0)
    return ids


def main(args):
    wrong = []
    for txt, java in zip(args[0::2], args[1::2]):
        held = r_java(java)
        for line in open(txt, encoding='utf-8'):
            parts = line.split()
            if len(parts) != 4 or parts[0] != 'int' or parts[1] == 'styleable':
                continue
            key, given = (parts[1], parts[2]), int(parts[3], 0)
            if held.get(key) != given:
                wrong.append('%s: %s/%s is 0x%08x, R holds %s' % (
                    txt, key[0], key[1], given, 'nothing' if key not in held else '0x%08x' % held[key]))
    for w in wrong:
        print(w)
    return 1 if wrong else 0


if __name__ == '__main__':
    sys.exit(main(sys.argv[1:]))
