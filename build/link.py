# Links the app's resources with those of the AARs that maven-dependency-plugin
# copied to target/aars, and puts the AARs' classes into target/classes.
# The AARs are taken in pom.xml's order, which is also the order of precedence of their resources.
# Debian's aapt (v1) refuses three things in these resources, mended on copies: <id name=".."/> in
# values, an android: attr given a format, and a layout naming @id/x before it declares it.
import os, re, shutil, subprocess, sys, zipfile

pom = open('pom.xml', encoding='utf-8').read()
aars = re.findall(r'<artifactId>([^<]+)</artifactId><version>([^<]+)</version><type>aar</type>', pom)


def dedupe(styleable):
    seen, out = set(), []
    for line in styleable.group(0).split('\n'):
        attr = re.match(r'\s*<attr name="([^"]+)"\s*/>\s*$', line)
        if attr and attr.group(1) in seen:
            continue
        if attr:
            seen.add(attr.group(1))
        out.append(line)
    return '\n'.join(out)


def mend(res):
    for root, _, files in os.walk(res):
        kind = os.path.basename(root)
        for name in files:
            path = os.path.join(root, name)
            if not name.endswith('.xml') or not (kind.startswith('layout') or kind.startswith('values')):
                continue
            text = open(path, encoding='utf-8').read()
            if kind.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            else:
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
                text = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', dedupe, text, flags=re.S)
            open(path, 'w', encoding='utf-8').write(text)


command = ['aapt', 'package', '-f', '-m', '-J', 'target/generated-sources/r', '-M', 'src/main/AndroidManifest.xml',
           '-S', 'src/main/res']
packages = ['org.zenvovel.text.provider']
for artifact, version in aars:
    out = 'target/aarx/' + artifact
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile('target/aars/%s-%s.aar' % (artifact, version)) as aar:
        aar.extractall(out)
    with zipfile.ZipFile(out + '/classes.jar') as classes:
        classes.extractall('target/classes')
    if os.path.isdir(out + '/res'):
        mend(out + '/res')
        command += ['-S', out + '/res']
        manifest = open(out + '/AndroidManifest.xml', encoding='utf-8').read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
os.makedirs('target/generated-sources/r', exist_ok=True)
command += ['--auto-add-overlay', '-A', 'src/main/assets', '-A', 'target/assets',
            '-I', '/usr/share/android-framework-res/framework-res.apk',
            '--extra-packages', ':'.join(packages), '-F', 'target/resources.ap_']
sys.exit(subprocess.call(command))
