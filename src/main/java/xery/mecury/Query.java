/*
 * Holds a query string and two parallel lists, a TYPE and a keyword per entry, which put appends
 * to together so index i of each refers to the same entry; getVars returns the keyword list
 * itself, not a copy.
 */
package xery.mecury;

import java.util.ArrayList;

public class Query {
    public static enum TYPE {
        normal, frontScan, rearScan, fullScan, query, array, logic, prepared
    };

    public  String query;
    
    protected ArrayList<TYPE> types;
    protected ArrayList<String> keywords;
    
    protected Query() {
        types = new ArrayList<TYPE>();
        keywords = new ArrayList<String>();
    }
    
    protected void put(TYPE type, String keyword) {
        types.add(type);
        keywords.add(keyword);
    }
    
    public int size() {
        return types.size();
    }
    
    public ArrayList<String> getVars() {
        return keywords;
    }
    
    public TYPE getType(int index) {
        return types.get(index);
    }
    
    public String getId(int index) {
        return keywords.get(index);
    }
}
