#!/usr/bin/env python3
"""Android build steps that Maven lacks: unpacks the AAR libraries, compiles the resources and R with
Debian's aapt, generates the view bindings, BuildConfig and Robolectric's test config, and makes the
server stand-in's TLS key, certificate, trust store and hosts file. Run by Maven at generate-sources."""
import os, re, subprocess, sys, xml.etree.ElementTree as ET, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
GEN = os.path.join(T, 'generated-sources', 'android')
PKG = 'com.payment.paysstiq'
BASE_URL = 'https://login.portal.example/'
HOSTS = ['login.portal.example', 'images.assets.example', 'images.incomeowl.in']
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
A = '{http://schemas.android.com/apk/res/android}'


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if not os.path.exists(path) or open(path).read() != text:
        with open(path, 'w') as f:
            f.write(text)


def patch_values(text):
    text = re.sub(r'<!--.*?-->', '', text, flags=re.S)
    text = re.sub(r'<id\s+name=', '<item type="id" name=', text)
    text = re.sub(r'<attr\s[^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)

    def first_attrs(m):
        seen = set()

        def keep(a):
            name = re.search(r'name="([^"]*)"', a.group(0)).group(1)
            if name in seen:
                return ''
            seen.add(name)
            return a.group(0)
        return re.sub(r'<attr\s[^>]*?(/>|>.*?</attr>)', keep, m.group(0), flags=re.S)
    return re.sub(r'<declare-styleable.*?</declare-styleable>', first_attrs, text, flags=re.S)


def unpack_aars():
    """Each AAR's classes go into target/classes, its resources (patched for aapt v1) into target/aar-res."""
    packages = []
    classes = os.path.join(T, 'classes')
    for name in sorted(os.listdir(os.path.join(T, 'aars'))):
        with zipfile.ZipFile(os.path.join(T, 'aars', name)) as aar:
            package = re.search(r'package="([^"]+)"', aar.read('AndroidManifest.xml').decode()).group(1)
            res = os.path.join(T, 'aar-res', name[:-4])
            for entry in aar.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    with zipfile.ZipFile(aar.open(entry)) as jar:
                        jar.extractall(classes, [n for n in jar.namelist() if not n.startswith('META-INF/')])
                elif entry.startswith('res/') and not entry.endswith('/'):
                    data = aar.read(entry)
                    if entry.endswith('.xml'):
                        text = data.decode('utf-8')
                        if entry.startswith('res/values'):
                            text = patch_values(text)
                        elif entry.startswith('res/layout'):
                            text = text.replace('"@id/', '"@+id/')
                        data = text.encode('utf-8')
                    os.makedirs(os.path.dirname(os.path.join(res, entry)), exist_ok=True)
                    with open(os.path.join(res, entry), 'wb') as f:
                        f.write(data)
            if os.path.isdir(os.path.join(res, 'res')):
                packages.append((package, os.path.join(res, 'res')))
    write(os.path.join(T, 'aar-res', 'packages.txt'), '\n'.join(p + ' ' + r for p, r in packages))


def aapt():
    lines = open(os.path.join(T, 'aar-res', 'packages.txt')).read().split('\n')
    libs = [l.split(' ', 1) for l in lines if l]
    cmd = ['aapt', 'package', '-f', '-m', '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
           '-S', os.path.join(ROOT, 'src/main/res')]
    for _, res in libs:
        cmd += ['-S', res]
    extra = sorted({p for p, _ in libs if p != PKG})
    cmd += ['--auto-add-overlay', '-I', FRAMEWORK, '-J', GEN, '--extra-packages', ':'.join(extra),
            '--non-constant-id', '-F', os.path.join(T, 'resources.ap_')]
    os.makedirs(GEN, exist_ok=True)
    subprocess.run(cmd, check=True)


def view_class(tag):
    if '.' in tag:
        return tag
    if tag in ('View', 'ViewStub', 'SurfaceView', 'TextureView'):
        return 'android.view.' + tag
    if tag == 'WebView':
        return 'android.webkit.WebView'
    return 'android.widget.' + tag


def camel(name):
    parts = name.split('_')
    return parts[0] + ''.join(p[:1].upper() + p[1:] for p in parts[1:])


def binding_name(layout):
    return ''.join(p[:1].upper() + p[1:] for p in layout.split('_')) + 'Binding'


def bindings():
    layouts = os.path.join(ROOT, 'src/main/res/layout')
    for file in sorted(os.listdir(layouts)):
        layout = file[:-4]
        root = ET.parse(os.path.join(layouts, file)).getroot()
        fields, seen = [], set()
        for el in root.iter():
            ident = el.get(A + 'id', '')
            if not ident.startswith('@+id/') and not ident.startswith('@id/'):
                continue
            ident = ident.split('/', 1)[1]
            if ident in seen:
                continue
            seen.add(ident)
            if el.tag == 'include':
                inner = binding_name(el.get('layout').split('/', 1)[1])
                fields.append((inner, camel(ident), f'{inner}.bind(rootView.findViewById(R.id.{ident}))'))
            else:
                fields.append((view_class(el.tag), camel(ident), f'rootView.findViewById(R.id.{ident})'))
        cls, root_cls = binding_name(layout), view_class(root.tag)
        body = ''.join(f'  public final {t} {n};\n' for t, n, _ in fields)
        init = ''.join(f'    this.{n} = {e};\n' for _, n, e in fields)
        write(os.path.join(GEN, *PKG.split('.'), 'databinding', cls + '.java'), f'''package {PKG}.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import {PKG}.R;

public final class {cls} implements androidx.viewbinding.ViewBinding {{
  private final {root_cls} rootView;
{body}
  private {cls}(View view) {{
    this.rootView = ({root_cls}) view;
    View rootView = view;
{init}  }}

  @Override
  public {root_cls} getRoot() {{
    return rootView;
  }}

  public static {cls} inflate(LayoutInflater inflater) {{
    return inflate(inflater, null, false);
  }}

  public static {cls} inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {{
    View root = inflater.inflate(R.layout.{layout}, parent, false);
    if (attachToParent) parent.addView(root);
    return bind(root);
  }}

  public static {cls} bind(View rootView) {{
    return new {cls}(rootView);
  }}
}}
''')


def configs():
    write(os.path.join(GEN, *PKG.split('.'), 'BuildConfig.java'), f'''package {PKG};

public final class BuildConfig {{
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "{PKG}";
  public static final String BASE_URL = "{BASE_URL}";
}}
''')
    write(os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties'),
          f'android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n'
          f'android_resource_apk={T}/resources.ap_\nandroid_custom_package={PKG}\n')


def tls():
    tls = os.path.join(T, 'tls')
    ip = os.environ.get('BACKEND_IP', '127.0.0.1')
    write(os.path.join(tls, 'hosts'), f'{ip} ' + ' '.join(HOSTS) + '\n127.0.0.1 localhost\n')
    if os.path.exists(os.path.join(tls, 'truststore.jks')):
        return
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '365', '-subj',
                    '/CN=' + HOSTS[0], '-addext', 'subjectAltName=' + ','.join('DNS:' + h for h in HOSTS),
                    '-keyout', os.path.join(tls, 'server.key'), '-out', os.path.join(tls, 'server.pem')],
                   check=True, capture_output=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'backend', '-file',
                    os.path.join(tls, 'server.pem'), '-keystore', os.path.join(tls, 'truststore.jks'),
                    '-storepass', 'changeit'], check=True, capture_output=True)


if __name__ == '__main__':
    if not os.path.exists(os.path.join(T, 'aar-res', 'packages.txt')):
        unpack_aars()
    aapt()
    bindings()
    configs()
    tls()
