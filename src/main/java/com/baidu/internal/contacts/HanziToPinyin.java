package com.baidu.internal.contacts;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Splits a name into tokens: one per hanzi (with all its pinyin readings, upper case, no tones),
 * one per run of Latin letters and one per run of digits. Other characters only separate tokens.
 */
public class HanziToPinyin {
    
    private static final HanziToPinyin sInstance = new HanziToPinyin();
    
    private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();
    
    public static class Token {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int DIGIT = 3;
        
        public String source;
        public String target;
        public int index;
        public int type;
        private final String[] pinyins;
        
        public Token(String source, int type, String[] pinyins) {
            this.source = source;
            this.type = type;
            this.pinyins = pinyins;
            reset();
        }
        
        public void reset() {
            index = 0;
            target = pinyins[0];
        }
        
        /**
         * Moves to the next reading; after the last one it returns to the first and answers false.
         */
        public boolean nextPinyin() {
            if(index + 1 < pinyins.length) {
                target = pinyins[++ index];
                return true;
            }
            reset();
            return false;
        }
        
        /** Pinyin and Latin tokens are searchable. */
        public boolean isSearchable() {
            return isSearchable(false);
        }
        
        /** As isSearchable(), and digit runs too when withDigits is true. */
        public boolean isSearchable(boolean withDigits) {
            return type != DIGIT || withDigits;
        }
    }
    
    private HanziToPinyin() {
        mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        mFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        mFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }
    
    public static HanziToPinyin getInstance() {
        return sInstance;
    }
    
    public List<Token> getTokens(String input) {
        List<Token> tokens = new ArrayList<Token>();
        if(input == null) {
            return tokens;
        }
        int len = input.length();
        for(int i = 0; i < len; ) {
            char c = input.charAt(i);
            int type = typeOf(c);
            if(type != 0) {
                int start = i;
                while(i < len && typeOf(input.charAt(i)) == type) {
                    i ++;
                }
                String run = input.substring(start, i);
                tokens.add(new Token(run, type, new String[] { run }));
                continue;
            }
            String[] pinyins = toPinyins(c);
            if(pinyins != null) {
                tokens.add(new Token(String.valueOf(c), Token.PINYIN, pinyins));
            }
            i ++;
        }
        return tokens;
    }
    
    private static int typeOf(char c) {
        return Character.isLetter(c)
                && Character.UnicodeScript.of(c) == Character.UnicodeScript.LATIN ? Token.LATIN
                : c >= '0' && c <= '9' ? Token.DIGIT : 0;
    }
    
    /** The distinct readings of c in pinyin4j's order, or null when c is not a hanzi it knows. */
    private String[] toPinyins(char c) {
        String[] all;
        try {
            all = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
        } catch(BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
        if(all == null || all.length == 0) {
            return null;
        }
        LinkedHashSet<String> distinct = new LinkedHashSet<String>();
        for(String p : all) {
            distinct.add(p);
        }
        return distinct.toArray(new String[distinct.size()]);
    }
}
