#!/usr/bin/env python3
"""The Android step of the build (run by the pom in generate-sources).

1. Unpacks every AAR that the pom copied to target/aar/files into target/aar/<name>/.
2. Merges their classes.jar and libs/*.jar into target/aar-classes.jar (compile and test class path).
3. Compiles src/main/res with the AARs' res folders through Debian's aapt against its framework-res.apk:
   R.java for the app and for every library package with resources (target/generated-sources/r), and
   the packed resources (target/resources.ap_) that Robolectric loads in its default (binary) mode,
   named by target/robolectric/com/android/tools/test_config.properties.
   Library resources that this aapt can't read (attributes newer than its framework) are left out.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
AAR = os.path.join(T, 'aar')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'zalbevik.android.gradehelper'


def newer(target, sources):
    return os.path.exists(target) and all(os.path.getmtime(s) <= os.path.getmtime(target) for s in sources)


def unpack():
    libs = []
    pom = open(os.path.join(ROOT, 'pom.xml'), encoding='utf-8').read()
    wanted = {'%s-%s.aar' % m for m in re.findall(
        r'<artifactItem><groupId>[^<]+</groupId><artifactId>([^<]+)</artifactId><version>([^<]+)</version>', pom)}
    for f in sorted(glob.glob(os.path.join(AAR, 'files', '*.aar'))):
        if os.path.basename(f) not in wanted:
            continue
        d = os.path.join(AAR, os.path.basename(f)[:-4])
        if not newer(d, [f]):
            shutil.rmtree(d, ignore_errors=True)
            with zipfile.ZipFile(f) as z:
                z.extractall(d)
        libs.append(d)
    return libs


def merge_classes(libs):
    jars = [j for d in libs for j in [os.path.join(d, 'classes.jar')] + glob.glob(os.path.join(d, 'libs', '*.jar'))
            if os.path.exists(j)]
    out = os.path.join(T, 'aar-classes.jar')
    listing = '\n'.join(jars)
    if newer(out, jars) and os.path.exists(out + '.list') and open(out + '.list').read() == listing:
        return
    seen = set()
    with zipfile.ZipFile(out + '.tmp', 'w', zipfile.ZIP_DEFLATED) as o:
        for j in jars:
            with zipfile.ZipFile(j) as z:
                for e in z.infolist():
                    if e.is_dir() or e.filename in seen or e.filename.upper().startswith('META-INF/MANIFEST'):
                        continue
                    seen.add(e.filename)
                    o.writestr(e, z.read(e))
    os.replace(out + '.tmp', out)
    open(out + '.list', 'w').write(listing)


def lib_package(d):
    m = os.path.join(d, 'AndroidManifest.xml')
    if not os.path.exists(m):
        return None
    found = re.search(r'package="([^"]+)"', open(m, encoding='utf-8').read())
    return found.group(1) if found else None


ERROR = re.compile(r'^(/[^:]+):(\d+): error: (.*)$')


def drop(path, line, filtered):
    """Leaves out what aapt can't read: a values element at that line, any other file whole."""
    if os.path.basename(os.path.dirname(path)).startswith('values'):
        lines = open(path, encoding='utf-8').read().split('\n')
        i = line - 1
        # find the enclosing top-level element (directly under <resources>)
        start = i
        while start > 0 and not re.match(r'^\s{4}<(?!/)', lines[start]) and not re.match(r'^\s*<(style|declare-styleable|attr|item|string|color|dimen|integer|bool|array|string-array|integer-array|plurals|public|eat-comment|drawable|id|fraction)\b', lines[start]):
            start -= 1
        text = '\n'.join(lines)
        # element start offset
        offset = sum(len(l) + 1 for l in lines[:start])
        m = re.match(r'\s*<([\w-]+)', text[offset:])
        tag = m.group(1)
        body = text[offset:]
        if re.match(r'\s*<[^>]*/>', body):
            end = offset + body.index('/>') + 2
        else:
            end = offset + body.index('</%s>' % tag) + len(tag) + 3
        filtered.append('%s:%d <%s>' % (os.path.relpath(path, AAR), line, tag))
        open(path, 'w', encoding='utf-8').write(text[:offset] + text[end:])
    else:
        filtered.append(os.path.relpath(path, AAR))
        os.remove(path)


