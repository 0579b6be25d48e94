#!/usr/bin/env python3
"""Android packaging steps that Maven has no plugin for here.

unpack TARGET: every AAR in TARGET/aar-files gets its classes merged into TARGET/classes
  (META-INF left out but for *.kotlin_module) and is exploded into TARGET/aar/NAME, its res
  rewritten into what Debian's aapt (v0.2) reads.
aapt DEPS_TARGET TARGET MANIFEST RES ASSETS: packages the app's and the libraries' resources
  into TARGET/resources.ap_ (Robolectric's binary resources), writes R.java of the app and SDK
  packages, and an R of each library package with that library's symbols at the app's ids.
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGES = ['mx.dranevio.mx', 'com.fenvelia.mobilock.nuovo.sdk']


def unpack(target):
    classes, exploded = os.path.join(target, 'classes'), os.path.join(target, 'aar')
    shutil.rmtree(exploded, ignore_errors=True)
    framework_attrs = set(re.findall(r'android:attr/(\w+)', subprocess.run(
        ['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout))
    for name in sorted(os.listdir(os.path.join(target, 'aar-files'))):
        out = os.path.join(exploded, name[:-4])
        with zipfile.ZipFile(os.path.join(target, 'aar-files', name)) as aar:
            aar.extractall(out)
        jars, libs = [os.path.join(out, 'classes.jar')], os.path.join(out, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for entry in z.namelist():
                        if not entry.startswith('META-INF/') or entry.endswith('.kotlin_module'):
                            z.extract(entry, classes)
        if os.path.isdir(os.path.join(out, 'res')):
            rewrite_res(os.path.join(out, 'res'), framework_attrs)


def rewrite_res(res, framework_attrs):
    macros = {}
    for folder in os.listdir(res):
        if re.search(r'-v3\d', folder):
            shutil.rmtree(os.path.join(res, folder))
            continue
        for f in os.listdir(os.path.join(res, folder)):
            if f.endswith('.xml'):
                text = open(os.path.join(res, folder, f), encoding='utf-8').read()
                macros.update(re.findall(r'<macro name="(\w+)">([^<]*)</macro>', text))
    for folder in os.listdir(res):
        for f in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, f)
            if not f.endswith('.xml'):
                continue
            text = original = open(path, encoding='utf-8').read()
            if folder.startswith('values'):
                text = re.sub(r'<id name=', '<item type="id" name=', text)
                text = re.sub(r'<macro name="\w+">[^<]*</macro>', '', text)
                text = re.sub(r'<dimen name="(\w+)">([^<]*%)</dimen>',
                              r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
                text = re.sub(r'<attr [^>]*name="android:(\w+)"[^>]*/>', lambda m: re.sub(
                    r' format="[^"]*"', '', m.group(0)) if m.group(1) in framework_attrs else '', text)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
            text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
            if text != original:
                open(path, 'w', encoding='utf-8').write(text)


def aapt(deps_target, target, manifest, res, assets):
    exploded = os.path.join(deps_target, 'aar')
    libraries = []
    for name in sorted(os.listdir(exploded)):
        lib_manifest = open(os.path.join(exploded, name, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([\w.]+)"', lib_manifest).group(1)
        libraries.append((name, package))
    gen, symbols = os.path.join(target, 'generated-sources', 'r'), os.path.join(target, 'r-symbols')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    os.makedirs(symbols, exist_ok=True)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest,
               '-I', FRAMEWORK, '-F', os.path.join(target, 'resources.ap_'), '-J', gen,
               '--output-text-symbols', symbols, '--extra-packages', ':'.join(APP_PACKAGES[1:]), '-S', res]
    for name, _ in libraries:
        if os.path.isdir(os.path.join(exploded, name, 'res')):
            command += ['-S', os.path.join(exploded, name, 'res')]
    if os.path.isdir(assets):
        command += ['-A', assets]
    subprocess.run(command, check=True)
    app_symbols = {}
    for line in open(os.path.join(symbols, 'R.txt'), encoding='utf-8'):
        kind, type_, name, _ = line.split(' ', 3)
        app_symbols[(type_, name)] = line
    for name, package in libraries:
        r_txt = os.path.join(exploded, name, 'R.txt')
        if package in APP_PACKAGES or not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        keys = [tuple(l.split(' ')[1:3]) for l in open(r_txt, encoding='utf-8') if l.strip()]
        lines = [app_symbols[k] for k in keys if k in app_symbols]
        # An android: attribute newer than aapt's framework (API 29) is not in its styleable: it
        # gets an index past the array's end, where the array holds 0, an id that never has a value.
        for type_, name in keys:
            parent = name.split('_android_')[0]
            if type_ == 'styleable' and (type_, name) not in app_symbols and ('styleable', parent) in app_symbols:
                at = [i for i, l in enumerate(lines) if l.split(' ')[:3] == ['int[]', 'styleable', parent]][0]
                values = lines[at][lines[at].index('{') + 1:lines[at].index('}')].strip()
                lines.append('int styleable %s %d\n' % (name, len(values.split(',')) if values else 0))
                lines[at] = lines[at][:lines[at].index('{') + 1] + ' ' + (values + ', ' if values else '') + '0 }\n'
        write_r(gen, package, lines)


def write_r(gen, package, lines):
    types = {}
    for line in lines:
        kind, type_, name, value = line.rstrip('\n').split(' ', 3)
        types.setdefault(type_, []).append('        public static %s %s = %s;' % (
            'final int' if kind == 'int' else 'final int[]', name, value.replace('{', '{ ').strip()))
    body = '\n'.join('    public static final class %s {\n%s\n    }' % (t, '\n'.join(sorted(set(v))))
                     for t, v in sorted(types.items()))
    folder = os.path.join(gen, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w', encoding='utf-8') as out:
        out.write('package %s;\n\npublic final class R {\n%s\n}\n' % (package, body))


if __name__ == '__main__':
    {'unpack': unpack, 'aapt': aapt}[sys.argv[1]](*sys.argv[2:])
