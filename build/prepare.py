#!/usr/bin/env python3
"""Prepares the Android parts that Maven can't: run by exec-maven-plugin in generate-sources.

1. Copies the main sources (src/main/java less the excluded paths, and the stubs/ main roots) to target/src-main.
2. Explodes each AAR's classes.jar (and libs/*.jar) into target/classes (main) or target/test-classes (test only).
3. Runs aapt over src/main/res and the AARs' res: target/android/resources.ap_ and the R classes
   (the app's, ru.dratalia.vpn.core's and each library's) in target/generated-sources/aapt.
4. Writes Robolectric's test_config.properties, which points it at resources.ap_.
Usage: prepare.py <project dir> [excluded paths, relative to src/main/java, whitespace-separated]
"""
import os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
excluded = set(" ".join(sys.argv[2:]).split())
target = os.path.join(base, "target")
MAIN_ROOTS = ["src/main/java", "stubs/libbox", "stubs/firebase", "stubs/camera"]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def copy_sources():
    out = os.path.join(target, "src-main")
    shutil.rmtree(out, ignore_errors=True)
    for root in MAIN_ROOTS:
        src = os.path.join(base, root)
        for d, _, files in os.walk(src):
            for f in files:
                rel = os.path.relpath(os.path.join(d, f), src)
                if root == "src/main/java" and rel in excluded:
                    continue
                os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(d, f), os.path.join(out, rel))


def explode(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith("/") or n.startswith("META-INF/") and not n.startswith("META-INF/services/") \
                    and not n.endswith(".kotlin_module"):
                continue
            path = os.path.join(dest, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(z.read(n))


def unpack_aars(scope, dest, skip=()):
    """Unzips each AAR once and explodes its jars into dest; returns the unzipped folders."""
    folders = []
    src = os.path.join(target, "aar", scope)
    for name in sorted(os.listdir(src)) if os.path.isdir(src) else []:
        if name in skip:
            continue
        folder = os.path.join(target, "aar-x", name[:-4])
        if not os.path.isdir(folder):
            with zipfile.ZipFile(os.path.join(src, name)) as z:
                z.extractall(folder)
        stamp = os.path.join(folder, ".exploded-" + scope)
        if not os.path.exists(stamp) or not os.path.isdir(dest):
            jars = [os.path.join(folder, "classes.jar")]
            libs = os.path.join(folder, "libs")
            jars += [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
            for j in jars:
                if os.path.exists(j):
                    explode(j, dest)
            open(stamp, "w").close()
        folders.append(folder)
    return folders


def library_res(folder):
    """The AAR's res, with the fixes aapt 1 needs; None when it has none."""
    res = os.path.join(folder, "res")
    if not os.path.isdir(res):
        return None
    fixed = os.path.join(target, "aar-res", os.path.basename(folder))
    shutil.rmtree(fixed, ignore_errors=True)
    shutil.copytree(res, fixed)
    for d, _, files in os.walk(fixed):
        for f in files:
            if f.endswith(".xml"):
                p = os.path.join(d, f)
                text = open(p, encoding="utf-8").read()
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                new = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", new)
                if new != text:
                    open(p, "w", encoding="utf-8").write(new)
    return fixed


def aar_package(folder):
    rtxt = os.path.join(folder, "R.txt")
    if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
        return None
    manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
    return re.search(r'package="([^"]+)"', manifest).group(1)


def run_aapt(folders):
    android = os.path.join(target, "android")
    gen = os.path.join(target, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(os.path.join(android, "manifest"), exist_ok=True)
    # aapt 1 knows API 29's attributes only; Robolectric still reads the real manifest's values from the code.
    manifest = open(os.path.join(base, "src/main/AndroidManifest.xml"), encoding="utf-8").read()
    manifest = re.sub(r'\s+android:(dataExtractionRules|foregroundServiceType)="[^"]*"', "", manifest)
    copy = os.path.join(android, "manifest", "AndroidManifest.xml")
    open(copy, "w", encoding="utf-8").write(manifest)
    res = [r for r in (library_res(f) for f in folders) if r]
    packages = ["ru.dratalia.vpn.core"] + sorted({p for p in (aar_package(f) for f in folders) if p})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", copy,
           "-I", FRAMEWORK, "-S", os.path.join(base, "src/main/res")]
    for r in res:
        cmd += ["-S", r]
    if os.path.isdir(os.path.join(base, "src/main/assets")):
        cmd += ["-A", os.path.join(base, "src/main/assets")]
    cmd += ["-J", gen, "--extra-packages", ":".join(packages), "-F", os.path.join(android, "resources.ap_")]
    subprocess.run(cmd, check=True)
    # androidx.core's bytecode reads the index of android:lStar, which API 29 lacks: give it the app attribute's.
    core_r = os.path.join(gen, "androidx", "core", "R.java")
    if os.path.exists(core_r):
        text = open(core_r, encoding="utf-8").read()
        index = re.search(r"int ColorStateListItem_lStar = (\d+);", text).group(1)
        text = text.replace("public static final int ColorStateListItem_lStar =",
                            "public static final int ColorStateListItem_android_lStar = %s;\n"
                            "        public static final int ColorStateListItem_lStar =" % index, 1)
        open(core_r, "w", encoding="utf-8").write(text)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(android, "resources.ap_"))


copy_sources()
main = unpack_aars("main", os.path.join(target, "classes"))
unpack_aars("test", os.path.join(target, "test-classes"), skip=set(os.listdir(os.path.join(target, "aar", "main"))))
run_aapt(main)
