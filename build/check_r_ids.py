#!/usr/bin/env python3
"""Build check: every id aapt generated must equal the value the given R.java holds.

Usage: check_r_ids.py <aapt R.java> <given R.java>; exits 1 on a missing or different id.
"""
import re, sys

def ids(path):
    out, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)\s*\{", line)
        if m:
            cls = m.group(1)
        m = re.search(r"public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+)", line)
        if m and cls != "styleable":
            out[cls + "." + m.group(1)] = int(m.group(2), 16)
    return out

made, given = ids(sys.argv[1]), ids(sys.argv[2])
bad = [f"{k}: aapt 0x{v:08x}, R.java " + (f"0x{given[k]:08x}" if k in given else "missing")
       for k, v in sorted(made.items()) if given.get(k) != v]
for b in bad:
    print("R id mismatch:", b)
sys.exit(1 if bad else 0)
