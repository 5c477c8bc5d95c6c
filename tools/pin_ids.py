#!/usr/bin/env python3
"""Writes res/values/public.xml: every resource defined under res/ pinned to its id in R.java.

Usage: pin_ids.py RES_DIR R.java   (src/main/res and the app's R; stubs/res and com/htc/R.java)
Run it after adding a resource; the build's check_ids.py refuses an id that R does not hold.
"""
import os
import re
import sys
import xml.etree.ElementTree as ET

from check_ids import r_java

VALUE_TYPES = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}
ANDROID = '{http://schemas.android.com/apk/res/android}'


def defined(res):
    names, ids = set(), set()
    for folder in sorted(os.listdir(res)):
        kind = folder.split('-')[0]
        for f in sorted(os.listdir(os.path.join(res, folder))):
            path = os.path.join(res, folder, f)
            if kind == 'values':
                if f == 'public.xml':
                    continue
                for e in ET.parse(path).getroot():
                    t = e.get('type') if e.tag == 'item' else VALUE_TYPES.get(e.tag, e.tag)
                    if e.tag == 'declare-styleable':
                        names.update(('attr', a.get('name')) for a in e if ':' not in a.get('name'))
                    elif t == 'id':
                        ids.add(e.get('name'))
                    elif t:
                        names.add((t, e.get('name')))
                continue
            names.add((kind, f.split('.')[0]))
            if f.endswith('.xml'):
                for e in ET.parse(path).iter():
                    for v in e.attrib.values():
                        if v.startswith('@+id/'):
                            ids.add(v[5:])
    return names, ids


def main(res, java):
    held = r_java(java)
    names, ids = defined(res)
    names |= {('id', i) for i in ids}
    lines = ['<?xml version="1.0" encoding="utf-8"?>',
             '<!-- Written by tools/pin_ids.py: each resource keeps the id that R.java holds. -->',
             '<resources>']
    lines += ['    <item type="id" name="%s"/>' % i for i in sorted(ids)]
    missing = []
    for t, n in sorted(names):
        if (t, n) in held:
            lines.append('    <public type="%s" name="%s" id="0x%08x"/>' % (t, n, held[(t, n)]))
        else:
            missing.append('%s/%s' % (t, n))
    lines.append('</resources>')
    with open(os.path.join(res, 'values', 'public.xml'), 'w', encoding='utf-8') as out:
        out.write('\n'.join(lines) + '\n')
    for m in missing:
        print('not in R (gets a free id):', m)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
