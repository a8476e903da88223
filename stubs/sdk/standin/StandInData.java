/*
 * Shared helper of the service stand-ins: reads the stand-in data (stubs/standin.json, or the file
 * named by the system property standin.data) each time it is used, with no cache.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInData {
    public static JSONObject read() {
        File file = new File(System.getProperty("standin.data", "stubs/standin.json"));
        try {
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read the stand-in data " + file, e);
        }
    }
}
