// Android resource step for a plain Maven build (run by gmavenplus in generate-sources).
// Bound by gmavenplus: project, session, log.
//
//  1. unpacks every AAR the project depends on (any scope) to target/aar/ and makes the
//     AAR's classes.jar its class-path entry (Maven itself puts no AAR on a class path);
//  2. copies each AAR's res/ to target/aapt/res/, fixing the aapt2-only syntax aapt v1 rejects,
//     and declares every id (AAR R.txt ids + the hand-written R.id names) in a last overlay;
//  3. runs aapt v1 once over src/main/res + all AAR res dirs -> target/aapt/resources.ap_
//     and a full symbol table (R.txt);
//  4. checks that the hand-written R.java of the project package has exactly aapt's ids
//     (res/values/public.xml pins them) -- aapt's own R for that package is thrown away;
//  5. writes one small R.java per library package (symbols from the AAR's R.txt, ids from
//     aapt's table) to target/aapt/r and adds it as a compile source root;
//  6. writes com/android/tools/test_config.properties (read by Robolectric: binary resources)
//     and robolectric-deps.properties (android-all from the local Maven repository).
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

File basedir = project.basedir
File target = new File(project.build.directory)
String aapt = project.properties.getProperty('aapt.executable', 'aapt')
File frameworkRes = new File(project.properties.getProperty('android.framework.res',
        '/usr/share/android-framework-res/framework-res.apk'))
File manifest = new File(basedir, 'src/main/AndroidManifest.xml')
File mainRes = new File(basedir, 'src/main/res')
File assets = new File(basedir, 'src/main/assets')
File work = new File(target, 'aapt')

def fail = { String msg -> throw new org.apache.maven.plugin.MojoExecutionException(msg) }
def packageOf = { File m ->
    def found = (m.getText('UTF-8') =~ /package\s*=\s*"([^"]+)"/)
    found.find() ? found.group(1) : null
}
if (!frameworkRes.file) fail("No $frameworkRes: apt-get install android-framework-res (or set -Dandroid.framework.res=...)")
String appPackage = packageOf(manifest)

// ---- 1. unpack AARs, put classes.jar on the class path -------------------------------------
def unzip = { File zip, File dest ->
    String root = dest.canonicalPath + File.separator
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            File f = new File(dest, e.name)
            if (!f.canonicalPath.startsWith(root)) fail("Bad entry $e.name in $zip")
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { Files.copy(it, f.toPath(), StandardCopyOption.REPLACE_EXISTING) }
        }
    }
}
def libs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    File dir = new File(target, "aar/${a.groupId}/${a.artifactId}-${a.version}")
    File stamp = new File(dir, '.unpacked-from')
    if (!stamp.file || stamp.text != a.file.path) {
        dir.deleteDir(); unzip(a.file, dir); stamp.text = a.file.path
    }
    File jar = new File(dir, 'classes.jar')
    if (jar.file) {
        // Same Artifact object Maven resolved: compiler and surefire now see classes.jar.
        def handler = new DefaultArtifactHandler('aar')
        handler.addedToClasspath = true
        handler.language = 'java'
        a.artifactHandler = handler
        a.file = jar
    }
    File m = new File(dir, 'AndroidManifest.xml')
    libs << [artifact: a, dir: dir, pkg: m.file ? packageOf(m) : null]
}

// ---- the hand-written R of the project package: "type name" -> "0x7f..." ------------------
// (int fields of the inner classes, read line by line; int[] styleables are not read)
File handR = new File(basedir, "src/main/java/${appPackage.replace('.', '/')}/R.java")
Map<String, String> handIds = new LinkedHashMap<>()
if (handR.file) {
    String cls = null
    handR.eachLine('UTF-8') { line ->
        def c = (line =~ /class\s+(\w+)/)
        if (c.find()) cls = c.group(1)
        def f = (line =~ /\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/)
        if (cls && f.find()) handIds["${cls} ${f.group(1)}".toString()] = f.group(2)
    }
}

// ---- 2. AAR resources, made acceptable to aapt v1 ------------------------------------------
// aapt2 accepts, aapt v1 rejects: <id name="x"/>; format="..." on android: attrs inside
// <declare-styleable>; @id/x used before the @+id/x that defines it (fixed by declaring every
// id of every AAR's R.txt in a last, lowest-priority overlay).
def fixValues = { String t ->
    t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
     .replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
     .replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')
     .replaceAll(/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/, '<attr name="$1"')
     .replaceAll(/<dimen\s+name="([^"]+)">([0-9.]+%)<\/dimen>/, '<item name="$1" type="dimen" format="fraction">$2</item>')
}
File resOut = new File(work, 'res')
resOut.deleteDir()
List<File> resDirs = [mainRes]          // first -S wins: the project's own res overrides libraries
def allIds = new TreeSet<String>()
libs.each { l ->
    File rtxt = new File(l.dir, 'R.txt')
    if (rtxt.file) rtxt.eachLine { line ->
        def p = line.split(' ')
        if (p.length > 2 && p[0] == 'int' && p[1] == 'id') allIds << p[2]
    }
    File res = new File(l.dir, 'res')
    if (!res.directory) return
    File out = new File(resOut, "${l.artifact.groupId}_${l.artifact.artifactId}")
    int files = 0
    res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
        if (f.parentFile.name =~ /-v(3[1-9]|[4-9][0-9])\b/) return   // needs a newer framework than aapt links against
        File o = new File(out, res.toPath().relativize(f.toPath()).toString())
        o.parentFile.mkdirs()
        if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
            o.setText(fixValues(f.getText('UTF-8')), 'UTF-8')
        } else {
            Files.copy(f.toPath(), o.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        files++
    }
    if (files) resDirs << out
}
// aapt v1 applies <public> before it compiles layouts: an id pinned in public.xml but only
// created by @+id in a layout is "not defined". Declare the hand-written R.id names too.
handIds.keySet().findAll { it.startsWith('id ') }.each { allIds << it.substring(3) }
File idsRes = new File(resOut, 'zz-aar-ids')
new File(idsRes, 'values').mkdirs()
new File(idsRes, 'values/ids.xml').setText('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
        allIds.collect { "  <item type=\"id\" name=\"$it\"/>\n" }.join('') + '</resources>\n', 'UTF-8')
