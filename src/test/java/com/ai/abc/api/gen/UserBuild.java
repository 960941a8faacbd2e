package com.ai.abc.api.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

/**
 * Runs javac over test sources as a user's build does: the processors are found through the
 * jar's registration on the classpath, and write below the working directory, target/work.
 */
final class UserBuild {
    /**
     * basedir must be set, as Maven sets it.
     */
    static final Path DATA = Paths.get(System.getProperty("basedir"), "src", "test", "data");
    static final Path SOURCES = DATA.resolve(Paths.get("com", "acme", "order", "service"));

    static void compile(Path... sources) throws IOException {
        // Every call writes to the same directory, so classes from earlier calls are on the
        // classpath of later ones.
        Path classes = Files.createDirectories(Paths.get("order-service", "target", "classes"));
        // the generated code is compiled against the modules' classes, as the user's build does
        String classpath = String.join(File.pathSeparator, System.getProperty("java.class.path"),
                "order-model/target/classes", "order-service-api/target/classes", classes.toString());
        // With --release 8 the generated code must be valid Java 8, and all sources are read as
        // UTF-8.
        List<String> args = new ArrayList<>(Arrays.asList("--release", "8", "-encoding", "UTF-8", "-classpath", classpath,
                "-d", classes.toString()));
        for (Path source : sources) {
            args.add(source.toString());
        }
        // A nonzero exit status fails the test; with null streams, diagnostics go to System.err.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    static Path generated(String module, String file) {
        return Paths.get(module, "target", "generated-sources", "com", "acme", "order").resolve(file);
    }

    static String read(String module, String file) throws IOException {
        return new String(Files.readAllBytes(generated(module, file)), StandardCharsets.UTF_8);
    }
}
