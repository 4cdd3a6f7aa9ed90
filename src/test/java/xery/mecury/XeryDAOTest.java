/*
 * Runs XeryDAO against a fresh H2 memory database per test with modules from the xt resource
 * folder; setUp creates the item table and inserts the two rows that every test reads or changes.
 */
package xery.mecury;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XeryDAOTest {
    public static class ItemVO extends VO {
        public Integer id;
    }

    private Connection con;
    private XeryTower tower;
    private XeryDAO dao;
    private Result created;
    private Date made;

    @Before
    public void setUp() throws Exception {
        // An unnamed H2 memory database lives only as long as this connection, which tearDown
        // closes, so each test starts from the same two rows.
        con = DriverManager.getConnection("jdbc:h2:mem:");
        tower = new XeryTower("test", new File(getClass().getResource("/xt").toURI()).getPath());
        // Built without a module name, so each call gives the full module.query id.
        dao = new XeryDAO(tower, con);
        created = dao.queryRun("item.create");

        made = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-12-12 15:30:00");
        GridSet items = new GridSet();
        // Keys ending _CLOB and _BLOB come back under the column names NOTE and PIC, as the tests
        // show.
        items.set("id", 1).set("name", "apple").set("qty", 5000000000L).set("price", new BigDecimal("1.50"))
                .set("rate", 0.5).set("ok", true).set("made", made)
                .set("note_CLOB", "first").set("pic_BLOB", new byte[] {1, 2, 3});
        items.set("id", 2).set("name", "pear").set("qty", 7L).set("price", new BigDecimal("2.25"))
                .set("rate", 1.5).set("ok", false).set("made", made)
                .set("note_CLOB", "second").set("pic_BLOB", new byte[] {4});
        // Row index 0 and then 1 binds one row per insert, each reporting one changed row.
        assertEquals(1, dao.queryRun("item.insert", items, 0).RESULT_CNT);
        assertEquals(1, dao.queryRun("item.insert", items, 1).RESULT_CNT);
        // Drains the setup entries; the last test shows toLog leaves the log empty.
        dao.toLog();
    }

    @After
    public void tearDown() throws Exception {
        con.close();
    }

    @Test
    public void selectGivesTypedValuesByRowAndByVO() throws Exception {
        Result r = dao.queryRun("item.byId", new GridSet().set("id", 1));
        assertEquals(1, r.RESULT_CNT);
        HashMap<String, Object> row = r.getMap();
        // H2 returns unquoted column names in upper case; each value keeps its Java type,
        // including the Long past int range.
        assertEquals(Integer.valueOf(1), row.get("ID"));
        assertEquals("apple", row.get("NAME"));
        assertEquals(Long.valueOf(5000000000L), row.get("QTY"));
        assertEquals(new BigDecimal("1.50"), row.get("PRICE"));
        assertEquals(Double.valueOf(0.5), row.get("RATE"));
        assertEquals(Boolean.TRUE, row.get("OK"));
        assertEquals(made, row.get("MADE"));
        assertEquals("apple", r.rowTable.get(0).get("NAME"));
        assertEquals(Integer.valueOf(1), r.getInteger("ID", 0));

        ItemVO vo = new ItemVO();
        vo.id = 2;
        // A VO binds by its public fields, so id 2 selects the pear row.
        Result byVO = dao.queryRun("item.byId", vo);
        assertEquals(1, byVO.getList().size());
        assertEquals("pear", byVO.getList().get(0).get("NAME"));
    }

    @Test
    public void changesCountRowsAndLobsComeBackPerRow() throws Exception {
        // The create statement changes no rows, so its count is 0.
        assertEquals(0, created.RESULT_CNT);
        Result second = dao.queryRun("item.byId", new GridSet().set("id", 2));
        assertEquals("second", second.get("NOTE", 0));
        assertArrayEquals(new byte[] {4}, (byte[]) second.get("PIC", 0));
        assertEquals("first", dao.queryRun("item.byId", new GridSet().set("id", 1)).get("NOTE", 0));

        // Both counts of 2 are the two rows from setUp.
        assertEquals(2, dao.queryRun("item.rename", new GridSet().set("name", "fig").set("id", 3)).RESULT_CNT);
        assertEquals(2, dao.queryRun("item.remove").RESULT_CNT);
    }

    @Test
    public void dynamicQueryBindsScanArrayOfTheRowAndLogic() throws Exception {
        GridSet ds = new GridSet();
        ds.set("name", "zz").set("ids", new Object[] {1});
        ds.set("name", "e").set("ids", new Object[] {1, 2});
        // Row 1 of ds binds name e and ids 1 and 2; the last argument is dynamic text, here an
        // ordering, so ID 2 comes first.
        Result r = dao.queryRun("item.find", ds, 1, "order by id desc");
        assertEquals(2, r.RESULT_CNT);
        assertEquals(Integer.valueOf(2), r.getInteger("ID", 0));
        // Row 0, with name zz and ids {1}, matches nothing.
        assertEquals(0, dao.queryRun("item.find", ds, 0, "").RESULT_CNT);
    }

    @Test
    public void innerExistReadsTheExistColumn() throws Exception {
        assertTrue(dao.innerExist("item.exist", new GridSet().set("id", 1)));
        // No row has id 9.
        assertFalse(dao.innerExist("item.exist", new GridSet().set("id", 9)));
    }

    @Test
    public void moduleDaoLogsSqlAndValuesThenStartsEmpty() throws Exception {
        XeryDAO moduleDao = new XeryDAO(tower, con, "item");
        // The module name item turns byId into item.byId, as the log entries show.
        assertEquals(1, moduleDao.queryRun("byId", new GridSet().set("id", 2)).RESULT_CNT);
        String log = moduleDao.toLog();
        assertTrue(log, log.contains("[item.byId] : query setting\nselect id, name"));
        assertTrue(log, log.contains("key is [id] and value is [2]"));
        assertTrue(log, log.contains("[item.byId] search cnt is 1"));
        // Empty because the first toLog emptied the log.
        assertEquals("", moduleDao.toLog());
    }
}
