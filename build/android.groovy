// Maven puts no AAR on a class path and has no Android resource step: this unpacks each AAR, points the artifact
// at its classes.jar, has Debian's aapt make the R classes and the resource apk, and tells Robolectric where they are.
import org.apache.maven.artifact.handler.ArtifactHandler
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def jarHandler = session.container.lookup(ArtifactHandler, 'jar')
def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}/${a.artifactId}")
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (!manifest.exists()) {
        def zip = new ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.withOutputStream { it << zip.getInputStream(e) }
        }
        zip.close()
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    def res = new File(dir, 'res')
    if (res.list()) resDirs << res.path
    packages << (manifest.text =~ /package="([^"]+)"/)[0][1]
}

def generated = new File(target, 'generated-sources/aapt')
generated.mkdirs()
def apk = new File(target, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res'] +
        resDirs.collectMany { ['-S', it] } +
        ['-A', 'src/main/assets', '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', generated.path,
         '--extra-packages', packages.unique().join(':'), '-F', apk.path]
def process = command.execute(null, base)
process.waitForProcessOutput(System.out, System.err)
if (process.exitValue() != 0) throw new IllegalStateException('aapt failed: ' + command.join(' '))

project.addCompileSourceRoot(generated.path)
project.addCompileSourceRoot(new File(base, 'stubs/libs').path)
project.addTestCompileSourceRoot(new File(base, 'stubs/server/java').path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_merged_assets=${new File(base, 'src/main/assets').path}
android_resource_apk=${apk.path}
android_custom_package=gr.zaltador.library
"""
