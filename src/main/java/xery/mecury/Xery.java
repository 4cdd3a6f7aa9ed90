/*
 * Reads XML query definitions into Xery objects and later expands each stored template into a
 * Query for one row of a GridSet. decodeXml builds one object per "query" element, and
 * loadQueryXml walks the children of its first "value" element. Text is copied into the template
 * with #name# markers turned into " ? " by parseContext, while "dynamic" elements become @DA, @DQ
 * or @DL markers. Both paths append DynamicInfo entries to dynamicMatrix in template order.
 * operate walks that list in the same order to bind keywords and replace markers, so it needs
 * xquery to be set first.
 */
package xery.mecury;

import java.util.ArrayList;

import mecury.io.NFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Xery {
	public static final String CMP_AND=" and ";
	public static final String CMP_OR=" or ";
	public static final String EXP_NULL = "NULL"; 
	public static final String EXP_COND = "COND"; 
	public static final String EXP_EQU = "EQU"; 
	public static final String EXP_EQU_NOT = "EQU_NOT";
	public static final String EXP_M_THEN = "MORE_THEN"; 
	public static final String EXP_L_THEN = "LESS_THEN";
	
	
	public String id;
	public String desc;
	public String date;
	/**
	 * Holds one entry per placeholder, in the order its marker or " ? " appears in xquery; operate
	 * depends on that order both to bind keywords and to find markers.
	 */
	protected ArrayList<DynamicInfo> dynamicMatrix;	
	public String xquery;
	
	public static Xery[] decodeXml(NFile file) throws Exception{		
		return decodeXml(file.getDOM());		
	}
	
	/**
	 * Returns one Xery per "query" element in document order, or an empty array if there is none.
	 * Each query needs a "value" child, since item(0) yields null otherwise and loadQueryXml then
	 * fails on it.
	 */
	public static Xery[] decodeXml(Document doc)throws Exception{
		NodeList querys = doc.getElementsByTagName("query");
		Xery[] dtos = new Xery[querys.getLength()];
		for (int index=0; index< querys.getLength(); index++){
			Element qInfo = (Element)querys.item(index);			
			Xery dto=new Xery(qInfo.getAttribute("id"), qInfo.getAttribute("desc"), qInfo.getAttribute("date"));
			
			Node value = qInfo.getElementsByTagName("value").item(0);		
			dto.loadQueryXml(value);
			
			dtos[index] = dto;
		}
		
		return dtos;
	}
	
	protected Xery(String id, String desc, String date){
		this.id=id;
		this.desc = desc;
		this.date=date;
		this.dynamicMatrix = new ArrayList<DynamicInfo>();
	}
	
	protected void loadQueryXml(Node value){
		NodeList list = value.getChildNodes();
		// One counter is shared by all three dynamic kinds, so a DQ element followed by a logic
		// element yields @DQ0 and then @DL1.
		int dIndex = 0;
		StringBuffer msg = new StringBuffer();
		for(int j=0; j<list.getLength(); j++){
			Node v = list.item(j);
			String nName=v.getNodeName();
			// Plain text and CDATA go through parseContext, which adds a DynamicInfo for each
			// #name# before any later dynamic element adds its own, which keeps dynamicMatrix in
			// template order.
			if("#text".equals(nName) || "#cdata-section".equals(nName)){
				msg.append(parseContext(v.getTextContent()));
			}else if("dynamic".equals(nName)){
				
				String type = ((Element)v).getAttribute("type");
				if("DA".equals(type)){
					String nId="@DA"+ dIndex++;
					msg.append(nId);
					
					DynamicInfo vInfo= new DynamicInfo();
					vInfo.type= Query.TYPE.array;
					vInfo.dId=nId;
					vInfo.keyword=((Element)v).getAttribute("id");
					vInfo.dExp=((Element)v).getAttribute("exp");
					
					// The body is kept raw and trimmed, not parsed here; operate expands its
					// #keyword# into one " ?" per array element.
					StringBuffer daMsg = new StringBuffer();
					NodeList list2 = v.getChildNodes();
					for(int k=0; k<list2.getLength(); k++){
						daMsg.append(list2.item(k).getTextContent());
					}
					vInfo.dQuery = daMsg.toString().trim();
					
					dynamicMatrix.add(vInfo);
				}else if("DQ".equals(type)){
					String nId="@DQ"+ dIndex++;
					msg.append(nId);
					DynamicInfo vInfo= new DynamicInfo();
					vInfo.type= Query.TYPE.query;
					vInfo.dId=nId;
					vInfo.keyword  =((Element)v).getAttribute("id");
					vInfo.dExp=((Element)v).getAttribute("exp");
										
					// The DQ body is also kept raw; parseDynamic replaces its #name# markers with
					// " ? " only when the condition holds at operate time.
					StringBuffer daMsg = new StringBuffer();
					NodeList list2 = v.getChildNodes();
					for(int k=0; k<list2.getLength(); k++){
						daMsg.append(list2.item(k).getTextContent());
					}
					vInfo.dQuery = daMsg.toString().trim();	
					
					dynamicMatrix.add(vInfo);
				}else{
					
					// Any type other than DA or DQ, including a missing one, becomes a logic
					// placeholder whose text comes from the dynamics argument of operate.
					String nId="@DL"+ dIndex++;
					msg.append(nId);
					DynamicInfo vInfo= new DynamicInfo();
					vInfo.type= Query.TYPE.logic;
					vInfo.dId=nId;
					dynamicMatrix.add(vInfo);
					
				}
			}else{
				msg.deleteCharAt(msg.length()-1);
			}
		}
		//parse space in the front of result.
		this.xquery=msg.toString().trim();		
	}
	
	/**
	 * Replaces each #name# with " ? " and records it with putVar, so "a=#id# and b=#%n%#" becomes
	 * "a= ?  and b= ? " and adds normal "id" then fullScan "n". A run of two or more # is copied
	 * as it is, so "x##y" stays "x##y". Each single # needs a closing #, and a # must not end the
	 * string, or a substring or charAt call throws.
	 */
	protected String parseContext(String ogn){
		StringBuffer msg = new StringBuffer();
		int startIndex = ogn.indexOf("#");
		if(-1 <startIndex){
			
			if('#'==ogn.charAt(startIndex+1)){		
				msg.append(ogn.substring(0, startIndex+1));
			
				int i=startIndex+1;
				while(i<ogn.length() && '#'==ogn.charAt(i)){
					msg.append("#");
					i++;
				}			
				msg.append(parseContext(ogn.substring(i)));
				
				return msg.toString();
			}		
			
			msg.append(ogn.substring(0, startIndex));
			
			ogn=ogn.substring(startIndex+1, ogn.length());
			int endIndex = ogn.indexOf("#");
			String keyword=ogn.substring(0, endIndex);		
			
			DynamicInfo vInfo= new DynamicInfo();
			vInfo.putVar(keyword);
			dynamicMatrix.add(vInfo);
			
			msg.append(" ? ");
			
			ogn=ogn.substring(endIndex+1, ogn.length());	
			
			msg.append(parseContext(ogn));
		}else{
			msg.append(ogn);
		}
		
		return msg.toString();
	}
	

	/**
	 * Returns a Query whose query text has every marker expanded or removed and whose keyword list
	 * follows the same left-to-right order as the resulting " ? " marks.
	 */
	public Query operate(GridSet ds, int index, String[] dynamics){
		Query query = new Query();
		String dQuery=xquery;
		int dIndex = 0;
		for(DynamicInfo vInfo: dynamicMatrix){
			
			Query.TYPE type = vInfo.type;
			
			// Entries whose type is declared at or before fullScan in Query.TYPE are the plain
			// #name# parameters already replaced by " ? " at load time, so only their keyword is
			// added.
			if(Query.TYPE.fullScan.ordinal() >= type.ordinal()){
				query.put(vInfo.type, vInfo.keyword);//#xxx#
				
			}else{
				switch(type){
				case logic:
					// Each logic placeholder takes the next entry of dynamics, in the order the
					// logic elements appeared. dynamics must hold at least that many entries. Only the
					// first occurrence is replaced, so @DL1 leaves a later @DL10 alone.
					int lLen = dQuery.indexOf(vInfo.dId);
					dQuery = dQuery.substring(0, lLen) + parseDynamic(dynamics[dIndex++], query) + dQuery.substring(lLen + vInfo.dId.length());			
					break;
					
				// When compute holds, the marker becomes the DQ body with its own keywords added.
				// Otherwise the marker is removed and the text before it is trimmed, so no
				// trailing space is left.
				case query:
				{
				int sLen = dQuery.indexOf(vInfo.dId);
				int eLen = dQuery.indexOf(vInfo.dId)+vInfo.dId.length();
				
				if(vInfo.compute(ds, index)){
					dQuery = dQuery.substring(0, sLen)
						+ parseDynamic(vInfo.dQuery, query)
						+ dQuery.substring(eLen);			
						
				}else{
					dQuery = dQuery.substring(0, sLen).trim()
							+ dQuery.substring(eLen);
					
				}
				}
				
				break;

				// For "id in (#ids#)" with a three-element value, the text before the marker trims
				// to "id in (", the loop adds " ?, ?, ?" and the tail gives ")", giving "id in (
				// ?, ?, ?)". The value must be an Object[] and the body must contain #keyword#.
				case array:{
				int sLen = dQuery.indexOf(vInfo.dId);
				int eLen = dQuery.indexOf(vInfo.dId)+vInfo.dId.length();
				
				if(vInfo.compute(ds, index)){
					int dLen = ((Object[])ds.get(vInfo.keyword, index)).length;
					StringBuffer msg = new StringBuffer();
					int offset = vInfo.dQuery.indexOf("#"+vInfo.keyword+"#");
						 
					msg.append(vInfo.dQuery.substring(0, offset).trim());
					
					for(int di=0; di<dLen;di++){
						if(di<dLen -1){
							msg.append(" ?,");
						}else{
							msg.append(" ?");
						}
					}
					msg.append(vInfo.dQuery.substring(offset+2+vInfo.keyword.length()).trim());				
				
					dQuery = dQuery.substring(0, sLen) + msg.toString() + dQuery.substring(eLen); 
					
					// The keyword is added once for the whole array, not once per " ?".
					query.put(Query.TYPE.array, vInfo.keyword);
				}else{
					dQuery = dQuery.substring(0, sLen).trim()
							+ dQuery.substring(eLen);
				}
				}
				
				break;
				}
			}
		}
		query.query=dQuery;
		return query;
	}
	
	/**
	 * Scans like parseContext but adds each keyword to the given Query, not to dynamicMatrix.
	 * "%n%" adds fullScan, "%n" frontScan and "n%" rearScan, each with every % removed.
	 */
	protected String parseDynamic(String ogn, Query query){
		
		StringBuffer msg = new StringBuffer();
		int startIndex = ogn.indexOf("#");
		if(-1 <startIndex){
			
			if('#'==ogn.charAt(startIndex+1)){		
				msg.append(ogn.substring(0, startIndex+1));
			
				int i=startIndex+1;
				while(i<ogn.length() && '#'==ogn.charAt(i)){
					msg.append("#");
					i++;
				}			
				msg.append(parseDynamic(ogn.substring(i), query));
				
				return msg.toString();
			}		
			
			msg.append(ogn.substring(0, startIndex));
			
			ogn=ogn.substring(startIndex+1, ogn.length());
			int endIndex = ogn.indexOf("#");
			String keyword=ogn.substring(0, endIndex);
			
			if(keyword.startsWith("%") && keyword.endsWith("%")){
				query.put(Query.TYPE.fullScan, keyword.replace("%", ""));
			}else if(keyword.startsWith("%")){
				query.put(Query.TYPE.frontScan, keyword.replace("%", ""));
			}else if(keyword.endsWith("%")){
				query.put(Query.TYPE.rearScan, keyword.replace("%", ""));
			}else{
				query.put(Query.TYPE.normal, keyword);
			}
			
			msg.append(" ? ");
			
			ogn=ogn.substring(endIndex+1, ogn.length());	
			
			msg.append(parseDynamic(ogn, query));
		}else{
			msg.append(ogn);
		}
		
		return msg.toString();
	}
	
	@Override
	public String toString(){
		return this.xquery;
	}
	

	
	/**
	 * Inner, non-static class, so each entry belongs to one Xery. dId is the marker text, dQuery
	 * the raw body, and dExp the condition read by compute.
	 */
	final protected class DynamicInfo{		
		protected Query.TYPE type;
		protected String keyword;
		protected String dId;
		protected String dQuery;
		protected String dExp;
		protected String[] subKeywords;
		
		/**
		 * Sets the scan type from where % appears and strips every %, so "%ab%" gives fullScan
		 * "ab".
		 */
		protected void putVar(String var){
			if(var.startsWith("%") && var.endsWith("%")){
				this.keyword =   var.replaceAll("%", "");
				this.type = Query.TYPE.fullScan;
			}else if(var.startsWith("%")){
				this.keyword =   var.replaceAll("%", "");
				this.type = Query.TYPE.frontScan;
			}else if(var.endsWith("%")){
				this.keyword =   var.replaceAll("%", "");
				this.type = Query.TYPE.rearScan;
			}else{
				this.keyword = var;
				this.type = Query.TYPE.normal;
			}
			
		}
		
		/**
		 * " and " is checked before " or ", and only the first two parts of the split are
		 * evaluated. The connector must not start the expression, since a match at index 0 is
		 * ignored.
		 */
		protected boolean compute(GridSet ds, int dIndex){
			if(dExp.indexOf(Xery.CMP_AND)>0){
				String[] exps = dExp.split(Xery.CMP_AND);
				if(singleCompute(exps[0], this.keyword, ds, dIndex) && singleCompute(exps[1], this.keyword, ds, dIndex)){
					return true;
				}else{
					return false;
				}
			}else if(dExp.indexOf(Xery.CMP_OR)>0){
				String[] exps = dExp.split(Xery.CMP_OR);
				if(singleCompute(exps[0], this.keyword, ds, dIndex) || singleCompute(exps[1], this.keyword, ds, dIndex)){
					return true;
				}else{
					return false;
				}
			}else{
				return singleCompute(dExp, this.keyword, ds, dIndex);
			}
		}
		
		/**
		 * Evaluates one "OP=VALUE" test against the keyword's field in the given row, for example
		 * "EQU=5".
		 */
		protected boolean singleCompute(String expTxt, String key, GridSet ds, int dIndex){
			
			if(ds == null){
				ds = new GridSet();
			}	
			
			if(expTxt == null || "".equals(expTxt)){
				//默认处理，如果没有输入比较式，当成: NULL=NO
				 expTxt = Xery.EXP_NULL + "=" + "NO";
			}
			
			// A test without "=" leaves exp with one element, and reading exp[1] then throws.
			String[] exp = expTxt.split("=");
			String op = exp[0];
			String value = exp[1];		
			
			if(Xery.EXP_NULL.equals(op)){
				if("YES".equals(value) && "".equals(ds.getStr(key, dIndex))){
					return true;
				}
				if("NO".equals(value) && !"".equals(ds.getStr(key, dIndex))){
					return true;
				}
				
				return false;
			}else{		
				// Every operator other than NULL gives false when the field is empty.
				if(!"".equals(ds.getStr(key, dIndex))){
					if(Xery.EXP_COND.equals(op)){
						if("TRUE".equals(value) && ds.getBool(key, dIndex)){
							return true;
						}
						if("FALSE".equals(value) && !ds.getBool(key, dIndex)){
							return true;
						}
						
						return false;
					}else if(Xery.EXP_EQU.equals(op)){
						String v=ds.getStr(key, dIndex);
						
						// Both sides are compared as doubles when both parse, so "5" equals "5.0".
						// Otherwise the strings are compared as they are.
						try{
							if(Double.parseDouble(value)==Double.parseDouble(v)){
								return true;
							}else{
								return false;
							}
						}catch(Exception e){					
							if(value.equals(ds.getStr(key, dIndex))) return true;
							
							return false;					
						}
						
						
					}else if(Xery.EXP_EQU_NOT.equals(op)){
						
						try{
							// Unlike EQU, the field is read with getDouble. If either side fails
							// to parse, the strings are compared instead.
							if(Double.parseDouble(value)==ds.getDouble(key, dIndex)){
								return false;
							}else{
								return true;
							}
						}catch(Exception e){					
							if(!value.equals(ds.getStr(key, dIndex)))  return true;
							
							return false;					
						}
						
						
					}else if(Xery.EXP_M_THEN.equals(op)){
						try{
							// MORE_THEN=10 is true for a field of 12 because 10 < 12. Any parse
							// failure gives false.
							if(Double.parseDouble(value)<ds.getDouble(key, dIndex)){
								return true;
							}else{
								return false;
							}
						}catch(Exception e){
							return false;
						}					
						
					}else if(Xery.EXP_L_THEN.equals(op)){
						try{
							// LESS_THEN=10 is true for a field of 8 because 10 > 8.
							if(Double.parseDouble(value)>ds.getDouble(key, dIndex)){
								return true;
							}else{
								return false;
							}
						}catch(Exception e){
							return false;
						}	
												
					}else{
						return false;
					}
				}else{
					return false;
				}
			}	
		}		
		
	}
}
