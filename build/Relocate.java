// Moves kotlin-android-extensions from the shaded compiler's packages (org.jetbrains.kotlin.com.intellij) to the
// unshaded ones of the compiler that kotlin-maven-plugin runs, so that the synthetic-views plugin loads there.
// Usage: java -cp asm.jar:asm-commons.jar Relocate.java in.jar out.jar
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public class Relocate {
    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // A name under org/jetbrains/kotlin/com/intellij/ loses its prefix, so
                // org/jetbrains/kotlin/com/intellij/Foo becomes com/intellij/Foo. The trailing
                // slash keeps every other name as it is.
                return name.startsWith("org/jetbrains/kotlin/com/intellij/") ? name.substring("org/jetbrains/kotlin/".length()) : name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // The bytes are read in full before the next getNextEntry call, which moves the
                // stream on.
                byte[] data = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    // Flags 0 copies frames and max sizes as they were read, so no compiler
                    // classes are loaded to find common supertypes.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(data).accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                }
                // A fresh entry, so size and CRC are computed for the rewritten bytes.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(data);
            }
        }
    }
}
