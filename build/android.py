#!/usr/bin/env python3
"""Build step for the Android parts that Maven cannot do by itself.

Unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,test}: its classes go to
target/classes (main) or target/test-classes (test), its res/ to aapt. Runs Debian's aapt once over the
app's res/ and every AAR's res/ to write all R.java files with one id table and the resource APK, and
writes the test_config.properties that Robolectric reads.
Usage: android.py BASEDIR TARGETDIR
"""
import glob
import os
import re
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGES = ['gr.toolbox.main', 'gr.toolbox.common', 'gr.toolbox.app.dfu', 'gr.toolbox.app.fastdfu',
                'gr.toolbox.app.fwlog', 'gr.toolbox.app.pcs', 'gr.toolbox.app.ppk', 'gr.toolbox.app.relay',
                'gr.toolbox.app.ths', 'gr.toolbox.app.uart', 'gr.toolbox.profile.bps', 'gr.toolbox.profile.csc',
                'gr.toolbox.profile.hrs', 'gr.toolbox.profile.hts', 'gr.toolbox.profile.rsc', 'libuihelper']
ROOT = 'com.ralmetro.ble.'
ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>')


def unpack(aar, out, classes_dir):
    """Unpacks one AAR to out (once) and its jars' classes to classes_dir; returns (res dir, package)."""
    stamp = os.path.join(out, '.stamp')
    if not os.path.exists(stamp) or os.path.getmtime(stamp) < os.path.getmtime(aar):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        for values in glob.glob(os.path.join(out, 'res', 'values*', '*.xml')):
            with open(values, encoding='utf-8') as f:
                text = f.read()
            fixed = ID_TAG.sub(r'<item type="id" name="\1"/>', text)
            if fixed != text:
                with open(values, 'w', encoding='utf-8') as f:
                    f.write(fixed)
        open(stamp, 'w').close()
    os.makedirs(classes_dir, exist_ok=True)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF/')])
    package = None
    manifest = os.path.join(out, 'AndroidManifest.xml')
    if os.path.exists(manifest):
        m = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
        package = m.group(1) if m else None
    res = os.path.join(out, 'res')
    return (res if os.path.isdir(res) and os.listdir(res) else None), package


def main(base, target):
    res_dirs = [os.path.join(base, 'src', 'main', 'res')]
    packages = [ROOT + p for p in APP_PACKAGES]
    main_aars = set(os.listdir(os.path.join(target, 'aar', 'main')))
    for kind, classes in (('main', 'classes'), ('test', 'test-classes')):
        for aar in sorted(glob.glob(os.path.join(target, 'aar', kind, '*.aar'))):
            name = os.path.basename(aar)[:-4]
            if kind == 'test' and name + '.aar' in main_aars:
                continue
            res, package = unpack(aar, os.path.join(target, 'aar', 'x', name), os.path.join(target, classes))
            if kind == 'main' and package:
                packages.append(package)
                if res:
                    res_dirs.append(res)
    gen = os.path.join(target, 'generated-sources', 'r')
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(target, 'resources.ap_')
    manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-J', gen, '-M', manifest,
           '-I', FRAMEWORK, '-F', apk, '--extra-packages', ':'.join(sorted(set(packages)))]
    for res in res_dirs:
        cmd += ['-S', res]
    assets = os.path.join(base, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    subprocess.run(cmd, check=True)
    props = os.path.join(target, 'generated-test-resources', 'com', 'android', 'tools')
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
                % (apk, manifest, ROOT + 'gr.toolbox.main'))


if __name__ == '__main__':
    main(os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2]))