def convert(folder):
    """Rewrites the newer values forms that aapt1 can't read: <id> tags, <macro>, repeated attrs.
    Resources above v29 go, but layouts: Glance's widget layouts exist only in layout-v31/v33."""
    for d in glob.glob(os.path.join(folder, '*-v*')):
        level = re.search(r'-v(\d+)$', d)
        if level and int(level.group(1)) > 29 and not os.path.basename(d).startswith('layout-'):
            shutil.rmtree(d)
    macros = {}
    for path in glob.glob(os.path.join(folder, 'values*', '*.xml')):
        for name, value in re.findall(r'<macro name="([^"]+)">(.*?)</macro>', open(path, encoding='utf-8').read()):
            macros[name] = value
    for path in glob.glob(os.path.join(folder, '*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        if macros and '@macro/' in text:
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            open(path, 'w', encoding='utf-8').write(text)
        if not os.path.basename(os.path.dirname(path)).startswith('values'):
            # aapt1 wants an id declared before it is referenced; "@+id/" declares it where it is used
            if '"@id/' in text:
                open(path, 'w', encoding='utf-8').write(text.replace('"@id/', '"@+id/'))
            continue
        new = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', new)
        new = re.sub(r'<macro\b[^>]*?(/>|>.*?</macro>)', '', new, flags=re.S)
        new = re.sub(r'<declare-styleable\b.*?</declare-styleable>', unique_attrs, new, flags=re.S)
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def unique_attrs(match):
    seen, out = set(), []
    for line in match.group(0).split('\n'):
        name = re.match(r'\s*<attr name="([^"]+)"\s*/>', line)
        if name and name.group(1) in seen:
            continue
        if name:
            seen.add(name.group(1))
        out.append(line)
    return '\n'.join(out)


def android_attr_ids(names):
    """The ids of framework attributes newer than aapt's framework, read from the android-all jar."""
    jar = glob.glob(os.path.expanduser(
        '~/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/*.jar'))[0]
    out = subprocess.run(['javap', '-constants', '-cp', jar, 'android.R$attr'], capture_output=True, text=True).stdout
    return {n: int(v) for n, v in re.findall(r'public static final int (\w+) = (-?\d+);', out) if n in names}


def restore_styleable_attrs(gen, pairs):
    """Puts the framework attributes that aapt couldn't read back into the styleables of each R.java
    (at their place in the sorted id array), so that library code finds R.styleable.X_android_Y."""
    if not pairs:
        return
    ids = android_attr_ids({a for _, a in pairs})
    for path in glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True):
        text = open(path, encoding='utf-8').read()
        for styleable, attr in pairs:
            array = re.search(r'(public static final int\[\] %s = \{)([^}]*)(\};)' % styleable, text)
            if not array or attr not in ids:
                continue
            old = [int(v, 16) for v in re.findall(r'0x[0-9a-f]+', array.group(2))]
            new = sorted(old + [ids[attr]])
            text = text[:array.start(2)] + ', '.join('0x%08x' % v for v in new) + text[array.end(2):]
            text = re.sub(r'(public static int %s_\w+ = )(\d+);' % styleable,
                          lambda m: '%s%d;' % (m.group(1), new.index(old[int(m.group(2))])), text)
            text = text.replace(array.group(0)[:array.group(0).index('{')],
                                'public static int %s_android_%s = %d;\n        %s' % (
                                    styleable, attr, new.index(ids[attr]), array.group(0)[:array.group(0).index('{')]), 1)
        open(path, 'w', encoding='utf-8').write(text)


def resources(libs):
    res_libs = [d for d in libs if os.path.isdir(os.path.join(d, 'res'))]
    app_res = os.path.join(ROOT, 'src', 'main', 'res')
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    gen = os.path.join(T, 'generated-sources', 'r')
    ap = os.path.join(T, 'resources.ap_')
    inputs = [manifest, os.path.abspath(__file__)] + [os.path.join(r, f) for r, _, fs in os.walk(app_res) for f in fs]
    if newer(ap, inputs) and os.path.isdir(gen):
        return
    staged = os.path.join(AAR, 'res')
    shutil.rmtree(staged, ignore_errors=True)
    for d in res_libs:
        s = os.path.join(staged, os.path.basename(d))
        if not os.path.isdir(s):
            shutil.copytree(os.path.join(d, 'res'), s)
            convert(s)
    packages = sorted({p for d in res_libs for p in [lib_package(d)] if p and p != PACKAGE})
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '--non-constant-id',
           '-M', manifest, '-I', FRAMEWORK, '-J', gen, '-F', ap, '--extra-packages', ':'.join(packages),
           '-S', app_res] + [a for d in res_libs for a in ('-S', os.path.join(staged, os.path.basename(d)))]
    filtered, newer_attrs = [], set()
    for _ in range(60):
        run = subprocess.run(cmd, capture_output=True, text=True)
        if run.returncode == 0:
            break
        errors = [ERROR.match(l) for l in run.stderr.splitlines()]
        lib_errors = [(m.group(1), int(m.group(2))) for m in errors if m and m.group(1).startswith(staged)]
        unknown = set(re.findall(r'unable to find attribute android:(\w+)', run.stderr))
        for name in unknown:
            filtered.append('android:' + name)
            for path in glob.glob(os.path.join(staged, '*', 'values*', '*.xml')):
                text = open(path, encoding='utf-8').read()
                for block in re.findall(r'<declare-styleable name="([^"]+)">((?:(?!</declare-styleable>).)*)', text, re.S):
                    if re.search(r'<attr name="android:%s"\s*/>' % name, block[1]):
                        newer_attrs.add((block[0], name))
                new = re.sub(r'\s*<attr name="android:%s"\s*/>' % name, '', text)
                if new != text:
                    open(path, 'w', encoding='utf-8').write(new)
        if unknown:
            continue
        if not lib_errors:
            sys.stderr.write(run.stderr)
            sys.exit('aapt failed')
        done = set()
        for path, line in sorted(set(lib_errors), key=lambda e: (e[0], -e[1])):
            if path in done or not os.path.exists(path):
                continue
            if not os.path.basename(os.path.dirname(path)).startswith('values'):
                done.add(path)
            drop(path, line, filtered)
    else:
        sys.stderr.write(run.stderr[-3000:] + '\n'.join(filtered[-20:]))
        sys.exit('aapt: too many unreadable library resources')
    restore_styleable_attrs(gen, newer_attrs)
    with open(os.path.join(AAR, 'filtered.txt'), 'w') as f:
        f.write('\n'.join(filtered))
    cfg = os.path.join(T, 'robolectric', 'com', 'android', 'tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n'
                % (ap, manifest, PACKAGE))


def main():
    libs = unpack()
    merge_classes(libs)
    resources(libs)
    __import__('bindings').main()  # view binding classes from res/layout (build/bindings.py)


if __name__ == '__main__':
    main()
