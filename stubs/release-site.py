#!/usr/bin/env python3
# Stand-in for the release site (not the real server): writes manifest.xml (every file of FOLDER but
# the manifests and the Java update zip, each with its size and MD5) and manifest-update.xml (that zip,
# where FOLDER has one), then serves FOLDER over HTTP on 127.0.0.1:PORT until stopped.
# Usage: python3 stubs/release-site.py FOLDER PORT
import functools, hashlib, http.server, os, sys
from xml.sax.saxutils import quoteattr

folder, port = sys.argv[1], int(sys.argv[2])
JAVA_UPDATE = "starparse-update-java.zip"


def write_manifest(manifest, names):
    with open(os.path.join(folder, manifest), "w") as out:
        out.write("<manifest>\n")
        for name in names:
            with open(os.path.join(folder, name), "rb") as f:
                data = f.read()
            out.write('\t<item name=%s size="%d" hash="%s"/>\n' % (quoteattr(name), len(data), hashlib.md5(data).hexdigest()))
        out.write("</manifest>\n")


names = sorted(os.path.relpath(os.path.join(d, f), folder).replace(os.sep, "/") for d, _, fs in os.walk(folder) for f in fs)
write_manifest("manifest.xml", [n for n in names if n not in ("manifest.xml", "manifest-update.xml", JAVA_UPDATE)])
if JAVA_UPDATE in names:
    write_manifest("manifest-update.xml", [JAVA_UPDATE])
handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=folder)
http.server.ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever()
