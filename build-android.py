#!/usr/bin/env python3
"""Android build steps that Maven lacks, run in generate-sources (see pom.xml):
AAR classes onto the class paths, one merged manifest, R classes and the resource apk from
aapt, Robolectric's test_config.properties, and the stand-in servers' TLS key and trust store."""
import os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.abspath(__file__))
TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, "target"))
PACKAGE = "com.soltatia.iconnect"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
A = "{http://schemas.android.com/apk/res/android}"
T = "{http://schemas.android.com/tools}"
ET.register_namespace("android", A[1:-1])
ET.register_namespace("tools", T[1:-1])


def unpack_jars(aar, into):
    with zipfile.ZipFile(aar) as outer:
        for name in outer.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(outer.open(name)) as jar:
                    jar.extractall(into, [n for n in jar.namelist() if not n.endswith(".MF")])


def unpack_res(aar, into):
    """Writes the AAR's res in a form aapt 1 and API 29's framework read."""
    found = False
    with zipfile.ZipFile(aar) as outer:
        for name in outer.namelist():
            if not name.startswith("res/") or name.endswith("/"):
                continue
            found = True
            data = outer.read(name)
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
                text = re.sub(r'<(attr|item) name="android:lStar"[^>]*?(/>|>[^<]*</item>)', "", text)
                data = text.encode("utf-8")
            path = os.path.join(into, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(data)
    return os.path.join(into, "res") if found else None


def merge_manifests(app, libraries):
    tree = ET.parse(app)
    root = tree.getroot()
    application = root.find("application")
    known = {(e.tag, e.get(A + "name")) for e in list(root) + list(application)}
    for library in libraries:
        lib = ET.fromstring(library.replace("${applicationId}", PACKAGE))
        parents = [(root, [e for e in lib if e.tag in ("uses-permission", "permission", "queries")])]
        if lib.find("application") is not None:
            parents.append((application, list(lib.find("application"))))
        for parent, elements in parents:
            for element in elements:
                key = (element.tag, element.get(A + "name"))
                if element.get(T + "node") == "remove" or key[1] is None and element.tag != "queries":
                    continue
                if key in known:
                    existing = next(e for e in parent if (e.tag, e.get(A + "name")) == key)
                    names = {c.get(A + "name") for c in existing}
                    existing.extend(c for c in element if c.get(A + "name") not in names)
                else:
                    known.add(key)
                    parent.append(element)
    return ET.tostring(root, encoding="unicode")


def make_stub_tls():
    """A self-signed key pair for the stand-in servers (stubs/servers) naming every host of
    stubs/servers/hosts, and a trust store holding its certificate for the tests' JVM."""
    key_store = os.path.join(TARGET, "stubs-tls.p12")
    if os.path.exists(key_store):
        return
    names = []
    with open(os.path.join(ROOT, "stubs", "servers", "hosts")) as hosts:
        for line in hosts:
            names += [n for n in line.split("#")[0].split()[1:] if n not in names]
    trust_store = os.path.join(TARGET, "stubs-trust.p12")
    certificate = os.path.join(TARGET, "stubs-tls.pem")
    for stale in (trust_store, certificate):
        if os.path.exists(stale):
            os.remove(stale)
    os.makedirs(TARGET, exist_ok=True)
    store = ["-storetype", "PKCS12", "-storepass", "changeit"]
    subprocess.run(["keytool", "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=vpn-service.example",
                    "-ext", "SAN=" + ",".join("dns:" + n for n in names),
                    "-keystore", key_store] + store, check=True)
    subprocess.run(["keytool", "-exportcert", "-rfc", "-alias", "stubs", "-keystore", key_store,
                    "-file", certificate] + store, check=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "stubs", "-file", certificate,
                    "-keystore", trust_store] + store, check=True)


def main():
    make_stub_tls()
    aars = os.path.join(TARGET, "aar")
    main_aars = sorted(os.listdir(os.path.join(aars, "main")))
    test_only = sorted(set(os.listdir(os.path.join(aars, "test"))) - set(main_aars))
    for name in main_aars:
        unpack_jars(os.path.join(aars, "main", name), os.path.join(TARGET, "classes"))
    for name in test_only:
        unpack_jars(os.path.join(aars, "test", name), os.path.join(TARGET, "test-classes"))

    res_dirs, packages, manifests = [], [], []
    for name in main_aars:
        aar = os.path.join(aars, "main", name)
        with zipfile.ZipFile(aar) as outer:
            manifest = outer.read("AndroidManifest.xml").decode("utf-8")
        manifests.append(manifest)
        packages.append(ET.fromstring(manifest).get("package"))
        res = unpack_res(aar, os.path.join(TARGET, "aar-res", name[:-4]))
        if res:
            res_dirs.append(res)

    android = os.path.join(TARGET, "android")
    os.makedirs(android, exist_ok=True)
    merged = os.path.join(android, "AndroidManifest.xml")
    with open(merged, "w", encoding="utf-8") as out:
        out.write(merge_manifests(os.path.join(ROOT, "src/main/AndroidManifest.xml"), manifests))
    assets = os.path.join(android, "assets")
    os.makedirs(assets, exist_ok=True)
    generated = os.path.join(TARGET, "generated-sources", "r")
    os.makedirs(generated, exist_ok=True)
    apk = os.path.join(android, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "-J", generated, "-M", merged, "-I", FRAMEWORK, "-F", apk, "-A", assets,
               "-S", os.path.join(ROOT, "src/main/res")]
    for res in res_dirs:
        command += ["-S", res]
    command += ["--extra-packages", ":".join(sorted(set(packages) - {PACKAGE}))]
    subprocess.run(command, check=True)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write(f"android_merged_manifest={merged}\nandroid_resource_apk={apk}\n"
                  f"android_merged_assets={assets}\nandroid_custom_package={PACKAGE}\n")


if __name__ == "__main__":
    main()
