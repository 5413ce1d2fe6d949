/*
 * Holds theme constants and four lazily built static lookup tables: package name to replacement
 * launcher icon id, label string id to replacement string id, bundled icon file name to the
 * package or shortcut it belongs to, and a set of packages marked as special. Each table is
 * created and filled on the first call of its public getter, and refilled whenever that getter
 * finds it empty. getReplacedIconResId and interceptLabelRes read the tables only through those
 * getters, so the private init methods never run on their own.
 */
package android.content;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.HashSet;

public class ThemeDefine {
    // the ACTION to notify the theme has been changed.
    public static final String ACTION_THEME_CHANGED = 
            "android.intent.action.THEME_CHANGED";
    // Theme manager path of zip theme
    public static final String THEME_PATH = 
            "/data/data/com.baidu.thememanager.ui/files";
    // Theme manager path of overlay theme
    public static final String OVL_PATH = 
            "/system/etc/baidu/theme";
    // define overlay xml file tag
    public static final String TAG_BAIDU_THEME = "Baidu-Theme";
    public static final String FILE_VALUES = "values/";
    public static final String FILE_COLOR =
            "res/values/colors.xml";
    public static final String FILE_CONFIG = 
            "res/values/configs.xml";
    public static final String TAG_RESOURCES = "resources";
    public static final String TAG_COLOR = "color";
    public static final String TAG_CONFIG = "config";
    public static final String TAG_DIMEN = "dimen";
    public static final String TAG_NAME = "name";
    public static final String TAG_PACKAGE = "package";
    //the xml file which used to reserve theme id and theme xml path
    public static final String THEME_VALUE_FILE_NAME = "theme_values.xml";
    
    public static final String THEME_FRAMEWORK = "framework-res";
    public static final String THEME_FRAMEWORK_YI = "framework-yi-res";
    public static final String THEME_CONTACTS = "com.android.contacts";
    public static final String THEME_DIALPAD = "com.baidu.dialpad";
    
    // static config items used by all packages.
    public static final int CONFIG_THEME =  0x80000000;
    //boundary value for telling the theme source
    public static final int BOUNDARY_VALUE = 0x70000000;
    public static final int BOUNDARY_YI = 5;
    public static final int BOUNDARY_AN = 1;
    public static final String THEME_ICONS = "icons";
    
    
    /** 
     * Map of package name to replacement icon resource id. 
     */  
    private static HashMap<String, Integer> iconReplaceMap;
    /**
     * Map of label resId.
     */
    private static HashMap<Integer, Integer> replaceLabelMap;
    
