#!/usr/bin/env python3
"""Maven generate-sources step (run by exec-maven-plugin from the project root).

1. Mirrors src/main/java and stubs/java into target/src-filtered/ as symlinks, leaving out the
   paths of pom.xml's build.excludes (env BUILD_EXCLUDES); Kotlin and javac compile the mirror.
2. Unpacks the AARs that maven-dependency-plugin copied into target/aars/<scope>/: classes.jar
   and libs/*.jar into target/classes (test scope: target/test-classes), res/ for aapt,
   rewritten where aapt v1 rejects what aapt2 accepts.
3. Runs Debian's aapt v1: R.java for the app package, the resource APK Robolectric loads,
   then an R.java for each library package from its own R.txt with the ids aapt gave.
4. Writes com/android/tools/test_config.properties into target/test-classes.
5. Builds the Android-extensions compiler plugin jar with our views-only registrar.
Usage: prepare.py APP_PACKAGE FRAMEWORK_RES_APK JAVA_HOME
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

APP_PKG, FRAMEWORK, JAVA_HOME = sys.argv[1:4]
ROOT = os.getcwd()
T = os.path.join(ROOT, "target")
GEN_R = os.path.join(T, "generated-sources", "r")
SRC_ROOTS = ["src/main/java", "stubs/java"]


def log(msg):
    print("[prepare] " + msg, flush=True)


def write_if_changed(path, text):
    if os.path.exists(path) and open(path, encoding="utf-8").read() == text:
        return
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


# 1. sources minus the exclude list -------------------------------------------------------
def glob_regex(pattern):
    out, i = "", 0
    while i < len(pattern):
        if pattern.startswith("**/", i):
            out, i = out + "(?:.*/)?", i + 3
        elif pattern.startswith("**", i):
            out, i = out + ".*", i + 2
        elif pattern[i] == "*":
            out, i = out + "[^/]*", i + 1
        elif pattern[i] == "?":
            out, i = out + "[^/]", i + 1
        else:
            out, i = out + re.escape(pattern[i]), i + 1
    return re.compile(out.rstrip("/") + "(?:/.*)?$")  # a folder stands for all it holds


def mirror_sources():
    patterns = [p.strip() for p in os.environ.get("BUILD_EXCLUDES", "").split() if p.strip()]
    regexes = [glob_regex(p) for p in patterns]
    used = set()
    dest_root = os.path.join(T, "src-filtered")
    shutil.rmtree(dest_root, ignore_errors=True)
    kept = left = 0
    for root in SRC_ROOTS:
        os.makedirs(os.path.join(dest_root, root), exist_ok=True)
        for d, _, files in os.walk(os.path.join(ROOT, root)):
            for name in files:
                rel = os.path.relpath(os.path.join(d, name), ROOT).replace(os.sep, "/")
                hit = [p for p, r in zip(patterns, regexes) if r.match(rel)]
                if hit:
                    used.update(hit)
                    left += 1
                    continue
                dest = os.path.join(dest_root, rel)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                os.symlink(os.path.join(d, name), dest)
                kept += 1
    log(f"sources: {kept} files compiled, {left} kept out by build.excludes")
    unused = [p for p in patterns if p not in used]
    if unused:
        log("build.excludes entries that match no file: " + " ".join(unused))


def drop_old_kotlin_output():
    """Kotlin recompiles everything: remove its last output, and its copies beside the AAR classes."""
    for kdir, out in (("kotlin-classes", "classes"), ("kotlin-test-classes", "test-classes")):
        kroot = os.path.join(T, kdir)
        for d, _, files in os.walk(kroot):
            for name in files:
                copy = os.path.join(T, out, os.path.relpath(os.path.join(d, name), kroot))
                if os.path.exists(copy):
                    os.remove(copy)
        shutil.rmtree(kroot, ignore_errors=True)


# 2. AARs -----------------------------------------------------------------------------------
def unpack_aars():
    """Returns [(stem, dir, scope)] for every AAR copied by maven-dependency-plugin."""
    aars = []
    for aar in sorted(glob.glob(os.path.join(T, "aars", "*", "*.aar"))):
        scope = os.path.basename(os.path.dirname(aar))
        stem = os.path.basename(aar)[:-4]
        dest = os.path.join(T, "aar", stem)
        stamp = os.path.join(dest, ".unpacked")
        if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
            shutil.rmtree(dest, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(dest)
            if os.path.isdir(os.path.join(dest, "res")):
                rewrite_res(os.path.join(dest, "res"))
            open(stamp, "w").close()
        aars.append((stem, dest, "test" if scope == "test" else "main"))
    return aars


def unpack_classes(aars):
    for scope, out in (("main", "classes"), ("test", "test-classes")):
        out = os.path.join(T, out)
        mine = [a for a in aars if a[2] == scope]
        stamp = os.path.join(out, ".aar-classes")
        listing = "\n".join(sorted(a[0] for a in mine))
        if os.path.exists(stamp) and open(stamp).read() == listing:
            continue
        os.makedirs(out, exist_ok=True)
        for stem, d, _ in mine:
            for jar in [os.path.join(d, "classes.jar")] + sorted(glob.glob(os.path.join(d, "libs", "*.jar"))):
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(out, [n for n in z.namelist() if not n.startswith("META-INF/MANIFEST")])
        with open(stamp, "w") as f:
            f.write(listing)
        log(f"classes of {len(mine)} {scope} AARs unpacked into {os.path.relpath(out, ROOT)}")


ID_TAG = re.compile(r'<id\b([^>]*?)(?:/>|>\s*</id>)')
ANDROID_ATTR = re.compile(r'<attr\b[^>]*\bname="android:[^"]*"[^>]*>')
FORMAT = re.compile(r'\s+format="[^"]*"')
PERCENT_DIMEN = re.compile(r'<dimen\b([^>]*)>\s*([-0-9.]+%p?)\s*</dimen>')
ID_REF = re.compile(r'"@id/([A-Za-z0-9_.]+)"')
DECLARED_ID = re.compile(r'<item\b[^>]*\btype="id"[^>]*\bname="([^"]+)"|<item\b[^>]*\bname="([^"]+)"[^>]*\btype="id"')


def rewrite_res(res):
    """aapt2-only forms that aapt v1 rejects (BUILD-NOTES.md, Resources)."""
    declared, referenced = set(), set()
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            new = ID_TAG.sub(r'<item type="id"\1/>', text)
            new = ANDROID_ATTR.sub(lambda m: FORMAT.sub("", m.group(0)), new)
            new = PERCENT_DIMEN.sub(r'<item type="dimen" format="fraction"\1>\2</item>', new)
            declared.update(a or b for a, b in DECLARED_ID.findall(new))
            if new != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(new)
        else:
            referenced.update(ID_REF.findall(text))
    missing = sorted(referenced - declared)
    if missing:
        os.makedirs(os.path.join(res, "values"), exist_ok=True)
        with open(os.path.join(res, "values", "aapt1-ids.xml"), "w", encoding="utf-8") as f:
            f.write("<resources>\n" + "".join(f'  <item type="id" name="{n}"/>\n' for n in missing) + "</resources>\n")


def pom_info(pom):
    """(groupId:artifactId, [groupId:artifactId of dependencies]) from a copied POM."""
    ns = {"m": "http://maven.apache.org/POM/4.0.0"}
    root = ET.parse(pom).getroot()
    q = (lambda e, t: e.findtext("m:" + t, namespaces=ns)) if root.tag.startswith("{") else (lambda e, t: e.findtext(t))
    pre = "m:" if root.tag.startswith("{") else ""
    group = q(root, "groupId") or root.findtext(pre + "parent/" + pre + "groupId", namespaces=ns)
    deps = []
    for d in root.findall(f"{pre}dependencies/{pre}dependency", ns):
        g = (q(d, "groupId") or "").replace("${project.groupId}", group or "").replace("${pom.groupId}", group or "")
        deps.append(f"{g}:{q(d, 'artifactId')}")
    return f"{group}:{q(root, 'artifactId')}", deps


def order_dependents_first(aars):
    """aapt v1 takes the first -S that holds a resource: dependents before their dependencies."""
    by_key, deps = {}, {}
    for stem, d, _ in aars:
        poms = glob.glob(os.path.join(T, "aars", stem + ".pom")) + glob.glob(os.path.join(T, "aars", "*", stem + ".pom"))
        key, dl = pom_info(poms[0]) if poms else (stem, [])
        by_key[key] = stem
        deps[stem] = dl
    post, seen = [], set()

    def visit(stem):
        if stem in seen:
            return
        seen.add(stem)
        for k in deps[stem]:
            if k in by_key:
                visit(by_key[k])
        post.append(stem)

    for stem in sorted(deps):
        visit(stem)
    rank = {s: i for i, s in enumerate(reversed(post))}
    return sorted(aars, key=lambda a: rank[a[0]])


# 3. aapt -----------------------------------------------------------------------------------
def fingerprint(paths, extra):
    h = hashlib.sha1(extra.encode())
    for p in paths:
        for d, _, files in sorted(os.walk(p)) if os.path.isdir(p) else [(os.path.dirname(p), [], [os.path.basename(p)])]:
            for name in sorted(files):
                f = os.path.join(d, name)
                if os.path.exists(f):
                    st = os.stat(f)
                    h.update(f"{f}|{st.st_size}|{st.st_mtime_ns}\n".encode())
    return h.hexdigest()


def run_aapt(aars):
    manifest = os.path.join(ROOT, "src/main/AndroidManifest.xml")
    res = [os.path.join(ROOT, "src/main/res")] + [os.path.join(d, "res") for _, d, scope in aars if scope == "main"]
    res = [r for r in res if os.path.isdir(r)]
    assets = os.path.join(ROOT, "src/main/assets")
    out = os.path.join(T, "aapt")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "--custom-package", APP_PKG,
           "-J", os.path.join(out, "r"), "--output-text-symbols", out,
           "-F", os.path.join(out, "resources.ap_")]
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for r in res:
        cmd += ["-S", r]
    fp = fingerprint([manifest, assets] + res, " ".join(cmd))
    stamp = os.path.join(out, ".fingerprint")
    if os.path.exists(stamp) and open(stamp).read() == fp and os.path.exists(os.path.join(out, "R.txt")):
        return out
    if not os.path.exists(manifest):
        sys.exit("[prepare] missing " + manifest)
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(os.path.join(out, "r"))
    log(f"aapt: {len(res)} res dirs")
    if subprocess.run(cmd).returncode != 0:
        sys.exit("[prepare] aapt failed")
    with open(stamp, "w") as f:
        f.write(fp)
    return out


def parse_rtxt(path):
    """{(type, name): (javatype, value)} from an R.txt."""
    syms = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            syms[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return syms


def manifest_package(d):
    try:
        return ET.parse(os.path.join(d, "AndroidManifest.xml")).getroot().get("package")
    except (OSError, ET.ParseError):
        return None


def write_r_classes(aars, aapt_out):
    written = set()
    for d, _, files in os.walk(os.path.join(aapt_out, "r")):
        for name in files:
            rel = os.path.relpath(os.path.join(d, name), os.path.join(aapt_out, "r"))
            write_if_changed(os.path.join(GEN_R, rel), open(os.path.join(d, name), encoding="utf-8").read())
            written.add(os.path.join(GEN_R, rel))
    app = parse_rtxt(os.path.join(aapt_out, "R.txt"))
    wanted = {}
    for _, d, scope in aars:
        pkg, rtxt = manifest_package(d), os.path.join(d, "R.txt")
        if scope == "main" and pkg and pkg != APP_PKG and os.path.exists(rtxt):
            wanted.setdefault(pkg, set()).update(parse_rtxt(rtxt))
    for pkg, keys in sorted(wanted.items()):
        types = {}
        for t, n in sorted(keys):
            if (t, n) in app:
                types.setdefault(t, []).append((n,) + app[(t, n)])
        if not types:
            continue
        lines = [f"package {pkg};\n\npublic final class R {{"]
        for t, fields in sorted(types.items()):
            lines.append(f"  public static final class {t} {{")
            for n, jt, v in fields:
                v = "{" + v.strip("{} ") + "}" if jt == "int[]" else v
                lines.append(f"    public static final {jt} {n} = {v};")
            lines.append("  }")
        lines.append("}\n")
        path = os.path.join(GEN_R, *pkg.split("."), "R.java")
        write_if_changed(path, "\n".join(lines))
        written.add(path)
    for d, _, files in os.walk(GEN_R):
        for name in files:
            if os.path.join(d, name) not in written:
                os.remove(os.path.join(d, name))
    log(f"R: {APP_PKG} and {len(wanted)} library packages")


# 4. Robolectric's test config ---------------------------------------------------------------
def write_test_config(aapt_out):
    write_if_changed(os.path.join(T, "test-classes", "com", "android", "tools", "test_config.properties"),
                     f"android_merged_manifest={os.path.join(ROOT, 'src/main/AndroidManifest.xml')}\n"
                     f"android_resource_apk={os.path.join(aapt_out, 'resources.ap_')}\n"
                     f"android_custom_package={APP_PKG}\n")


# 5. Android-extensions plugin with the views-only registrar ----------------------------------
def build_extensions_plugin():
    kext = os.path.join(T, "kext")
    src = os.path.join(ROOT, "build-tools", "ViewsRegistrar.java")
    plugin = os.path.join(kext, "kotlin-android-extensions.jar")
    out = os.path.join(kext, "android-extensions-views.jar")
    if os.path.exists(out) and os.path.getmtime(out) >= max(os.path.getmtime(src), os.path.getmtime(plugin)):
        return
    classes = os.path.join(kext, "classes")
    shutil.rmtree(classes, ignore_errors=True)
    javac = os.path.join(JAVA_HOME, "bin", "javac")
    if not os.path.exists(javac):
        javac = shutil.which("javac")
    cp = os.pathsep.join(glob.glob(os.path.join(kext, "*.jar")))
    subprocess.run([javac, "-nowarn", "-Xlint:none", "-d", classes, "-cp", cp, src], check=True)
    service = "META-INF/services/org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar"
    with zipfile.ZipFile(plugin) as zin, zipfile.ZipFile(out + ".tmp", "w", zipfile.ZIP_DEFLATED) as zout:
        for item in zin.infolist():
            if item.filename != service:
                zout.writestr(item, zin.read(item.filename))
        zout.writestr(service, "ua.brilelia.build.ViewsRegistrar\n")
        for d, _, files in os.walk(classes):
            for name in files:
                f = os.path.join(d, name)
                zout.write(f, os.path.relpath(f, classes))
    os.replace(out + ".tmp", out)
    log("android-extensions plugin with the views registrar built")


if __name__ == "__main__":
    mirror_sources()
    drop_old_kotlin_output()
    aars = order_dependents_first(unpack_aars())
    unpack_classes(aars)
    aapt_out = run_aapt(aars)
    write_r_classes(aars, aapt_out)
    write_test_config(aapt_out)
    build_extensions_plugin()
