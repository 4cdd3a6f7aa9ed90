/*
 * Extends the grid with status fields and a row-oriented copy of the data: every value stored
 * through either set method is also written, as its toString text, into a per-row map in rowTable.
 * Because the grid's primitive set overloads forward to the overridden Object forms, they update
 * rowTable too. getMap and getList instead rebuild row maps from the grid, keeping the stored
 * objects.
 */
package xery.mecury;

import java.util.ArrayList;
import java.util.HashMap;

public class Result extends GridSet{
   
    public boolean IS_CONDITION = true;

    /**
     * Same conversion as getInt, but a null, missing or unparseable value gives null instead of 0.
     */
    public Integer getInteger(String columnName, int index) {
        try {
            Object obj = get(columnName, index);
            
            if(obj == null) {
                return null;
            }
    
            if(obj instanceof Double || obj instanceof Long ) {
                return (int) Double.parseDouble(obj.toString());
            } else if(obj instanceof Float) {
                return (int)Float.parseFloat(obj.toString());
            } else if(obj instanceof java.math.BigDecimal) {
                return (int)Double.parseDouble(String.valueOf(obj));
            } else {
                return Integer.parseInt(obj.toString());
                
            }
            
        } catch(Exception e) {
            return null;
        }
    }

    
    public int RESULT_CNT = -1; 
    public boolean IS_EXIST;
    public ArrayList<HashMap<String,String>> rowTable;
    
    public Result() {
        rowTable = new ArrayList<HashMap<String,String>>();
    }
    
    public Result(boolean IS_CONDITION) {
        this.IS_CONDITION = IS_CONDITION;
        rowTable = new ArrayList<HashMap<String,String>>();
    }
    
    /**
     * Columns registered here get no rowTable entries; only set calls add them.
     */
    public Result(ArrayList<String> title) {
        super(title);
        rowTable = new ArrayList<HashMap<String,String>>();
    }   
    
    
    public HashMap<String,Object> getMap() {
        return getMap(0);
    }
    
    /**
     * A row at or past size() gives a map whose values are all null.
     */
    public HashMap<String, Object> getMap(int i) {
        HashMap<String, Object> r = new HashMap<String, Object>();
        String[] titles = super.getTitles();
        
        for (int index = 0; index < titles.length; index++) {
            r.put(titles[index], get(titles[index], i));
        }
        
        return r;
    }
    
    /**
     * One map per row from 0 to size() - 1; columns shorter than the last row contribute null, and
     * a grid without rows gives an empty list.
     */
    public ArrayList<HashMap<String,Object>> getList() {
        ArrayList<HashMap<String,Object>> r = new ArrayList<HashMap<String,Object>>();
        
        if(size() > 0) {
            HashMap<String, Object> row;
            String[] titles = getTitles();
            
            for (int index = 0; index < size(); index++) {
                row = new HashMap<String, Object>();
                for (String title : titles) {
                    row.put(title, get(title, index));
                }
                r.add(row);
            }
            
            return r;
        }
        
        return r;
    }
    
    public GridSet set(String columnName,  Object value) {
        super.set(columnName, value);
        // index of the value just stored in the column
        int rowIndex = super.columnSize(columnName) - 1;
        // A null value stays null in rowTable rather than becoming the text null.
        putRow(columnName, (value == null) ? null : value.toString(), rowIndex);
        return this;
    }
    
    public GridSet set(String columnName, int index, Object value) throws ArrayIndexOutOfBoundsException {
        // An out-of-range index makes super.set throw first, leaving rowTable unchanged.
        super.set(columnName, index, value);
        putRow(columnName, (value == null) ? null : value.toString(), index);
        return this;
    }
    
    /**
     * Updates the map at rowIndex if it exists, otherwise appends one new map at the end. Example:
     * with 2 maps, rowIndex 1 updates map 1 and rowIndex 2 adds map 2.
     */
    protected void putRow(String key, String value, int rowIndex) {
        HashMap<String, String> row = null;
        
        if(rowIndex > (rowTable.size()-1)) {
            row = new HashMap<String, String>();
            rowTable.add(row);
        } else {
            row = rowTable.get(rowIndex);
        }
        row.put(key, value);
    }
    
    /**
     * Prints only the status fields, with IS_CONDITION labelled IS_SUCCESS; the grid contents are
     * left out.
     */
    public String toString() {
        StringBuffer msg = new StringBuffer();

        msg.append("\tRESULT_CNT : ["+RESULT_CNT+"]\n")
        .append("\tIS_SUCCESS : ["+IS_CONDITION+"]\n")
        .append("\tIS_EXIST   : ["+IS_EXIST+"]\n");
        
        return msg.toString();
    }
}
