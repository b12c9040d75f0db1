/*
 * Checks that HashMapFile creates its file when constructed, and that values put and committed are
 * read back by a new instance on the same path. A default is returned for an absent key.
 */
package updateConsole.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HashMapFileTest {

    @TempDir
    Path dir;

    @Test
    void committedValuesAreReadBack() {
        String path = dir.resolve("UpdateConfig.properties").toString();
        HashMapFile config = new HashMapFile(path);
        assertTrue(new File(path).exists());
        config.putString("appName", "App");
        config.putInt("debugPort", 1);
        config.commit();

        // A fresh instance can only see these values through the file, so this shows that commit
        // wrote them.
        HashMapFile again = new HashMapFile(path);
        assertEquals("App", again.getString("appName", ""));
        assertEquals(1, again.getInt("debugPort", 0));
        assertEquals(5, again.getInt("missing", 5));
    }
}
