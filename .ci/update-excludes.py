#!/usr/bin/env python3
"""Finds the source files that don't compile yet and writes them into pom.xml's compiler excludes
and README.md's list, between the EXCLUDES markers. Run from the project's root after
`mvn -q generate-sources` (the grammar's generated parser must be there).

It compiles with javac, the way the pom does, drops each file of src/main/java that has an error,
and compiles again until the rest is clean (a file that needs a dropped one falls out in the next
round). Errors in stubs/ are never dropped: they are printed and the script fails. Tests are then
compiled against the result, and tests that don't compile are listed as testExcludes.
"""
import os
import re
import subprocess
import sys
import tempfile

ROOT = os.getcwd()
MAIN = "src/main/java"
STUBS = "stubs/src/main/java"
GEN = "target/generated-sources/antlr4"
TEST = "src/test/java"
LOMBOK = os.path.expanduser("~/.m2/repository/org/projectlombok/lombok/1.18.36/lombok-1.18.36.jar")
# Classes that stand twice: the copy that nothing uses stays out, so each is built once.
TWICE = ["com/torvirix/filerunner/view/activity/MysqlRunner.java",
         "com/torvirix/filerunner/view/activity/PostgresMonitorer.java",
         "com/torvirix/filerunner/sql/ResulsetConsumer.java"] + [
    "com/torvirix/filerunner/view/results/%sColumnHandler.java" % n
    for n in ("A", "DateTimeOffset", "Double", "Int", "Long", "Object", "String", "TimeStamp")]
ERR = re.compile(r"^(/[^:]+\.java):\d+: error:", re.M)


def sources(*roots):
    out = []
    for r in roots:
        for d, _, fs in os.walk(os.path.join(ROOT, r)):
            out += [os.path.join(d, f) for f in fs if f.endswith(".java")]
    return sorted(out)


def classpath(scope):
    f = tempfile.mktemp()
    subprocess.run(["mvn", "-B", "-q", "dependency:build-classpath", "-Dmdep.includeScope=" + scope,
                    "-Dmdep.outputFile=" + f], check=True, stdout=subprocess.DEVNULL)
    return open(f).read().strip()


def javac(files, cp, out):
    args = tempfile.mktemp()
    with open(args, "w") as f:
        f.write("\n".join('"%s"' % p for p in files))
    r = subprocess.run(["javac", "-d", out, "-cp", cp, "-processorpath", LOMBOK, "-encoding", "UTF-8",
                        "-source", "17", "-target", "17", "-nowarn", "-Xmaxerrs", "100000",
                        "-XDshould-stop.ifError=FLOW", "--add-exports", "java.desktop/sun.swing=ALL-UNNAMED",
                        "@" + args], capture_output=True, text=True)
    return r.returncode, r.stdout + r.stderr


def rel(p, root):
    return os.path.relpath(p, os.path.join(ROOT, root))


def settle(files, cp, droppable, out):
    dropped = set(f for f in files if rel(f, MAIN) in TWICE)
    while files:
        rc, log = javac([f for f in files if f not in dropped], cp, out)
        bad = set(ERR.findall(log))
        if rc == 0 and not bad:
            return dropped, log
        hard = [b for b in bad if not droppable(b)]
        if hard or not bad:
            print(log[-20000:])
            sys.exit("errors in files that may not be dropped: %s" % sorted(hard))
        dropped |= bad
        print("round: %d files dropped, %d in all" % (len(bad), len(dropped)), flush=True)
    return dropped, ""


def replace(path, begin, end, body):
    text = open(path).read()
    a = text.index(begin) + len(begin)
    b = text.index(end, a)
    open(path, "w").write(text[:a] + body + text[b:])


def main():
    cp = classpath("compile")
    out = tempfile.mkdtemp()
    main_files = sources(MAIN, STUBS, GEN)
    dropped, _ = settle(main_files, cp, lambda p: p.startswith(os.path.join(ROOT, MAIN)), out)
    tcp = classpath("test") + ":" + out
    tdropped, _ = settle(sources(TEST), tcp, lambda p: True, tempfile.mkdtemp())
    ex = sorted(rel(p, MAIN) for p in dropped)
    tex = sorted(rel(p, TEST) for p in tdropped)
    ind = "\n\t\t\t\t\t\t"
    replace("pom.xml", "<!-- EXCLUDES-BEGIN: first-commit files that don't compile yet (listed in README.md) -->",
            "<!-- EXCLUDES-END -->", "".join(ind + "<exclude>%s</exclude>" % e for e in ex) + ind)
    replace("pom.xml", "<!-- TEST-EXCLUDES-BEGIN -->", "<!-- TEST-EXCLUDES-END -->",
            "".join(ind + "<testExclude>%s</testExclude>" % e for e in tex) + ind)
    first = set(subprocess.run(["git", "ls-tree", "-r", "--name-only", "a220f42", MAIN], capture_output=True,
                               text=True).stdout.split())
    lines = ["- `%s`%s" % (e, "" if os.path.join(MAIN, e) in first else " (new)") for e in ex]
    lines += ["- test `%s`" % e for e in tex]
    replace("README.md", "<!-- EXCLUDES-BEGIN -->", "<!-- EXCLUDES-END -->",
            "\n" + ("\n".join(lines) if lines else "(none)") + "\n")
    print("excluded %d main and %d test files" % (len(ex), len(tex)))


if __name__ == "__main__":
    main()
