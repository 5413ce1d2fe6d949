/*
 * Robolectric tests that check ThemeDefine's static tables against the app's resources. They cover
 * the icon replacement map and its lookup by package, the label replacement map, the icon path
 * map, and the special-package check. The tests read the tables directly, so the expected sizes
 * pin how many entries each table holds.
 */
package android.content;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeDefineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the smallest ResolveInfo the icon lookup reads: only activityInfo.packageName is set,
     * and it may be null.
     */
    private static ResolveInfo resolve(String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        return ri;
    }

    @Test
    public void replacedIconsResolveToDrawables() {
        Resources res = app.getResources();
        Map<String, Integer> icons = ThemeDefine.getIconReplaceMap();
        // The count is fixed here, so adding or removing a replacement icon means changing this
        // number too.
        assertEquals(41, icons.size());
        for (int id : icons.values()) {
            // Every mapped id must name a launcher icon drawable that the test resources can
            // actually load.
            assertTrue(res.getResourceEntryName(id).startsWith("ic_launcher_"));
            assertNotNull(res.getDrawable(id, null));
        }
        int id = ThemeDefine.getReplacedIconResId(resolve("com.tencent.mm"));
        assertEquals("ic_launcher_wechat", res.getResourceEntryName(id));
        // A result of -1 means no replacement; it covers an unmapped package, a null package name,
        // a missing activityInfo and a null ResolveInfo.
        assertEquals(-1, ThemeDefine.getReplacedIconResId(resolve("com.example.notes")));
        assertEquals(-1, ThemeDefine.getReplacedIconResId(resolve(null)));
        assertEquals(-1, ThemeDefine.getReplacedIconResId(new ResolveInfo()));
        assertEquals(-1, ThemeDefine.getReplacedIconResId(null));
    }

    @Test
    public void labelEqualToKeyBecomesItsValue() {
        PackageManager pm = app.getPackageManager();
        String pkg = app.getPackageName();
        // The label table is also pinned by size; the checks below use exact label matches.
        assertEquals(4, ThemeDefine.getReplacelabel().size());
        assertEquals("Baidu Browser", ThemeDefine.interceptLabelRes(pm, pkg, "Browser").toString());
        assertEquals("Dolby Audio", ThemeDefine.interceptLabelRes(pm, pkg, "Dolby").toString());
        // A label with no entry comes back unchanged.
        assertEquals("Notes", ThemeDefine.interceptLabelRes(pm, pkg, "Notes").toString());
    }

    @Test
    public void iconPathsAndSpecialPackages() {
        assertEquals("com.android.contacts", ThemeDefine.getIconPath().get("/ic_launcher_contacts.png"));
        // Values are package names for some entries and resource entry names for others.
        assertEquals("ic_launcher_shortcut_contact",
                ThemeDefine.getIconPath().get("/ic_launcher_shortcut_contact.png"));
        assertEquals(7, ThemeDefine.getIconPath().size());
        assertTrue(ThemeDefine.isSpecialPackage("com.baidu.gallery3d"));
        assertFalse(ThemeDefine.isSpecialPackage("com.android.mms"));
    }
}
