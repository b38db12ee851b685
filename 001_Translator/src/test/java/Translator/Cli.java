package Translator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

/** Runs the checker as its command line does, on files the tests write. */
final class Cli {
    static final String MODEL = "src/test/resources/lamp.als";

    /** Clears what a previous run in this JVM left behind. */
    static void reset() {
        Main.print_pred = Main.print_csv = Main.show_viz = false;
        ELSModel.signals.clear();
    }

    /**
     * Writes text to a new temporary file with the given suffix and returns its path; the file is
     * deleted when the JVM exits.
     */
    static String file(String suffix, String text) throws IOException {
        File f = File.createTempFile("seq", suffix);
        f.deleteOnExit();
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    /** @return what Main printed */
    static String run(String... args) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Main.main(args);
        } finally {
            // Restored even when Main throws, so later tests print to the real output again.
            System.setOut(out);
        }
        return buf.toString();
    }
}
