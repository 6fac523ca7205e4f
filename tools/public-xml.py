#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: each resource that src/main/res defines gets the number
that the committed R.java gives it. Resources named in another values/public_*.xml (owned by other
files) are left out. Prints defined resources that R.java lacks, and R.java resources not defined.
Run from the project root: python3 tools/public-xml.py"""
import os
import re
import xml.etree.ElementTree as ET

RES = 'src/main/res'
R_JAVA = 'src/main/java/com/solmero/snapdragon/glance/R.java'
VALUE_TAGS = {'string': 'string', 'string-array': 'array', 'integer-array': 'array', 'array': 'array',
              'plurals': 'plurals', 'bool': 'bool', 'integer': 'integer', 'color': 'color',
              'dimen': 'dimen', 'fraction': 'fraction', 'style': 'style'}

r_ids = {}
for m in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', open(R_JAVA).read(), re.S):
    if m.group(1) != 'styleable':
        for name, num in re.findall(r'int (\w+) = (\d+);', m.group(2)):
            r_ids[(m.group(1), name)] = int(num)

defined, others, spelled = set(), set(), {}
values = os.path.join(RES, 'values')
for f in sorted(os.listdir(values)):
    root = ET.parse(os.path.join(values, f)).getroot()
    if f.startswith('public_'):
        others |= {(e.get('type'), e.get('name')) for e in root.iter('public')}
        continue
    if f == 'public.xml':
        continue
    for e in root:
        if e.tag in VALUE_TAGS:
            key = (VALUE_TAGS[e.tag], e.get('name').replace('.', '_'))
            defined.add(key)
            spelled[key] = e.get('name')
        elif e.tag == 'item' and e.get('type'):
            defined.add((e.get('type'), e.get('name')))
        elif e.tag == 'declare-styleable':
            defined |= {('attr', a.get('name')) for a in e.iter('attr')}
        elif e.tag == 'attr':
            defined.add(('attr', e.get('name')))
for d in sorted(os.listdir(RES)):
    kind = d.split('-')[0]
    if kind != 'values':
        defined |= {(kind, f.split('.')[0]) for f in os.listdir(os.path.join(RES, d))}

mine = sorted(defined - others, key=lambda k: r_ids.get(k, 0))
with open(os.path.join(values, 'public.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/public-xml.py from R.java. -->\n<resources>\n')
    for kind, name in mine:
        if (kind, name) in r_ids:
            out.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, spelled.get((kind, name), name), r_ids[(kind, name)]))
    out.write('</resources>\n')
for k in mine:
    if k not in r_ids:
        print('not in R.java: %s/%s' % k)
for k in sorted(set(r_ids) - defined):
    print('not defined: %s/%s' % k)
