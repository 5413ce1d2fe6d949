/*
 * Stand-in for the host: a Robolectric shadow of android.os.Process whose natives read the real
 * /proc of the machine, as they do on a device: getPids lists the numeric entries of a /proc
 * directory, readProcLines (behind getParentPid and getUidForPid) reads the first number after each
 * requested label of a /proc file. Robolectric leaves both natives empty.
 */
package com.baidu.shadows;

import android.os.Process;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Process.class)
public class ShadowProcess extends org.robolectric.shadows.ShadowProcess {

    @Implementation
    protected static int[] getPids(String path, int[] lastArray) {
        String[] names = new File(path).list();
        if (names == null) {
            return null;
        }
        List<Integer> pids = new ArrayList<Integer>();
        for (String name : names) {
            if (name.matches("[0-9]+")) {
                pids.add(Integer.parseInt(name));
            }
        }
        int[] out = lastArray != null && lastArray.length >= pids.size()
                ? lastArray : new int[pids.size()];
        Arrays.fill(out, -1);
        for (int i = 0; i < pids.size(); i++) {
            out[i] = pids.get(i);
        }
        return out;
    }

    @Implementation
    protected static void readProcLines(String path, String[] reqFields, long[] outSizes) {
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path));
        } catch (IOException e) {
            return;
        }
        for (String line : lines) {
            for (int i = 0; i < reqFields.length; i++) {
                if (line.startsWith(reqFields[i])) {
                    String[] words = line.substring(reqFields[i].length()).trim().split("\\s+");
                    try {
                        outSizes[i] = Long.parseLong(words[0]);
                    } catch (NumberFormatException e) {
                        // not a number: the field keeps its value
                    }
                }
            }
        }
    }
}
