#!/usr/bin/env python3
# Writes res/values/public.xml: every resource that res/ defines, pinned to the id that the
# first commit's R.java files give it (aapt refuses a public entry for an undefined resource).
import glob, os, re, xml.etree.ElementTree as ET

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ids = {}
for path in glob.glob(os.path.join(root, "src/main/java/**/R.java"), recursive=True):
    kind = None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+)", line)
        if m and m.group(1) != "R":
            kind = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+)", line)
        if m and kind:
            ids[(kind, m.group(1))] = m.group(2)

TAGS = {"string": "string", "string-array": "array", "array": "array", "integer-array": "array",
        "color": "color", "dimen": "dimen", "style": "style", "attr": "attr"}
defined = set()
res = os.path.join(root, "res")
for folder in os.listdir(res):
    kind = folder.split("-")[0]
    for name in os.listdir(os.path.join(res, folder)):
        path = os.path.join(res, folder, name)
        if kind != "values":
            defined.add((kind, name.split(".")[0]))
        elif name != "public.xml":
            for el in ET.parse(path).getroot().iter():
                kind_of = el.get("type") if el.tag == "item" else TAGS.get(el.tag)
                if kind_of and el.get("name"):
                    defined.add((kind_of, el.get("name").replace(".", "_")))

lines = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Written by tools/pin_ids.py during the build. -->", "<resources>"]
for kind, name in sorted(defined & set(ids)):
    style_name = name.replace("_", ".") if kind == "style" else name
    lines.append(f'    <public type="{kind}" name="{style_name}" id="{ids[(kind, name)]}"/>')
lines.append("</resources>")
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write("\n".join(lines) + "\n")
