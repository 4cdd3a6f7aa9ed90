/*
 * Stores arbitrary values in named columns, each a list indexed by row, with one shared row count
 * that decides where each new value lands. Values go in row by row through set(title, value): the
 * first column to reach the row count opens a new row, and later columns fill that row or are
 * padded with nulls up to it. Every typed getter reads through get, which turns an unknown column
 * or index into null, and then converts that value, falling back to 0, false, an empty string or
 * null instead of throwing.
 */
package xery.mecury;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * GridSet는 임의의 값을 열 단위로 담는 클래스 입니다.
 *
 */
public class GridSet {  
    public static final int NO_INDEX = -1;
    

    /**
     * Column titles in first-added order; this order drives getTitles, getRowArray, sumRow, pivot
     * and both text renderings.
     */
    private ArrayList<String> titles  = new ArrayList<String>();
    /**
     * Title-to-values map kept in step with titles; index i of a list is row i, and the set
     * methods keep each list no longer than offset.
     */
    private HashMap<String, ArrayList<Object>> columns = new HashMap<String, ArrayList<Object>>();
    /**
     * Number of rows opened so far; only set(title, value) raises it, by one, when the written
     * column already holds a value for every existing row.
     */
    private int offset;

    public GridSet() {
    }
    public GridSet(ArrayList<String> titles) {
        for (String title : titles) {
            initColumn(title);
        }
    }
    
    public GridSet(String[] titles) {
        for (String title : titles) {
            initColumn(title);
        }
    }
    
    /**
     * A title already present is appended to titles again and its value list is replaced by an
     * empty one.
     */
    private void initColumn(String title) {
        this.titles.add(title);
        columns.put(title, new ArrayList<Object>());
    }
        
    /**
     * Example with columns a and b: a=1 opens row 0 and sets offset to 1, b=2 fills b's row 0, and
     * a=3 opens row 1. If b is skipped and a=5 opens row 2, a later b=6 pads b with null at row 1
     * and stores 6 at row 2.
     */
    public GridSet set(String title, Object obj) {
        ArrayList<Object> list = columns.get(title);
        // A new column goes to the end of the title order; the branches below open row 0 when no
        // rows exist, or else put its value in the last row, padding with nulls.
        if(list == null) {
            list = new ArrayList<Object>();
            titles.add(title);
            columns.put(title, list);
        }
        
        // The column already has a value for every row, so this value starts a new row.
        if(offset == list.size()) {
            list.add(obj);
            offset++;
        } else if((offset-1) == list.size()) {
            list.add(obj);
        } else if((offset-1) > list.size()) {
            // The column lags by more than one row: nulls fill the gap and the value lands at row
            // offset - 1, with offset unchanged.
            for (int i = list.size(); i < offset; i++) {
                if(i == (offset-1)) {
                    list.add(obj);
                } else {
                    list.add(null);
                }
            }
        }
        
        return this;
    }
    
    /**
     * Places a value in an existing row and never opens one: a missing column or an index at or
     * above offset throws ArrayIndexOutOfBoundsException, and a column shorter than index is
     * null-padded so the value sits exactly at index.
     */
    public GridSet set(String columnName, int index, Object value) 
        throws ArrayIndexOutOfBoundsException {
        ArrayList<Object> list = columns.get(columnName);
        
        if(list == null || offset <= index) {
            throw new ArrayIndexOutOfBoundsException();
        }
        
        if(index >= list.size()) {
            for (int i = list.size(); i <= index ; i++) {
                if(i == index) 
                    list.add(value);
                else 
                    list.add(null);
            }
        } else {
            list.set(index, value);
        }
        
        return this;
    }

    /**
     * An unknown column makes the map lookup yield null and the dereference throw, and an index
     * outside the list throws too; both return null, so a stored null and a missing cell look the
     * same.
     */
    public Object get(String columnName, int index) {
        try {
            return columns.get(columnName).get(index);
        } catch(Exception e) {
        	return null;
        }
    }
    
    public Object get(String columnName) {
        return get(columnName, 0);
    }

