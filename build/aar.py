#!/usr/bin/env python3
"""Unpacks the AARs that Maven resolved, links the resources with Debian's aapt and writes the R classes.

Run by Maven in generate-sources with the build folder and the project folder as its arguments. Each AAR's classes go into
classes/ (test-scoped ones into test-classes/); its res/ is fixed up for aapt v1 in the unpacked copy;
aapt makes com.zalrevan.app.R and resources.ap_ (with the assets), and every library's R is written from
its own R.txt with the app's ids. androidx.recyclerview gets none: src/main/java holds that R class.
Robolectric finds the manifest, the resources and the R package through test_config.properties.
"""
import os, re, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.zalrevan.app"
NO_R = {APP_PACKAGE, "androidx.recyclerview"}

target = os.path.abspath(sys.argv[1])
root = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.getcwd()


def aar_paths(name):
    path = os.path.join(target, name)
    text = open(path).read().strip() if os.path.exists(path) else ""
    return [p for p in text.split(os.pathsep) if p.endswith(".aar")]


def unpack(aar, classes):
    folder = os.path.join(target, "aars", os.path.basename(aar)[:-4])
    stamp = os.path.join(folder, ".done")
    if not os.path.exists(stamp):
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        fix_resources(os.path.join(folder, "res"))
        open(stamp, "w").close()
    jars = [os.path.join(folder, "classes.jar")]
    libs = os.path.join(folder, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if not entry.startswith("META-INF/") or entry.endswith(".kotlin_module"):
                        z.extract(entry, classes)
    return folder


def fix_resources(res):
    """The three aapt2-era constructs that aapt v1 rejects, rewritten in the unpacked copy only."""
    if not os.path.isdir(res):
        return
    for folder in os.listdir(res):
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if not name.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            fixed = text
            if folder.startswith("values"):
                fixed = re.sub(r'<attr\b[^>]*name="android:[^"]+"[^>]*>',
                               lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), fixed)
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', fixed)
            if folder.startswith(("layout", "menu", "xml")):
                fixed = fixed.replace('"@id/', '"@+id/')
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)


def manifest_package(folder):
    path = os.path.join(folder, "AndroidManifest.xml")
    match = re.search(r'package="([^"]+)"', open(path, encoding="utf-8").read()) if os.path.exists(path) else None
    return match.group(1) if match else None


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(package, library_symbols, app_symbols, out):
    lines = ["package %s;" % package, "", "public final class R {"]
    by_type = {}
    for kind, name in library_symbols:
        if (kind, name) in app_symbols:
            by_type.setdefault(kind, []).append(name)
    for kind in sorted(by_type):
        lines.append("  public static final class %s {" % kind)
        for name in sorted(by_type[kind]):
            java_type, value = app_symbols[(kind, name)]
            lines.append("    public static final %s %s = %s;" % (java_type, name, value))
        lines.append("  }")
    lines.append("}")
    folder = os.path.join(out, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    open(os.path.join(folder, "R.java"), "w").write("\n".join(lines) + "\n")


def main():
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    libraries = [unpack(aar, classes) for aar in aar_paths("aars.txt")]
    for aar in aar_paths("test-aars.txt"):
        unpack(aar, test_classes)

    generated = os.path.join(target, "generated-sources", "aapt")
    symbols_dir = os.path.join(target, "aapt")
    os.makedirs(generated, exist_ok=True)
    os.makedirs(symbols_dir, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-M", os.path.join(root, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK,
               "--custom-package", APP_PACKAGE, "-S", os.path.join(root, "src/main/res")]
    for folder in libraries:
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            command += ["-S", res]
    assets = os.path.join(root, "src/main/assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    command += ["-J", generated, "--output-text-symbols", symbols_dir,
                "-F", os.path.join(target, "resources.ap_")]
    subprocess.run(command, check=True)

    app_symbols = read_symbols(os.path.join(symbols_dir, "R.txt"))
    for folder in libraries:
        package = manifest_package(folder)
        r_txt = os.path.join(folder, "R.txt")
        if package and package not in NO_R and os.path.exists(r_txt):
            write_library_r(package, read_symbols(r_txt), app_symbols, generated)

    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(root, "src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


main()