    /**
     * Each call allocates a new map and fills it. The values are framework drawable ids and none
     * is null, which the unboxing in getReplacedIconResId depends on.
     */
    private static void initIconReplaceMap() {
    	iconReplaceMap = new HashMap<String, Integer>();
    	iconReplaceMap.clear();
        iconReplaceMap.put("com.baidu.BaiduMap", 
                com.android.internal.R.drawable.ic_launcher_baidumap);
        iconReplaceMap.put("com.baidu.netdisk", 
                com.android.internal.R.drawable.ic_launcher_baidunetdisk);
        iconReplaceMap.put("com.baidu.searchbox", 
        		com.android.internal.R.drawable.ic_launcher_baidusearch);
        iconReplaceMap.put("com.baidu.browser.apps", 
                com.android.internal.R.drawable.ic_launcher_baidubrowser);
        iconReplaceMap.put("com.baidu.appsearch", 
                com.android.internal.R.drawable.ic_launcher_baidumarket);
        iconReplaceMap.put("com.baidu.voiceassistant", 
                com.android.internal.R.drawable.ic_launcher_baiduvoiceassistant);
        iconReplaceMap.put("com.duoku.coolreader", 
                com.android.internal.R.drawable.ic_launcher_baidureader);
        iconReplaceMap.put("com.qihoo360.launcher", 
                com.android.internal.R.drawable.ic_launcher_360launcher);
        iconReplaceMap.put("com.qihoo360.mobilesafe_mtk6573", 
                com.android.internal.R.drawable.ic_launcher_360);
        iconReplaceMap.put("com.alibaba.mobileim", 
                com.android.internal.R.drawable.ic_launcher_aliwangwang);
        iconReplaceMap.put("com.huluxia.gametools", 
                com.android.internal.R.drawable.ic_launcher_huluxia_gametools);
        iconReplaceMap.put("com.chaozh.iReaderFree", 
                com.android.internal.R.drawable.ic_launcher_ireader);
        iconReplaceMap.put("com.kugou.android", 
                com.android.internal.R.drawable.ic_launcher_kugou_music);
        iconReplaceMap.put("cn.kuwo.player", 
                com.android.internal.R.drawable.ic_launcher_kuwo_player);
        iconReplaceMap.put("com.moji.mjweather", 
                com.android.internal.R.drawable.ic_launcher_moji_weather);    
        iconReplaceMap.put("com.immomo.momo", 
                com.android.internal.R.drawable.ic_launcher_momo);        
        iconReplaceMap.put("com.pplive.androidphone", 
                com.android.internal.R.drawable.ic_launcher_pplive);
        iconReplaceMap.put("com.tencent.qqmusic", 
                com.android.internal.R.drawable.ic_launcher_qqmusic);
        iconReplaceMap.put("com.tencent.mobileqq", 
                com.android.internal.R.drawable.ic_launcher_qq);        
        iconReplaceMap.put("com.qvod.player", 
                com.android.internal.R.drawable.ic_launcher_qvodplayer);  
        iconReplaceMap.put("com.qzone", 
                com.android.internal.R.drawable.ic_launcher_qzone);
        iconReplaceMap.put("com.renren.mobile.android", 
                com.android.internal.R.drawable.ic_launcher_renren);  
        iconReplaceMap.put("com.shuqi.controller", 
                com.android.internal.R.drawable.ic_launcher_shuqi);
        iconReplaceMap.put("com.mediatek.StkSelection", 
                com.android.internal.R.drawable.ic_launcher_sim);
        iconReplaceMap.put("com.sohu.inputmethod.sogou", 
                com.android.internal.R.drawable.ic_launcher_sogou_input);
        iconReplaceMap.put("com.taobao.taobao", 
                com.android.internal.R.drawable.ic_launcher_taobao);  
        iconReplaceMap.put("com.tencent.news", 
                com.android.internal.R.drawable.ic_launcher_tencent_news); 
        iconReplaceMap.put("com.tencent.qqlive", 
                com.android.internal.R.drawable.ic_launcher_tencent_qqlive);
        iconReplaceMap.put("com.UCMobile", 
                com.android.internal.R.drawable.ic_launcher_ucmobile);        
        iconReplaceMap.put("com.wandoujia.phoenix2", 
                com.android.internal.R.drawable.ic_launcher_wandoujia); 
        iconReplaceMap.put("com.tencent.mm", 
                com.android.internal.R.drawable.ic_launcher_wechat); 
        iconReplaceMap.put("com.sina.weibo", 
                com.android.internal.R.drawable.ic_launcher_weibo);           
        iconReplaceMap.put("com.snda.wifilocating", 
                com.android.internal.R.drawable.ic_launcher_wifiwnys);  
        iconReplaceMap.put("im.yixin", 
                com.android.internal.R.drawable.ic_launcher_yixin);  
        iconReplaceMap.put("com.youdao.dict", 
                com.android.internal.R.drawable.ic_launcher_youdao);
        iconReplaceMap.put("com.youku.phone", 
                com.android.internal.R.drawable.ic_launcher_youku);        
        iconReplaceMap.put("com.eg.android.AlipayGphone", 
                com.android.internal.R.drawable.ic_launcher_zhifubao);
        iconReplaceMap.put("com.baidu.security", 
                com.android.internal.R.drawable.ic_launcher_security);                              
        iconReplaceMap.put("com.dolby.ds1appUI", 
                com.android.internal.R.drawable.ic_launcher_dolby);  
        iconReplaceMap.put("com.qiyi.video", 
                com.android.internal.R.drawable.ic_launcher_iyqiyi);  
        iconReplaceMap.put("com.baiyi_mobile.gamecenter", 
                com.android.internal.R.drawable.ic_launcher_baidugamecenter);  
        
    }
    
    /**
     * Keys and values are both framework string resource ids. interceptLabelRes resolves a key to
     * text, compares it with an app label and, on a match, returns the text of the paired value.
     */
    private static void initReplaceLabel() {
        replaceLabelMap = new HashMap<Integer, Integer>();
        replaceLabelMap.put(com.android.internal.R.string.replace_browser_key, 
        		com.android.internal.R.string.replace_browser_value);
        replaceLabelMap.put(com.android.internal.R.string.replace_market_key, 
        		com.android.internal.R.string.replace_market_value);
        replaceLabelMap.put(com.android.internal.R.string.replace_reader_key, 
        		com.android.internal.R.string.replace_reader_value);
        replaceLabelMap.put(com.android.internal.R.string.replace_dolby_key, 
        		com.android.internal.R.string.replace_dolby_value);
            
    }

    /**
     * Builds the table on first use and rebuilds it if a caller has emptied it, so the returned
     * map is never empty. Callers get the shared live map, and any change they make is seen by
     * every later caller.
     */
    public static HashMap<String, Integer> getIconReplaceMap() {
        if (iconReplaceMap == null || iconReplaceMap.size() == 0) {
            initIconReplaceMap();
        }
        return iconReplaceMap;
    }
    