    /**
     * Each source column, in title order, becomes one row of the new grid, with its element k
     * under the k-th given title. Example: a=[1,2] and b=[3,4] pivoted to x, y give rows (1,2) and
     * (3,4).
     */
    public GridSet pivot(ArrayList<String> title) throws Exception {
        GridSet ds = new GridSet(title);
        
        for (int rowIndex = 0; rowIndex < this.titles.size(); rowIndex++) {
            String t = titles.get(rowIndex);
            ArrayList<Object> list = columns.get(t);
            
            for (int index = 0; index < title.size(); index++) {
                try {
                    // list.get throws past the column's end; the catch stores null so each row
                    // still gets a value under every new title.
                    ds.set(title.get(index), list.get(index));
                } catch (Exception e) {
                    ds.set(title.get(index), null);
                }
            }
        }
        
        return ds;
    }
    
    
    /**
     * Sums rows 0 to offset - 1; nulls, unknown columns and non-numeric values add 0 through
     * getDouble.
     */
    public double sumColumn(String key) {
        double sum = 0;
        
        for (int i = 0; i < offset; i++) {
            sum += getDouble(key, i);
        }
        
        return sum;
    }
    
    public double sumRow(int index) {
        double sum = 0;
        
        for (String key : titles) {
            sum += getDouble(key, index);
        }
        
        return sum;
    }
    
    public int size() {
        return offset;
    }
    
    /**
     * Length of one column's list, not the row count; an unknown key throws NullPointerException
     * because the lookup returns null. columnSize behaves the same.
     */
    public int rowSize(String key) {
        return columns.get(key).size();
    }
    
    public int columnsSize() {
        return titles.size();
    }
    
    public int columnSize(String title) {
        return columns.get(title).size();
    }
    
    public String[] getTitles() {
        String[] title = new String[titles.size()];
        for (int index = 0; index < titles.size(); index++) {
            title[index] =  titles.get(index);
        }
        return title;
    }
    
    public String getTitle(int no) {
        return titles.get(no);
    }
    
    public boolean isContainColumn(String key) {
        return titles.contains(key);
    }
    
    /**
     * Returns null when rIndex is at or above offset.
     */
    public Object[] getRowArray(int rIndex) {
        if(rIndex >= offset) {
            return null;
        }
                
        Object[] val = new Object[titles.size()];
        for (int index = 0; index < titles.size(); index++) {
            val[index] = get(titles.get(index), rIndex);
        }
        return val;
    }
       
    /**
     * The primitive overloads box the value and call set(String, Object), so a subclass that
     * overrides that method also receives these calls.
     */
    public GridSet set(String columnName, int value) {
        return set(columnName, new Integer(value));
    }
    
    public GridSet set(String columnName, long value) {
        return set(columnName, new Long(value));
    }

    
    public GridSet set(String columnName, float value) {
        return set(columnName, new Float(value));
    }
    
    public GridSet set(String columnName, double value) {
        return set(columnName, new Double(value));
    }

    public GridSet set(String columnName, boolean value) {
        return set(columnName, new Boolean(value));
    }
        
    public GridSet set(String columnName, int index, int value) throws ArrayIndexOutOfBoundsException {
        return set(columnName, index, new Integer(value));
    }
    
    public GridSet set(String columnName, int index, long value) throws ArrayIndexOutOfBoundsException {
        return set(columnName, index, new Long(value));
    }

    
    public GridSet set(String columnName, int index, float value) throws ArrayIndexOutOfBoundsException {
        return set(columnName, index, new Float(value));
    }
    
    public GridSet set(String columnName, int index, double value) throws ArrayIndexOutOfBoundsException {
        return set(columnName, index, new Double(value));
    }
    
    public GridSet set(String columnName, int index, boolean value) throws ArrayIndexOutOfBoundsException {
        return set(columnName, index, new Boolean(value));
    }

    public String getStr(String columnName) {
        return getStr(columnName, 0);
    }
    /**
     * A null or missing cell becomes an empty string; getStrNull returns null instead.
     */
    public String getStr(String columnName, int index) {
        Object obj =  get(columnName, index);
        if(obj == null) {
            return "";
        }
        return obj.toString();
    }
    public String getStrNull(String columnName) {
        return getStrNull(columnName, 0);
    }
    public String getStrNull(String columnName, int index) {
        Object obj =  get(columnName, index);
        if(obj == null) {
            return null;
        }
        return obj.toString();
    }
    
    public int getInt(String columnName) {
        return getInt(columnName, 0);
    }
    /**
     * Double and Long values pass through a double and are truncated, so 3.9 gives 3 and a Long of
     * 5000000000 gives Integer.MAX_VALUE, because a double-to-int cast clamps. Other types must
     * parse as a whole number, so the String "3.9" gives 0.
     */
    public int getInt(String columnName, int index) {
        try {
            Object obj = get(columnName, index);
            
            if(obj == null) {
                return 0;
            }
    
            if(obj instanceof Double || obj instanceof Long ) {
                return (int)Double.parseDouble(obj.toString());
            } else if(obj instanceof Float) {
                return (int)Float.parseFloat(obj.toString());
            } else if(obj instanceof java.math.BigDecimal) {
                return (int)Double.parseDouble(String.valueOf(obj));
            } else {
                return Integer.parseInt(obj.toString());
                
            }
        } catch(Exception e) {
            return 0;
        }
    }

    
    public long getLong(String columnName) {
        return getLong(columnName, 0);
    }
    /**
     * The text must be a whole number, so a stored Double 3.0, whose text is "3.0", gives 0.
     */
    public long getLong(String columnName, int index) {
        try {
            Object obj =  get(columnName, index);
            
            if(obj == null) {
                return 0;
            }
            return Long.parseLong(obj.toString());
        } catch(Exception e) {
            return 0;
        }
    }
  
