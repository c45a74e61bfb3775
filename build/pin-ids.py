"""Writes a public.xml that gives every resource of src/main/res that the committed R.java names
the id R.java gives it, so that aapt's ids agree with the R class the app is compiled with.
Usage: pin-ids.py R.java RES_DIR OUT_public.xml"""
import os, re, sys
r_java, res, out = sys.argv[1:4]
ids, kind = {}, None
for line in open(r_java, encoding='utf-8'):
    m = re.search(r'static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.search(r'static int (\w+) = (-?\d+);', line)
    if m and kind != 'attr':
        ids[(kind, m.group(1))] = int(m.group(2))
VALUE_TYPES = {'string': 'string', 'color': 'color', 'style': 'style', 'plurals': 'plurals',
               'dimen': 'dimen', 'integer': 'integer', 'bool': 'bool', 'string-array': 'array',
               'integer-array': 'array', 'array': 'array'}
defined = {}
for root, _, files in os.walk(res):
    folder = os.path.basename(root).split('-')[0]
    for f in files:
        text = open(os.path.join(root, f), encoding='utf-8', errors='replace').read()
        if folder != 'values':
            n = re.sub(r'(\.9)?\.\w+$', '', f)
            defined[(folder, n)] = n
        else:
            for tag, attrs in re.findall(r'<([\w-]+)\s([^>]*)>', text):
                name = re.search(r'\bname="([^"]+)"', attrs)
                if not name:
                    continue
                t = re.search(r'\btype="(\w+)"', attrs).group(1) if tag == 'item' and 'type=' in attrs else VALUE_TYPES.get(tag)
                if t:
                    defined[(t, name.group(1).replace('.', '_'))] = name.group(1)
        for i in re.findall(r'@\+id/(\w+)', text):
            defined[('id', i)] = i
os.makedirs(os.path.dirname(out), exist_ok=True)
with open(out, 'w', encoding='utf-8') as o:
    o.write('<resources>\n')
    for (t, n), v in sorted(ids.items()):
        if (t, n) in defined:
            # a style's R field has underscores where its name has dots
            o.write('  <public type="%s" name="%s" id="0x%08x"/>\n' % (t, defined[(t, n)], v))
    o.write('</resources>\n')
