#!/usr/bin/env python3
"""Build helper (called by aapt.sh): reads the AARs' jars.
Usage: jetify.py MAP_JAR OUT_DIR JAR...
- Jars whose classes refer to pre-AndroidX android/support/* types (none of which is on the class
  path) get those names rewritten to AndroidX in the class files' UTF8 constants, using jetifier's
  default.generated.config map (names that exist in some jar stay); the rewritten classes are written over the unzipped ones in OUT_DIR.
- Prints, one a line, each library package whose bytecode refers to its R (for aapt --extra-packages).
"""
import json, re, struct, sys, zipfile, os

SUPPORT = re.compile(rb"android/support/[A-Za-z0-9_/$]+")
R_REF = re.compile(rb"L?([A-Za-z0-9_/]+)/R(?:\$[A-Za-z]+)?;?")

def load_map(map_jar):
    with zipfile.ZipFile(map_jar) as z:
        text = z.read("default.generated.config").decode()
    text = "\n".join(l for l in text.splitlines() if not l.lstrip().startswith("#"))
    return {k.encode(): v.encode() for k, v in json.loads(text)["map"]["types"].items()}

def utf8_entries(data):
    """Yields (start, end) of each UTF8 constant's bytes."""
    count = struct.unpack(">H", data[8:10])[0]
    i, pos = 1, 10
    while i < count:
        tag = data[pos]
        if tag == 1:
            n = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            yield pos + 3, pos + 3 + n
            pos += 3 + n
        elif tag in (5, 6):
            pos += 9; i += 1
        elif tag in (3, 4, 9, 10, 11, 12, 17, 18):
            pos += 5
        elif tag in (7, 8, 16, 19, 20):
            pos += 3
        elif tag == 15:
            pos += 4
        else:
            raise ValueError("bad constant tag %d" % tag)
        i += 1

def rewrite(data, types, present, missing):
    def sub(m):
        name = m.group(0)
        if name in present:
            return name
        outer, sep, inner = name.partition(b"$")
        if outer in types:
            return types[outer] + sep + inner
        missing.add(name.decode())
        return name
    out, last = [], 0
    for s, e in utf8_entries(data):
        text = data[s:e]
        if b"android/support/" in text:
            new = SUPPORT.sub(sub, text)
            out += [data[last:s - 2], struct.pack(">H", len(new)), new]
            last = e
    out.append(data[last:])
    return b"".join(out)

def main():
    map_jar, out_dir, jars = sys.argv[1], sys.argv[2], sys.argv[3:]
    types, missing, packages, present, support_users = None, set(), set(), set(), {}
    for jar in jars:
        with zipfile.ZipFile(jar) as z:
            classes = [(n, z.read(n)) for n in z.namelist() if n.endswith(".class")]
        present.update(n[:-6].encode() for n, _ in classes)
        for name, data in classes:
            for s, e in utf8_entries(data):
                m = R_REF.fullmatch(data[s:e])
                if m and m.group(1) != b"android":
                    packages.add(m.group(1).decode().replace("/", "."))
        users = [(n, d) for n, d in classes if b"android/support/" in d]
        if users:
            support_users[jar] = users
    for jar, users in support_users.items():
        refs = {r for _, d in users for s, e in utf8_entries(d) for r in SUPPORT.findall(d[s:e])}
        if refs <= present:
            continue  # an AndroidX library's own android.support classes
        types = types or load_map(map_jar)
        for name, data in users:
            with open(os.path.join(out_dir, name), "wb") as f:
                f.write(rewrite(data, types, present, missing))
        print("jetified " + jar, file=sys.stderr)
    for name in sorted(missing):
        print("warning: no AndroidX name for " + name, file=sys.stderr)
    print("\n".join(sorted(packages)))

main()