    public float getFloat(String columnName) {
        return getFloat(columnName, 0);
    }
    
    public float getFloat(String columnName, int index) {
        try {
            Object obj =  get(columnName, index);
            
            if(obj == null) {
                return 0;
            }
            return Float.parseFloat(obj.toString());
        } catch(Exception e) {
            return 0;
        }
    }
   
    public double getDouble(String columnName) {
        return getDouble(columnName, 0);
    }
    
    public double getDouble(String columnName, int index) {
        try {
            Object obj =  get(columnName, index);
            
            if(obj == null) {
                return 0;
            }
            return Double.parseDouble(obj.toString());
        } catch(Exception e) {
            return 0;
        }
    }
    
    public String getNumberic(String columnName, String pattern){
        return getNumberic(columnName, 0, pattern);
    }
    
    /**
     * The pattern is compiled before the try, so an invalid pattern throws
     * IllegalArgumentException to the caller; a null or non-numeric value is formatted as 0.
     * Example: #,##0.00 with 1234.5 gives 1,234.50 in an English default locale.
     */
    public String getNumberic(String columnName, int index, String pattern){
        DecimalFormat df = new DecimalFormat(pattern);
        try {
            Object obj = get(columnName, index);
            if(obj == null) {
                return df.format(0);
            } else {
                return df.format(Double.parseDouble(obj.toString()));
            }
        } catch(Exception e) {
            return df.format(0);
        }
        
    }
    
    public boolean getBool(String columnName) {
        return getBool(columnName, 0);
    }
    
    /**
     * Only the text true, ignoring case, gives true; 1 or yes give false.
     */
    public boolean getBool(String columnName, int index) {
        try {
            Object obj =  get(columnName, index);
            
            if(obj == null) {
                return false;
            }
            return Boolean.parseBoolean(obj.toString());
        } catch(Exception e) {
            return false;
        }
    }

    
    /**
     * The default pattern is yyyyMMddHHmmss, with the 0 to 23 hour field.
     */
    public Date getDate(String columnName) {
        return getDate(columnName, 0, "yyyyMMddHHmmss");
    }
    
    public Date getDate(String columnName, int index) {
        return getDate(columnName, index, "yyyyMMddHHmmss");
    }
    
    public Date getDate(String columnName, String pattern) {
        return getDate(columnName, 0, pattern);
    }        
    
    /**
     * The value must be a String: any other stored type fails the cast and, like a parse failure,
     * gives null.
     */
    public Date getDate(String columnName, int index, String pattern) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
                        
            Object obj =  get(columnName, index);
            
            if(obj == null) {
                return null;
            }
            return formatter.parse((String)obj);
        } catch(Exception e) {
            return null;
        }
    }
    
    /**
     * Debug dump with a title header, then one line per row prefixed by its index, showing N/N for
     * null or missing cells.
     */
    public String toCondition() {
        StringBuffer msg = new StringBuffer();
                
        msg.append("[Title] [");
        
        for (int i = 0; i < columnsSize(); i++) {
            msg.append(titles.get(i) + " | ");
        }
        msg.append("]\n");
        for (int i = 0; i < size(); i++) {
            msg.append("[" + i + "] [");
            for (int j = 0; j < columnsSize(); j++) {
                msg.append((get(titles.get(j), i) == null) ? "N/N | " : get(titles.get(j), i) + " | ");
            }
            msg.append("]\n");
        }
        
        return msg.toString();
    }
    
    /**
     * Rows become comma-separated lines with no header; getStr turns null cells into empty fields,
     * and values are written as their toString text without quoting.
     */
    public String toString() {
        StringBuffer msg = new StringBuffer();
        
        for (int i = 0; i < size(); i++) {
            for (int j = 0; j < columnsSize(); j++) {
                if(j < columnsSize()-1) {
                    msg.append(getStr(titles.get(j), i)+",");
                } else {
                    msg.append(getStr(titles.get(j), i)+"\n");
                }
            }
        }
        
        return msg.toString();
    }
    
}
