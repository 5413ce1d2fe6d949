/*
 * Converts names into searchable forms: phone keypad digit strings, positions of non-lowercase
 * characters, and pinyin spellings built from HanziToPinyin tokens. getPinyin and getNameTokens
 * use the same enumeration. They reset every token, then repeatedly emit the current pinyin choice
 * of all tokens and advance the tokens with nextPinyin, working backward from the last one. This
 * changes the caller's token objects. getPinyin joins each choice as capitalized words separated
 * by PINYIN_SEPARATOR, while getNameTokens turns each choice into NameToken entries whose keypad
 * digits come from mapString.
 */
package com.baidu.internal.contacts;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NameTokenUtils {
    
    private static final String TAG = "NameTokenUtils";
    
    private static final boolean DBG = false;
    
    /**
     * Holds one digit for each letter from a to z in order, 26 entries, so a letter's offset from
     * 'a' indexes it directly.
     */
    private static char[] keyMap = {
        '2', '2', '2',  // a-c
        '3', '3', '3',  // d-f
        '4', '4', '4',  // g-i
        '5', '5', '5',  // j-l
        '6', '6', '6',  // m-o
        '7', '7', '7', '7',  // p-s
        '8', '8', '8',  // t-v
        '9', '9', '9', '9'  // w-z
    };
    
    /**
     * Letters of either case map to their keypad digit; for example, 'k' is offset 10 and gives
     * '5'. Anything else, including digits and hanzi, is returned unchanged.
     */
    public static char mapChar(char c) {
        if(c >= 'a' && c <= 'z') {
            return keyMap[c - 'a']; 
        }
        
        if(c >= 'A' && c <= 'Z') {
            return keyMap[c - 'A']; 
        }
        
        return c;
    }
    
    /**
     * Null or empty input gives an empty string; otherwise the output has the same length as the
     * input, so "Li" becomes "54".
     */
    public static String mapString(String s) {
        StringBuilder sb = new StringBuilder();
        if(!TextUtils.isEmpty(s)) {
            for(int i = 0; i < s.length(); i ++) {
                sb.append(mapChar(s.charAt(i))); 
            }
        }
        
        return sb.toString();
    }
    
    /**
     * For "LiMing" the result holds two chars with values 0 and 2, the indexes of 'L' and 'M', so
     * the chars are positions rather than text.
     */
    public static String getStarts(String str) {
        if(TextUtils.isEmpty(str)) {
            return ""; 
        }
        
        StringBuilder sb = new StringBuilder();
        char c;
        for(int i = 0; i < str.length(); i ++) {
            c = str.charAt(i);
            // each position of a non-lowercase character is stored as a char
            if(c < 'a' || c > 'z') {
                sb.append((char) i); 
            }
        }
        
        return sb.toString();
    }
    
    /*** pinyin ***/
    
    /**
     * The character used to join the hanzi pinyins for search.
     */
    public static final char PINYIN_SEPARATOR = '|';
    
    /**
     * Get all pinyin combinations of the name, joined by PINYIN_SEPARATOR.
     * 
     * @param name The name as a String
     * @return The pinyin combinations of the name
     */
    public static String getPinyin(String name) {
        return getPinyin(HanziToPinyin.getInstance().getTokens(name));
    }
    
    public static String getPinyin(List<HanziToPinyin.Token> tokenList) {
        StringBuilder sb = new StringBuilder();
        if(null != tokenList) {
            int initLen = tokenList.size();
            for(HanziToPinyin.Token token : tokenList) {
                token.reset();
            }
            
            // Works like an odometer: i points at the token being advanced, and each false from
            // nextPinyin moves i one token left, while a true restarts at the last token. The loop
            // ends once token 0 also returns false, and an empty list emits nothing.
            int i = initLen - 1;
            while(i >= 0) {
                appendPinyin(sb, tokenList); 
                while(i >= 0 && !tokenList.get(i).nextPinyin()) {
                    i --; 
                }
                
                if(i >= 0) {
                    i = initLen - 1; 
                }
            }
        }
        
        return sb.toString();
    }
    
    private static void appendPinyin(StringBuilder sb, List<HanziToPinyin.Token> tokenList) {
        // The separator goes only between combinations, so the result never starts with one.
        if(sb.length() > 0) {
            sb.append(PINYIN_SEPARATOR); 
        }
        
        int len = tokenList.size();
        for(int i = 0; i < len; i ++) {
            HanziToPinyin.Token token = tokenList.get(i);
            // Unsearchable tokens add nothing; each searchable target is capitalized, so "zhang"
            // and "san" give "ZhangSan".
            if(token.isSearchable()) {
                sb.append(upperStart(token.target)); 
            }
        }
    }
    
    /**
     * Capitalizes the first char and lowercases the rest, so "sAN" becomes "San"; null or empty
     * gives "".
     */
    private static String upperStart(String s) {
        if(TextUtils.isEmpty(s)) {
            return "";
        }
        
        if(s.length() == 1) {
            return s.toUpperCase();
        } else {
            return s.substring(0, 1).toUpperCase() 
                    + s.substring(1).toLowerCase();
        }
    }
    
    /**
     * One searchable form of a name suffix: target is the text matched, digits its keypad form,
     * start the token-list index where the suffix begins, and indexs the index field of every
     * token in the list.
     */
    public static class NameToken {
        public static final int TYPE_INITIAL = 0;
        public static final int TYPE_INITIAL_LAST = 1;
        public static final int TYPE_FULL = 2;
        
        public String source;
        public String target;
        public String digits;
        public int type;
        public int start;
        public int[] indexs;    // identify the origin token index
        
        public NameToken(String source, String target, 
                int type, int start, int[] indexs) {
            // Derives digits from target with mapString, so target "zs" gets digits "97".
            this(source, target, mapString(target), type, start, indexs);
        }
        
        public NameToken(String source, String target, String digits, 
                int type, int start, int[] indexs) {
            this.source = source;
            this.target = target;
            this.digits = digits;
            this.type = type;
            this.start = start;
            this.indexs = indexs;
        }
        
        @Override
        public String toString() {
            return String.format("NameToken(type: %d, start: %d, digit: %s, target: %s)", 
                    type, start, digits, target);
        }
    }
    
    public static List<NameToken> getNameTokens(String name) {
        return getNameTokens(HanziToPinyin.getInstance().getTokens(name));
    }
    
    public static List<NameToken> getNameTokens(List<HanziToPinyin.Token> tokenList) {
        List<NameToken> nameTokens = new ArrayList<NameToken>();
        if(null != tokenList) {
            int initLen = tokenList.size();
            for(HanziToPinyin.Token token : tokenList) {
                token.reset();
            }
    
            int i = initLen - 1;
            while(i >= 0) {
                buildNameTokens(nameTokens, tokenList); 
                while(i >= 0 && !tokenList.get(i).nextPinyin()) {
                    i --; 
                }
    
                if(i >= 0) {
                    i = initLen - 1; 
                }
            }
        }
    
        return nameTokens;
    }
    
    private static void buildNameTokens(List<NameToken> nameTokens, List<HanziToPinyin.Token> tokenList) {
        StringBuilder sbSource = new StringBuilder();
        StringBuilder sbInitial = new StringBuilder();
        StringBuilder sbLast = new StringBuilder();
        StringBuilder sbFull = new StringBuilder();
        int tokenLen = tokenList.size();
        // This one array is filled once and shared by every NameToken this call creates.
        int[] indexs = new int[tokenLen];
        for(int i = tokenLen - 1; i >= 0; i --) {
            indexs[i] = tokenList.get(i).index;
        }
        
        // Walks from the last token to the first and prepends to the builders, so at each
        // searchable token i the builders describe the searchable suffix starting at i.
        int j = 0;
        int last = -1;
        for(int i = tokenLen - 1; i >= 0; i --) {
            HanziToPinyin.Token token = tokenList.get(i);
            if(token.isSearchable(true)) {
                sbSource.insert(0, token.source);
                sbFull.insert(0, token.target);
                sbInitial.insert(0, token.target.charAt(0));
                // The last searchable token in the name keeps its full spelling, and earlier ones
                // add only their initial, so "zhang","san" gives "zsan".
                if(sbLast.length() == 0) {
                    sbLast.insert(0, token.target); 
                } else {
                    sbLast.insert(0, token.target.charAt(0));
                }
                last = i;
                // Inserting at j and 2j+1 keeps this call's entries at the front of the list,
                // ahead of entries from earlier combinations. The full forms come first, shortest
                // suffix first, followed by the initials in the same order. For "zhang","san" the
                // list becomes full "san", full "zhangsan", initials "s", "zs".
                nameTokens.add(j, new NameToken(sbSource.toString(), 
                        sbFull.toString(), NameToken.TYPE_FULL, i, indexs));
                nameTokens.add(j * 2 + 1, new NameToken(sbSource.toString(), 
                        sbInitial.toString(), NameToken.TYPE_INITIAL, i, indexs));
                j ++;
            }
        }
        
        // Added only when some token was searchable, this entry lands between the full forms and
        // the initials, with start at the first searchable token; in the example it goes to index
        // 2.
        if(sbLast.length() > 0) {
            nameTokens.add(j, new NameToken(sbSource.toString(), 
                    sbLast.toString(), NameToken.TYPE_INITIAL_LAST, last, indexs));
        }
    }
    
    /**
     * Logs at error level every token's index, concatenated with no separator, and every target
     * followed by a space.
     */
    private static void displayListStatus(List<HanziToPinyin.Token> tokenList) {
        StringBuilder indexs = new StringBuilder();
        StringBuilder pinyins = new StringBuilder();
        for(HanziToPinyin.Token token : tokenList) {
            indexs.append(token.index);
            pinyins.append(token.target + " ");
        }
        
        Log.e(TAG, "indexs: " + indexs.toString() + ", pinyins: " + pinyins.toString());
    }
}
