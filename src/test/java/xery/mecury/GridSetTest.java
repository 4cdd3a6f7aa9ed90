/*
 * Checks GridSet row building, typed reads, sums, pivot and the strict row index of set, plus VO
 * reads and writes of public fields.
 */
package xery.mecury;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

public class GridSetTest {
    public static class NameVO extends VO {
        public String name;
    }

    @Test
    public void rowsAreBuiltReadAndSummed() throws Exception {
        GridSet ds = new GridSet();
        ds.set("a", 1).set("b", "2.5");
        ds.set("a", 3).set("b", "x");
        // Replaces b in row 1 with 4.0, so sumRow(1) is 3 + 4.0 = 7.0 and getRowArray(1) is {3,
        // 4.0}.
        ds.set("b", 1, 4.0);

        assertEquals(2, ds.size());
        assertEquals(3, ds.getInt("a", 1));
        assertEquals(2.5, ds.getDouble("b"), 0);
        assertEquals("2.50", ds.getNumberic("b", "0.00"));
        // Column a sums 1 + 3 = 4.0; the reads above that take no row index expect the row 0
        // values.
        assertEquals(4.0, ds.sumColumn("a"), 0);
        assertEquals(7.0, ds.sumRow(1), 0);
        assertArrayEquals(new Object[] {3, 4.0}, ds.getRowArray(1));
        assertNull(ds.getRowArray(2));
        assertEquals("1,2.5\n3,4.0\n", ds.toString());

        // Pivot turns each column into a row and each old row into a column named from the list,
        // so old row 0's b becomes x in row 1.
        GridSet turned = ds.pivot(new java.util.ArrayList<String>(Arrays.asList("x", "y")));
        assertEquals(2, turned.size());
        assertEquals("2.5", turned.get("x", 1));
        assertEquals(3, turned.get("y", 0));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void setByIndexRefusesARowNotYetOpened() {
        // Only one row exists, so row index 1 is past the end.
        new GridSet().set("a", 1).set("a", 1, 2);
    }

    @Test
    public void defaultDatePatternTakesTheDayHour() {
        Calendar c = Calendar.getInstance();
        c.setTime(new GridSet().set("d", "20261212120000").getDate("d"));
        assertEquals(12, c.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void voSetsAndReadsPublicFields() {
        NameVO vo = new NameVO();
        vo.set("name", "kim");
        assertEquals("kim", vo.get("name"));
        assertNull(vo.get("none"));
        assertEquals("kim", vo.toDataSet().getStr("name"));
        assertEquals("name:kim\n", vo.toString());
    }
}
