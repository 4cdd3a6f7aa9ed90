/*
 * Gives subclasses name-based access to their public fields through reflection: set and get match
 * a field by exact name, getFieldNames lists the names, toDataSet copies the values into a one-row
 * GridSet, and toString prints name:value lines.
 */
package xery.mecury;

import java.lang.reflect.Field;

public class VO {
    /**
     * A type mismatch, a final field or a null name makes this throw, and the empty catch discards
     * it, so the field keeps its old value with no signal.
     */
    public void set(String name, Object value) {
        try {
            Field[] field = getClass().getFields();
            for (Field f : field) {
                String n = f.getName();
                if(name.equals(n)) {
                    f.set(this, value);
                }
            }
        } catch (Exception e) {
        }
     
    }
    
    /**
     * Returns null when no public field has that name.
     */
    public Object get(String name) {
        Object value = null;
        try {
            Field[] field = getClass().getFields();
            for (Field f : field) {
                String n = f.getName();
                if(n.equals(name)) {
                    value =  f.get(this);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return value;
     
    }
    
    /**
     * Order follows Class.getFields, which Java does not guarantee.
     */
    public String[] getFieldNames() {
        Field[] field = getClass().getFields();
        String[] names = new String[field.length];
        
        int index = 0;
        for (Field f : field) {
            names[index++] = f.getName();
        }
        
        return names;
    }
    
    /**
     * Each field becomes a column: the first set opens row 0 and the rest fill it. On a reflection
     * error the trace is printed and null is returned.
     */
    public GridSet toDataSet() {
        try {

            Field[] field = getClass().getFields();
            GridSet ds = new GridSet();
            
            for (Field f : field) {
                String n = f.getName();
                Object v = f.get(this);
                ds.set(n, v);
            }
            
            return ds;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
        
    public String toString() {
        try {
            StringBuffer msg = new StringBuffer();
            
            Field[] field = getClass().getFields();
            for (Field f : field) {
                String n = f.getName();
                Object v = f.get(this);
                
                msg.append(n + ":" + v + "\n");
            }
            
            return msg.toString();
        } catch (Exception e) {
        }
        
        return null;
    }
}