resDirs << idsRes

// ---- 3. aapt v1 ----------------------------------------------------------------------------
File apk = new File(work, 'resources.ap_')
File rScratch = new File(work, 'r-unused')       // aapt only writes R.txt together with R.java
File symbols = new File(work, 'symbols')
[rScratch, symbols].each { it.deleteDir(); it.mkdirs() }
List<String> cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay',
        '-M', manifest.path, '-I', frameworkRes.path,
        '-J', rScratch.path, '--output-text-symbols', symbols.path, '-F', apk.path]
if (assets.directory) cmd += ['-A', assets.path]
resDirs.each { cmd += ['-S', it.path] }
log.debug("aapt: " + cmd.join(' '))
def proc = cmd.execute()
def output = new StringBuffer()
proc.consumeProcessOutput(output, output)
int rc = proc.waitFor()
if (rc != 0) fail("aapt failed ($rc):\n$output")
if (output.toString().trim()) log.info("aapt: " + output.toString().trim())

Map<String, List<String>> table = [:]   // "type name" -> [javaType, type, name, value]
new File(symbols, 'R.txt').eachLine { line ->
    def p = line.split(' ', 4)
    if (p.length == 4) table["${p[1]} ${p[2]}".toString()] = p as List
}

// ---- 4. the hand-written R of the project package must match aapt's ids --------------------
if (handIds) {
    def errors = []
    handIds.each { key, value ->
        def (type, name) = key.split(' ')
        def s = table[key]
        // R.java names more resources than the project defines: only those aapt has are compared
        if (s != null && Long.decode(s[3]) != Long.decode(value))
            errors << "R.${type}.${name} = ${value} but aapt assigned ${s[3]}: pin it in res/values/public.xml " +
                      "as <public type=\"${type}\" name=\"...\" id=\"${value}\"/>"
    }
    if (errors) fail("Hand-written ${handR} disagrees with aapt:\n  " + errors.join('\n  '))
    log.info("Hand-written R.java: ${handIds.size()} ids match aapt's resource table")
}

// ---- 5. R classes for the library packages -------------------------------------------------
File rOut = new File(work, 'r')
rOut.deleteDir()
def byPackage = new LinkedHashMap<String, Map<String, Map<String, List<String>>>>()
int dropped = 0   // symbols an AAR's R.txt names but the linked table lacks (e.g. material 1.4.0's
                  // R.txt still lists appcompat 1.1.0 drawables that appcompat 1.3.1 dropped)
libs.each { l ->
    File rtxt = new File(l.dir, 'R.txt')
    if (!l.pkg || l.pkg == appPackage || !rtxt.file) return
    def types = byPackage.computeIfAbsent(l.pkg) { new TreeMap() }
    rtxt.eachLine { line ->
        def p = line.split(' ', 4)
        if (p.length < 4) return
        def s = table["${p[1]} ${p[2]}".toString()]
        if (s == null) { dropped++; log.debug("${l.pkg}: R.${p[1]}.${p[2]} is not in the linked resources, left out") }
        else types.computeIfAbsent(p[1]) { new TreeMap() }[p[2]] = s
    }
}
byPackage.each { pkg, types ->
    if (!types) return
    File f = new File(rOut, pkg.replace('.', '/') + '/R.java')
    f.parentFile.mkdirs()
    f.withWriter('UTF-8') { w ->
        w << "package ${pkg};\n\n/** Generated from aapt's symbol table; do not edit. */\npublic final class R {\n    private R() {}\n"
        types.each { type, syms ->
            w << "    public static final class ${type} {\n        private ${type}() {}\n"
            syms.values().each { s -> w << "        public static final ${s[0]} ${s[2]} = ${s[3]};\n" }
            w << "    }\n"
        }
        w << "}\n"
    }
}
project.addCompileSourceRoot(rOut.path)
log.info("aapt: ${resDirs.size()} res dirs -> ${apk.name}; R classes for ${byPackage.findAll { it.value }.size()} library packages" +
        (dropped ? " (${dropped} R.txt symbols not in the linked resources left out; -X lists them)" : ""))

// ---- 6. Robolectric configuration on the test class path ------------------------------------
File testClasses = new File(project.build.testOutputDirectory)
new File(target, 'tmp').mkdirs()   // java.io.tmpdir of the test JVM (see surefire argLine)
File cfg = new File(testClasses, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def config = new Properties()
config['android_merged_manifest'] = manifest.absolutePath
config['android_resource_apk'] = apk.absolutePath
config['android_custom_package'] = appPackage
cfg.withWriter('UTF-8') { config.store(it, 'generated by android-build.groovy') }
def androidAll = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }
if (androidAll) {
    def deps = new Properties()
    deps["${androidAll.groupId}:${androidAll.artifactId}:${androidAll.version}".toString()] = androidAll.file.absolutePath
    new File(testClasses, 'robolectric-deps.properties').withWriter('UTF-8') { deps.store(it, 'generated by android-build.groovy') }
}
