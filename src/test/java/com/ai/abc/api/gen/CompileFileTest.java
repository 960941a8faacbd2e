/*
 * Tests two CompileFile helpers directly. One resolves jars from the local Maven repository
 * through a pom written on the spot. The other compiles a broken source, whose failure must come
 * back as an exception carrying the javac diagnostics.
 */
package com.ai.abc.api.gen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class CompileFileTest {

    /**
     * Builds one Maven dependency element; three of them fill the pom below.
     */
    private static String dependency(String groupId, String artifactId, String version) {
        return "<dependency><groupId>" + groupId + "</groupId><artifactId>" + artifactId
                + "</artifactId><version>" + version + "</version></dependency>";
    }

    @Test
    void findsTheFirstTheMiddleAndTheLastClasspathEntry() throws Exception {
        // artifacts with no dependencies of their own, all in the local repository by now
        String pom = "<project><modelVersion>4.0.0</modelVersion><groupId>cut</groupId><artifactId>cut</artifactId>"
                + "<version>1</version><dependencies>"
                + dependency("com.ai.abc", "api-common", "1.0.0")
                + dependency("org.opentest4j", "opentest4j", "1.3.0")
                + dependency("org.apiguardian", "apiguardian-api", "1.1.2")
                + "</dependencies></project>";
        // The pom goes into ./cut. createDirectories is a no-op when the directory exists, and
        // Files.write truncates, so reruns simply overwrite it.
        Path pomFile = Files.createDirectories(Paths.get("cut")).resolve("pom.xml");
        Files.write(pomFile, pom.getBytes(StandardCharsets.UTF_8));

        // Coordinates are groupId:artifactId. The result is checked in the order asked, so the
        // first, middle and last entries must each map to their own jar.
        List<String> found = CompileFile.findDependencyFromLocalRepository(pomFile.toString(),
                Arrays.asList("com.ai.abc:api-common", "org.opentest4j:opentest4j", "org.apiguardian:apiguardian-api"));

        assertEquals(3, found.size());
        String[] jars = {"api-common-1.0.0.jar", "opentest4j-1.3.0.jar", "apiguardian-api-1.1.2.jar"};
        for (int i = 0; i < jars.length; i++) {
            File jar = new File(found.get(i));
            assertEquals(jars[i], jar.getName());
            // Each path must name an existing file, not just a well-formed jar name.
            assertTrue(jar.isFile());
        }
    }

    @Test
    void aSourceThatDoesNotCompileGivesItsDiagnostics() throws Exception {
        Path source = Files.createDirectories(Paths.get("broken")).resolve("Broken.java");
        // Assigning a String to an int is a type mismatch, which javac reports under
        // compiler.err.prob.found.req.
        Files.write(source, "class Broken { int count = \"none\"; }".getBytes(StandardCharsets.UTF_8));

        Exception error = assertThrows(Exception.class,
                () -> CompileFile.compile(source.toString(), "broken/classes", Collections.emptyList()));

        // The message must start with the fixed prefix and name both the diagnostic code and the
        // failing file.
        assertTrue(error.getMessage().startsWith("Fatal Compile Error:"));
        assertTrue(error.getMessage().contains("Code: compiler.err.prob.found.req"));
        assertTrue(error.getMessage().contains("Broken.java"));
    }
}
