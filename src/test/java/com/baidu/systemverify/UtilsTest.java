/*
 * Checks the hashing and hash-list helpers in Utils: a file's SHA-1 as lowercase hex, the
 * comma-separated hash and change files written and read back, and how the readers stop at a blank
 * or malformed line.
 */
package com.baidu.systemverify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ByteArrayInputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void sha1OfFileIsLowercaseHex() throws Exception {
        File f = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("abc".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Utils.sha1(f));
        // A file that does not exist gives null rather than an exception.
        assertNull(Utils.sha1(new File(tmp.getRoot(), "missing")));
        // Each byte becomes two lowercase hex digits, zero padded: 0 gives 00, 10 gives 0a and
        // (byte) 0xff, which is -1, gives ff.
        assertEquals("000aff", Utils.byte2hex(new byte[] {0, 10, (byte) 0xff}));
    }

    @Test
    public void hashFilesAreWrittenAndReadBack() throws Exception {
        HashMap<String, Utils.FileInfo> infos = new HashMap<String, Utils.FileInfo>();
        for (String name : new String[] {"/system/a", "/system/b"}) {
            Utils.FileInfo i = new Utils.FileInfo();
            i.fileSize = name.length() * 100L;
            i.fileHash = "h" + name;
            infos.put(name, i);
        }
        File f = new File(tmp.getRoot(), "hashes");
        Utils.WriteHashMapToFile(infos, f.getPath());
        // The same map is written twice and must still read back as exactly its two entries.
        Utils.WriteHashMapToFile(infos, f.getPath());
        Map<String, Utils.FileInfo> back = Utils.getHashInfoFromFile(new FileInputStream(f));
        assertEquals(2, back.size());
        // Sizes were name length times 100, and /system/a has nine characters, giving 900.
        assertEquals(900L, back.get("/system/a").fileSize);
        assertEquals("h/system/b", back.get("/system/b").fileHash);

        HashMap<String, String> change = new HashMap<String, String>();
        change.put("/system/a", "new");
        File c = new File(tmp.getRoot(), "changes");
        Utils.WriteChangeHashMapToFile(change, c.getPath());
        // A change file holds one line per entry, the path and new hash joined by a comma and
        // ended by a newline.
        assertEquals("/system/a,new\n", new String(Files.readAllBytes(c.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void readersStopAtBlankOrBadLine() {
        // Lines are name, size and hash; the repeated name a keeps the later hash, and the blank
        // line ends reading, so d is never read and 2 entries remain.
        Map<String, String> sha1s = Utils.getSha1sFromFile(in("a,1,ha\na,2,hb\nc,3,hc\n\nd,4,hd\n"));
        assertEquals(2, sha1s.size());
        assertEquals("hb", sha1s.get("a"));
        // A line with only two fields ends reading, and so does a size that is not a number, so in
        // both cases only the first line is kept.
        assertEquals(1, Utils.getSha1sFromFile(in("a,1,ha\nb,2\nc,3,hc\n")).size());
        assertEquals(1, Utils.getHashInfoFromFile(in("a,1,ha\nb,x,hb\n")).size());
    }
}
