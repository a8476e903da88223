/*
 * Gives a test its own data by writing a JSON string to a temporary file and putting that file's
 * path in the standin.data system property. clear removes the property again.
 */
package com.zalvovan.sknightsgb;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Points the service stand-ins at a small data file of the test's own.
public class TestData {
    public static void use(String json) {
        try {
            File file = File.createTempFile("standin", ".json");
            file.deleteOnExit();
            // Single quotes become double quotes, so tests can write JSON inside Java strings
            // without escapes.
            Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
            System.setProperty("standin.data", file.getPath());
        } catch (IOException e) {
            // An IOException fails the test through an AssertionError instead of being declared.
            throw new AssertionError(e);
        }
    }

    public static void clear() {
        System.clearProperty("standin.data");
    }
}
