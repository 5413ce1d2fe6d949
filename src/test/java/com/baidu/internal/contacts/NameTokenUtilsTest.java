package com.baidu.internal.contacts;

import static com.baidu.internal.contacts.NameTokenUtils.*;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NameTokenUtilsTest {

    private static List<String> tokens(String name) {
        List<String> out = new ArrayList<String>();
        for (NameToken t : getNameTokens(name)) {
            out.add(t.type + ":" + t.start + ":" + t.target + ":" + t.digits);
        }
        return out;
    }

    @Test
    public void mapsLettersToKeypadDigitsAndMarksWordStarts() {
        assertEquals("9264334", mapString("WangFei"));
        assertEquals("2-9#", mapString("a-Z#"));
        assertEquals("", mapString(null));
        assertEquals("\u0000\u0004", getStarts("WangFei"));
        assertEquals("", getStarts(""));
    }

    @Test
    public void pinyinGivesEveryReadingCombinationCapitalised() {
        assertEquals("CengFei|ZengFei", getPinyin("曾菲"));
        assertEquals("LeLe|LeYue|YueLe|YueYue", getPinyin("乐乐"));
        assertEquals("TomWang", getPinyin("tom 王"));
        assertEquals("ÉlodieZhang", getPinyin("Élodie张"));
        assertEquals("", getPinyin((String) null));
    }

    @Test
    public void nameTokensAreFullInitialAndInitialsPlusLast() {
        assertEquals(List.of("2:1:FEI:334", "2:0:WANGFEI:9264334", "1:0:WFEI:9334",
                "0:1:F:3", "0:0:WF:93"), tokens("王菲"));
        assertEquals(List.of("2:1:WANG:9264", "2:0:TomWANG:8669264", "1:0:TWANG:89264",
                "0:1:W:9", "0:0:TW:89"), tokens("Tom王"));
        // every reading combination, the last one first
        assertEquals("2:1:FEI:334", tokens("曾菲").get(0));
        assertEquals("2:0:ZENGFEI:9364334", tokens("曾菲").get(1));
        assertEquals("2:0:CENGFEI:2364334", tokens("曾菲").get(6));
        assertEquals(10, tokens("曾菲").size());
        assertEquals(List.of(), tokens("?"));
    }
}
