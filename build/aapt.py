#!/usr/bin/env python3
"""Android part of the Maven build (run at generate-sources, argument: the target folder).

1. Unpacks every AAR that dependency:copy-dependencies put under target/aar/{main,test}: its
   classes.jar and libs/*.jar go into target/classes (main) or target/test-classes (test-only).
2. Copies the libraries' res/ folders with the rewrites Debian's aapt (v1, API 29) needs, then runs
   one aapt over the app's manifest and res/ first and every library's res/ after it, writing the R
   classes of the app and of each library (-J) and the resource APK (-F).
3. Writes Robolectric's test_config.properties, which points it at that APK, the manifest and the
   assets.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = os.path.abspath(sys.argv[1])
ROOT = os.path.dirname(TARGET)
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
SKIP = ("META-INF/MANIFEST.MF", "module-info.class")


def unpack(scope, dest):
    """Unpacks each AAR of one scope; returns {name: folder} of the unpacked AARs."""
    found = {}
    src = os.path.join(TARGET, "aar", scope)
    for folder, _, files in sorted(os.walk(src)):
        for name in sorted(files):
            if not name.endswith(".aar"):
                continue
            stem = name[:-4]
            out = os.path.join(TARGET, "aar-x", scope, stem)
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(folder, name)) as aar:
                aar.extractall(out)
            jars = [os.path.join(out, "classes.jar")]
            libs = os.path.join(out, "libs")
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
            for jar in jars:
                if os.path.isfile(jar):
                    with zipfile.ZipFile(jar) as z:
                        for entry in z.namelist():
                            if not entry.endswith(SKIP) and not entry.endswith("/"):
                                z.extract(entry, dest)
            found[stem] = out
    return found


def package_of(manifest):
    with open(manifest, encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


# Framework symbols that API 29's framework-res.apk lacks.
NEWER_FRAMEWORK = re.compile(r"android:lStar|@android:color/system_")


def qualifier_api(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def copy_res(name, res, out):
    """Copies one library's res/ into out, rewritten for aapt v1."""
    shutil.copytree(res, out)
    for folder in os.listdir(out):
        path = os.path.join(out, folder)
        if qualifier_api(folder) > 29 and any(
                NEWER_FRAMEWORK.search(open(os.path.join(path, f), encoding="utf-8").read())
                for f in os.listdir(path) if f.endswith(".xml")):
            shutil.rmtree(path)
    xmls = [os.path.join(d, f) for d, _, fs in os.walk(out) for f in fs if f.endswith(".xml")]
    texts = {p: open(p, encoding="utf-8").read() for p in xmls}
    macros = {}
    for text in texts.values():
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[m.group(1)] = m.group(2).strip()
    for path, text in texts.items():
        new = text
        if "/values" in path:
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
            new = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', "", new)
            new = re.sub(r'<attr format="[^"]*" (name="android:translation[XYZ]")', r"<attr \1", new)
            new = re.sub(r'<dimen name="([^"]+)">(\d+%)</dimen>', r'<item type="dimen" name="\1">\2</item>', new)
            new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if "/layout" in path:
            new = new.replace('"@id/', '"@+id/')
        new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], new)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)


def main():
    classes = os.path.join(TARGET, "classes")
    test_classes = os.path.join(TARGET, "test-classes")
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    libraries = unpack("main", classes)
    unpack("test", test_classes)

    libres = os.path.join(TARGET, "libres")
    shutil.rmtree(libres, ignore_errors=True)
    res_dirs, packages = [], []
    for name, folder in sorted(libraries.items()):
        manifest = os.path.join(folder, "AndroidManifest.xml")
        if not os.path.isfile(manifest):
            continue
        packages.append(package_of(manifest))
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            out = os.path.join(libres, name)
            copy_res(name, res, out)
            res_dirs.append(out)

    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(TARGET, "resources.apk")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
               "-I", FRAMEWORK, "-J", r_dir, "-F", apk,
               "-S", os.path.join(ROOT, "src", "main", "res"),
               "-A", os.path.join(ROOT, "src", "main", "assets")]
    for res in res_dirs:
        command += ["-S", res]
    extra = sorted(set(packages) - {package_of(manifest)})
    command += ["--extra-packages", ":".join(extra)]
    subprocess.run(command, check=True)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_assets=%s\n" % os.path.join(ROOT, "src", "main", "assets"))
        f.write("android_custom_package=%s\n" % package_of(manifest))


if __name__ == "__main__":
    main()