    /**
     * Same lazy rule as getIconReplaceMap: a null or empty map triggers initReplaceLabel, and the
     * shared live map is returned.
     */
    public static HashMap<Integer, Integer> getReplacelabel() {
        if (replaceLabelMap == null || replaceLabelMap.size() == 0) {
            initReplaceLabel();
            
        }
        return replaceLabelMap;
    }
    
    /**
     * Returns -1 when the ResolveInfo, its activityInfo or its package name is null, or when the
     * package has no entry. Example: an activity whose packageName is one of the keys added in
     * initIconReplaceMap yields that key's drawable id, and any other package yields -1.
     */
    public static int getReplacedIconResId(ResolveInfo ri) {
    	if (ri != null && ri.activityInfo != null 
            && ri.activityInfo.packageName != null && getIconReplaceMap()
            .containsKey(ri.activityInfo.packageName)) {
                // The containsKey check above guarantees a non-null Integer here, so unboxing to
                // int cannot throw.
                return getIconReplaceMap().get(ri.activityInfo.packageName);
        }
        return -1;
    }
    
    /**
     * Resolves each key id through PackageManager.getText against packageName and, on the first
     * key whose text equals label, returns the paired value's text. Labels with no match come back
     * unchanged. label must be non-null because equals is called on it.
     */
    public static CharSequence interceptLabelRes(
    		PackageManager pm, String packageName,CharSequence label) {
    	HashMap<Integer, Integer> map = getReplacelabel();
    	// HashMap iteration order is unspecified, so if two keys resolve to the same text, which
    	// replacement wins is not fixed.
    	for (int key : map.keySet()) {
    		// getText gives null when the resource cannot be loaded, and label.equals(null) is
    		// false, so such keys are passed over.
    		if (label.equals(pm.getText(packageName, key, null))) {
    			
    			// The replacement is loaded the same way, so if it cannot be resolved the result
    			// can be null rather than the original label.
    			return pm.getText(packageName ,map.get(key),null);
    		}
    	}
    	return label;
    }  
    
    /** 
     * Map of icon path, and resolution in theme for the icon In baidu theme  
     * contains some basic icon ,this map is for those icons 
     */  
    private static HashMap<String, String> iconPath;
    // use package name to fill the map.
    private static void initIconPath() {
        // Requires iconPath to exist already, and only getIconPath creates it. Keys begin with a
        // slash. Values are package names, except for the three shortcut entries, which map to the
        // file's base name.
        iconPath.put("/ic_launcher_contacts.png", "com.android.contacts");
        iconPath.put("/ic_launcher_phone.png", "com.android.phone");
        iconPath.put("/ic_launcher_smsmms.png", "com.android.mms");
        iconPath.put("/ic_launcher_camera.png", "com.baidu.camera");
        iconPath.put("/ic_launcher_shortcut_contact.png", 
        		"ic_launcher_shortcut_contact");
        iconPath.put("/ic_launcher_shortcut_directdial.png", 
        		"ic_launcher_shortcut_directdial");
        iconPath.put("/ic_launcher_shortcut_directmessage.png", 
        		"ic_launcher_shortcut_directmessage");
    }
    
    /**
     * Created lazily in isSpecialPackage; initSpecialSet assumes the set already exists.
     */
    private static HashSet<String>  specialPackages;
    /** 
     * these apps have same icon, but need different icon, so it use special dir
     * to had icon , not the default dir where has single icon for all app.
     */  
    private static void initSpecialSet() {
        specialPackages.add("com.android.contacts");
        specialPackages.add("com.baidu.gallery3d");
        
    }
    
    /** 
     * these apps have same icon, but need different icon, so it use special dir
     * to had icon , not the default dir where has single icon for all app.
     */  
    public static boolean isSpecialPackage(String packageName) {
        // Allocates the set on the first call, then fills it whenever it is empty, so contains is
        // never asked of an unfilled set.
        if (specialPackages == null) {
            specialPackages = new HashSet<String>();
        }
        if (specialPackages.size() == 0) {
            initSpecialSet();
        }
        // A null packageName is allowed: HashSet.contains(null) returns false for this set.
        return specialPackages.contains(packageName);
    }
    
    /**
     * Same two-step lazy setup as isSpecialPackage: allocate if null, fill if empty, then return
     * the shared live map.
     */
    public static HashMap<String, String>  getIconPath() {
        if (iconPath == null) {
            iconPath = new HashMap<String, String>();
        }
        if (iconPath.size() == 0) {
            initIconPath();
        }
        return iconPath;
    }
}
