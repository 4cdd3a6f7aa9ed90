/*
 * Tests XeryTower on module files written into a temporary folder: queries are found by file name
 * and query id, a file is read again only after its modified time changes, failed lookups name
 * what is missing, and dynamic blocks fill or drop parts of the SQL.
 */
package xery.mecury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import mecury.io.LocalProperties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XeryTowerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sets the modified time so a test can rewrite the file with or without a change the tower
     * notices.
     */
    private File writeModule(String sql, long modified) throws Exception {
        File file = new File(folder.getRoot(), "m.xml");
        Files.write(file.toPath(), ("<module><query id=\"q\"><value>" + sql + "</value></query></module>").getBytes("UTF-8"));
        file.setLastModified(modified);
        return file;
    }

    /**
     * Returns the message of the exception a failed lookup throws; a lookup that succeeds fails
     * the test.
     */
    private String lookupMessage(XeryTower tower, String fullID) {
        try {
            tower.getQueryStr(fullID);
            fail(fullID + " was found");
        } catch (Exception e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void moduleFilesAreReadByModuleAndQueryAndReadAgainOnlyWhenChanged() throws Exception {
        writeModule("select 1", 1000000000000L);
        XeryTower tower = new XeryTower("test", folder.getRoot().getPath());
        assertEquals("select 1", tower.getQueryStr("m.q"));
        assertEquals("select 1", tower.getQuery("m.q", null, 0).query);

        // Same modified time as before, so the cached select 1 is still returned.
        writeModule("select 2", 1000000000000L);
        assertEquals("select 1", tower.getQueryStr("m.q"));
        // Two seconds later, so the next lookup reads select 2.
        writeModule("select 2", 1000000002000L);
        assertEquals("select 2", tower.getQuery("m.q", null, 0).query);

        assertEquals("Xery[none] is not found", lookupMessage(tower, "m.none"));
        String path = folder.getRoot().getPath() + File.separator + "nomod.xml";
        assertEquals("Module File[" + path + "] is not found", lookupMessage(tower, "nomod.q"));
    }

    @Test
    public void elevenDynamicBlocksEachFillTheirOwnPlaceholder() throws Exception {
        // Eleven blocks of each kind reach positions past nine; each DL block gets the string at
        // its own index and each DA block one ? for the single array element.
        String logic = "", array = "", wantLogic = "select 1", wantArray = "select 1";
        String[] dynamics = new String[11];
        for (int i = 0; i < 11; i++) {
            logic += "<dynamic type=\"DL\"/>";
            array += "<dynamic type=\"DA\" id=\"k\">#k#</dynamic>";
            dynamics[i] = " x" + (char) ('a' + i);
            wantLogic += dynamics[i];
            wantArray += " ?";
        }
        // Built before the module file exists, yet the lookups below still find it.
        XeryTower tower = new XeryTower("test", folder.getRoot().getPath());
        writeModule("select 1" + logic, 1000000000000L);
        assertEquals(wantLogic, tower.getQuery("m.q", null, 0, dynamics).query);
        writeModule("select 1" + array, 1000000002000L);
        assertEquals(wantArray, tower.getQuery("m.q", new GridSet().set("k", new Object[] {1}), 0).query);
    }

    @Test
    public void towerWithoutFolderReadsFromRPath() throws Exception {
        writeModule("select 3", 1000000000000L);
        String saved = LocalProperties.R_PATH;
        // R_PATH is static and shared by all tests, so the finally block puts the saved value
        // back.
        LocalProperties.R_PATH = folder.getRoot().getPath() + File.separator;
        try {
            assertEquals("select 3", new XeryTower("test").getQueryStr("m.q"));
        } finally {
            LocalProperties.R_PATH = saved;
        }
    }

    @Test
    public void dynamicBlocksAreKeptOrDroppedByTheirExpression() throws Exception {
        String folderPath = new File(getClass().getResource("/xt").toURI()).getPath();
        XeryTower tower = new XeryTower("test", folderPath);
        GridSet ds = new GridSet();
        // The cast selects the set overload taking an Object for the null value.
        ds.set("a", (Object) null).set("b", true).set("c", "5.0").set("n", 20);
        ds.set("a", "x").set("b", false).set("c", 6).set("n", 5);

        Query row0 = tower.getQuery("item.ops", ds, 0);
        // Whitespace is collapsed before comparing, so only the kept block words matter; the two
        // rows differ in every key and keep different blocks.
        assertEquals("select 1 where 1=1 and A and B and C and F", row0.query.replaceAll("\\s+", " "));
        Query row1 = tower.getQuery("item.ops", ds, 1);
        assertEquals("select 1 where 1=1 and D and E", row1.query.replaceAll("\\s+", " "));
    }
}
