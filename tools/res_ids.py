#!/usr/bin/env python3
"""Resource bookkeeping for the aapt build.
Writes src/main/res/values/public.xml (every defined resource keeps the id the first commit's R.java gives it) and
src/main/res/values/ids.xml (every id used by the code or the resources), and lists with --missing the resources the
code names that res/ does not define yet."""
import os, re, sys
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(root, 'src/main/res')
rjava = open(os.path.join(root, 'src/main/java/com/evriMex/R.java')).read()

given = {}
for m in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', rjava, re.S):
    for n, v in re.findall(r'public static final int (\w+)=(0x[0-9a-f]+);', m.group(2)):
        given[(m.group(1), n)] = v

defined = set()
for d in sorted(os.listdir(res)) if os.path.isdir(res) else []:
    kind = d.split('-')[0]
    for f in os.listdir(os.path.join(res, d)):
        p = os.path.join(res, d, f)
        text = open(p, errors='ignore').read() if f.endswith('.xml') else ''
        if kind == 'values':
            if f in ('public.xml', 'ids.xml'):
                continue
            for t, n in re.findall(r'<(string|color|dimen|string-array|integer-array|array|style|integer|bool|attr|declare-styleable)\s+name="([^"]+)"', text):
                t = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable'}.get(t, t)
                defined.add((t, n.replace('.', '_')))
            for n in re.findall(r'<item\s+type="id"\s+name="([^"]+)"', text):
                defined.add(('id', n))
        else:
            defined.add((kind, f.split('.')[0]))
        for n in re.findall(r'@\+id/(\w+)', text):
            defined.add(('id', n))

used = set()
for base in ('src/main/java', 'stubs/lib'):
    for dp, dn, fn in os.walk(os.path.join(root, base)):
        for f in fn:
            if f.endswith('.java') and f != 'R.java':
                for t, n in re.findall(r'(?<![\w.])R\.(\w+)\.(\w+)', open(os.path.join(dp, f), errors='ignore').read()):
                    used.add((t, n))
for dp, dn, fn in os.walk(res):
    for f in fn:
        if f.endswith('.xml') and f not in ('public.xml', 'ids.xml'):
            for t, n in re.findall(r'@(?!\+|android:)(\w+)/(\w+)', open(os.path.join(dp, f)).read()):
                used.add((t, n))

if '--missing' in sys.argv:
    for t, n in sorted(used - defined - {('id', n) for t, n in used if t == 'id'} if False else used - defined):
        if t == 'id' and ('id', n) in given:
            continue  # ids.xml declares these
        print('%s/%s' % (t, n))
    sys.exit(0)

ids = sorted({n for t, n in used | defined if t == 'id' and ('id', n) in given})
with open(os.path.join(res, 'values/ids.xml'), 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/res_ids.py. -->\n<resources>\n')
    for n in ids:
        o.write('    <item type="id" name="%s"/>\n' % n)
    o.write('</resources>\n')
with open(os.path.join(res, 'values/public.xml'), 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/res_ids.py: the ids of the first commit\'s R.java. -->\n<resources>\n')
    for t, n in sorted(defined | {('id', n) for n in ids}):
        if (t, n) in given and t != 'styleable':
            o.write('    <public type="%s" name="%s" id="%s"/>\n' % (t, n, given[(t, n)]))
    o.write('</resources>\n')
