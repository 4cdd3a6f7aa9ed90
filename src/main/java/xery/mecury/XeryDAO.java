package xery.mecury;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;

// SQL 쿼리수행
public class XeryDAO {
  public StringBuffer msg;
  protected XeryTower catTower;
  protected Connection con;
  protected String moduleId;

  protected final static String EXIST = "INNER_EXIST";
  protected static final String BLOB = "_BLOB";
  protected static final String CLOB = "_CLOB";

  public XeryDAO(XeryTower catTower, Connection con) {
    this.catTower = catTower;
    this.con = con;
    msg = new StringBuffer();
  }

  public XeryDAO(XeryTower catTower, Connection con, StringBuffer msg) {
    this.catTower = catTower;
    this.con = con;
    this.msg = msg;
  }

  public XeryDAO(XeryTower catTower, Connection con, String moduleId) {
    this.catTower = catTower;
    this.con = con;
    msg = new StringBuffer();
    this.moduleId = moduleId;
  }

  public XeryDAO(XeryTower catTower, Connection con, StringBuffer msg, String moduleId) {
    this.catTower = catTower;
    this.con = con;
    this.msg = msg;
    this.moduleId = moduleId;
  }

  /**
   * query 완성된 사용후 코딩정보 log용으로 return
   *
   * @return 사용된 모든 query정보
   */
  public String toLog() {
    String log = msg.toString();
    msg = new StringBuffer();
    return log;
  }

  public Query getQuery(String queryId, GridSet ds, int index, String[] dynamic) throws Exception {
    return catTower.getQuery(queryId, ds, index, dynamic);
  } //// end getQuery

  /**
   * query를 기반으로 CRUD 수행하는 메소드
   *
   * @param queryId 수행할 쿼리 ID
   * @param ds      사용할 쿼리 관련 데이터 set
   * @param index   사용할 쿼리 결과 index
   * @param dynamic dynamic XML에 사용할 변수들
   * @return 쿼리 결과 값
   * @throws Exception 수행중 에러 상황 throw
   */
  protected Result queryRunBase(String queryId, GridSet ds, int index, String[] dynamic) throws Exception {
    // A module prefix turns "q1" into "mod.q1", and XeryTower splits the id on the first two
    // dot-separated tokens, so ids passed in here should not carry their own module when moduleId
    // is set.
    if (moduleId != null) {
      queryId = moduleId + "." + queryId;
    }

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      Query vars = getQuery(queryId, ds, index, dynamic);
      String query = vars.query;
      // msg keeps growing across calls until toLog() swaps it for a fresh buffer, so a long-lived
      // DAO that never calls toLog keeps every query text in memory.
      msg.append("[" + queryId + "] : query setting\n").append(query).append("\n");
      pstmt = con.prepareStatement(query);
      bindVar(pstmt, vars, ds, index);
      Result results = null;

      // Statements whose trimmed upper-case text starts with SELECT or WITH are run as queries and
      // anything else goes through executeUpdate, so a query beginning with a comment or a
      // parenthesis is treated as an update.
      if ((query.toUpperCase().trim().startsWith("SELECT")) || (query.toUpperCase().trim().startsWith("WITH"))) {
        rs = pstmt.executeQuery();
        // The INNER_EXIST marker is searched for anywhere in the upper-cased SQL text, so a query
        // that merely mentions it in an alias or a comment takes the existence path instead of
        // returning rows.
        if (query.toUpperCase().indexOf(EXIST) < 0) {
          results = getResult(queryId, rs);
          msg.append("\n[" + queryId + "] search cnt is ").append(results.size()).append("\n\n");
          results.RESULT_CNT = results.size();
        } else {
          results = new Result();
          // This second executeQuery replaces the result set opened above without closing it, and
          // only the last one is closed in the finally block.
          rs = pstmt.executeQuery();
          // The return of next() is not checked, so an existence query must always return exactly
          // one row with an INNER_EXIST column, or getInt fails.
          rs.next();
          boolean exist = (rs.getInt(EXIST) > 0);
          results.IS_EXIST = exist;
          msg.append("\n[" + queryId + "]query : exist is ").append(exist).append("\n\n");
        }
      } else {
        results = new Result();
        int cnt = pstmt.executeUpdate();
        // Result 객체에 쿼리 실행 수를 set한다.
        results.RESULT_CNT = cnt;
        msg.append("\n[" + queryId + "]query : excute cnt ").append(cnt).append("\n\n");
      }
      return results;
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
      } catch (Exception e) {
      }
      try {
        if (pstmt != null) {
          pstmt.close();
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * ?로 표시된 바인딩 변수 값 setting
   *
   * @param pstmt 쿼리 객체
   * @param vars  바인딩 변수들
   * @param ds    쿼리 수행시 사용할 data set
   * @param index 사용할 data index
   * @throws Exception 수행중 에러 상황 throw
   */
  protected void bindVar(PreparedStatement pstmt, Query vars, GridSet ds, int index) throws Exception {

    // JDBC parameter positions start at 1, and array-type variables take one position per element,
    // so offset can run ahead of i.
    int offset = 1;
    for (int i = 0; i < vars.size(); i++) {
      String valueStr = null;
      String id = vars.getId(i);

      switch (vars.getType(i)) {
        case frontScan:
          valueStr = '%' + ds.getStr(id, index);
          pstmt.setString(offset++, valueStr);
          break;
        case rearScan:
          valueStr = ds.getStr(id, index) + '%';
          pstmt.setString(offset++, valueStr);
          break;
        case fullScan:
          valueStr = '%' + ds.getStr(id, index) + '%';
          pstmt.setString(offset++, valueStr);
          break;
        case array:
          // Each element of the array gets its own placeholder, so the SQL must already contain as
          // many ? marks as the array has elements; an empty array binds nothing.
          Object[] objs = (Object[]) ds.get(id, index);
          int j = 0;
          for (Object obj : objs) {
            String v = bindingParam(pstmt, offset++, obj);
            msg.append("\tkey is [" + id + "_" + j++ + "] and value is [" + v + "]\n");
          }
          break;
        case normal:
          valueStr = bindingParam(pstmt, offset++, id, ds, index);
          break;
        default:
          break;
      }
      // Array values are logged per element inside the loop, so valueStr stays null for them and
      // nothing more is logged here.
      if (valueStr != null) {
        msg.append("\tkey is [" + id + "] and value is [" + valueStr + "]\n");
      }
    }
  }

  /**
   * 변수 binding
   *
   * @param pstmt 쿼리 객체
   * @param no    바인딩할 변수 index
   * @param key   바인딩 변수 유형
   * @param ds    쿼리 수행시 사용할 data set
   * @param index 사용할 data index
   * @return 바인데할 값 String 형태
   * @throws Exception 수행중 에러 상황 throw
   */
  protected String bindingParam(PreparedStatement pstmt, int no, String key, GridSet ds, int index) throws Exception {
    String valueStr = null;
    // The value is read before the LOB check even though the LOB setters read it again themselves.
    Object value = ds.get(key, index);

    // The bind method is chosen by the variable name's suffix, not by the value's type, so a key
    // ending in _BLOB must hold a byte array and one ending in _CLOB a string.
    if ((key.endsWith(BLOB)) || (key.endsWith(CLOB))) {
      if (key.endsWith(BLOB)) {
        setBLOB(ds, key, index, pstmt, no);
        valueStr = "BLOB_DATA";
      } else {
        setCLOB(ds, key, index, pstmt, no);
        valueStr = "CLOB_DATA";
      }
    } else {
      valueStr = bindingParam(pstmt, no, value);
    }
    return valueStr;
  }

  /**
   * 변수 binding 2
   *
   * @param pstmt 쿼리 객체
   * @param no    바인딩할 변수 index
   * @param value 바인딩 값
   * @return 바인딩 변수값 string 형태
   * @throws Exception 수행중 상황 에러 throw
   */
  protected String bindingParam(PreparedStatement pstmt, int no, Object value) throws Exception {
    String valueStr = null;
    // A null is bound with setString, so the driver receives it as a character-typed null whatever
    // the column type is.
    if (value == null) {
      pstmt.setString(no, null);
      valueStr = "NULL";
    } else if (value instanceof Date) {
      pstmt.setTimestamp(no, new java.sql.Timestamp(((Date) value).getTime()));
      valueStr = value.toString();
    } else if (value instanceof Integer) {
      pstmt.setInt(no, (Integer) value);
      valueStr = value.toString();
    } else if (value instanceof Long) {
      pstmt.setLong(no, (Long) value);
      valueStr = value.toString();
    } else if (value instanceof Float) {
      pstmt.setFloat(no, (Float) value);
      valueStr = value.toString();
    } else if (value instanceof Double) {
      pstmt.setDouble(no, (Double) value);
      valueStr = value.toString();
    } else if (value instanceof Boolean) {
      pstmt.setBoolean(no, (Boolean) value);
      valueStr = value.toString();
    } else {
      pstmt.setString(no, value.toString());
      valueStr = value.toString();
    }
    return valueStr;
  }

  /**
   * query 결과 data set 객체 생성
   *
   * @param rs ResultSet
   * @return data set
   * @throws Exception 수행중 상황 에러 throw
   */
  protected Result getResult(String queryID, ResultSet rs) throws Exception {
    // Only the first column with a given label is stored, because later duplicates are marked in
    // dupKey and skipped; for example SELECT A.ID, B.ID keeps only the first ID.
    ResultSetMetaData rsmd = rs.getMetaData();
    int colcnt = rsmd.getColumnCount();

    ArrayList<String> title = new ArrayList<String>();
    boolean[] dupKey = new boolean[colcnt];

    for (int index = 1; index < (colcnt + 1); index++) {
      String name = rsmd.getColumnLabel(index);
      if (title.contains(name)) {
        dupKey[(index - 1)] = true;
      } else {
        title.add(name);
        dupKey[(index - 1)] = false;
      }
    }

    Result data = new Result(title);
    while (rs.next()) {
      for (int i = 1; i <= colcnt; i++) {
        if (dupKey[(i - 1)] == false) {
          String key = rsmd.getColumnLabel(i);
          int columnType = rsmd.getColumnType(i);
          bindingResult(rs, i, key, columnType, data);
        }
      }
    }
    return data;
  }

  /**
   * query 결과값 data set에 set
   *
   * @param rs      ResultSet
   * @param index   컬럼 index
   * @param key     컬럼 id
   * @param type    컬럼 유형
   * @param ds      data set
   * @throws Exception 수행중 상황 에러 throw
   */
  protected void bindingResult(ResultSet rs, int index, String key, int type, Result ds) throws Exception {
    // getObject is called first only to detect SQL NULL, because getInt and similar getters return
    // 0 or false for NULL instead.
    if (rs.getObject(index) == null) {
      ds.set(key, null);
    } else {
      // typeIs folds the many JDBC type codes into a few groups, and every code it does not
      // recognise falls back to the CHAR group, which reads the column as a string.
      switch (typeIs(type)) {
        case Types.INTEGER:
          ds.set(key, Integer.valueOf(rs.getInt(index)));
          break;
        case Types.CHAR:
          ds.set(key, rs.getString(index));
          break;
        // DATE, TIME and TIMESTAMP columns are read through getTimestamp, so the time of day is kept.
        case Types.DATE:
          ds.set(key, new Date(rs.getTimestamp(index).getTime()));
          break;
        case Types.BOOLEAN:
          ds.set(key, Boolean.valueOf(rs.getBoolean(index)));
          break;
        case Types.DOUBLE:
          ds.set(key, Double.valueOf(rs.getDouble(index)));
          break;
        case Types.BIGINT:
          ds.set(key, Long.valueOf(rs.getLong(index)));
          break;
        case Types.FLOAT:
          ds.set(key, Float.valueOf(rs.getFloat(index)));
          break;
        case Types.NUMERIC:
          ds.set(key, rs.getBigDecimal(index));
          break;
        case Types.CLOB:
          getCLOB(rs, index, ds, key);
          break;
        // getBLOB and getCLOB write straight into the same Result passed as ds.
        case Types.BLOB:
          getBLOB(rs, index, ds, key);
      }
    }
  }

  /**
   * DB의 데이터 유형 api화 하여 구분
   *
   * @param dbType DB의 데이터 유형
   * @return API 쿼리 유형
   * @throws Exception 수행중 상황 에러 throw
   */
  protected int typeIs(int dbType) throws Exception {
    if ((dbType == Types.VARBINARY) || (dbType == Types.BINARY) || (dbType == Types.BLOB)) {
      return Types.BLOB;
    }
    if (dbType == Types.CLOB)
      return Types.CLOB;
    // Small integer, tiny integer and bit codes are all read as Integer.
    if ((dbType == Types.INTEGER) || (dbType == Types.SMALLINT) || (dbType == Types.TINYINT) || (dbType == Types.BIT)) {
      return Types.INTEGER;
    }
    if (dbType == Types.BIGINT)
      return Types.BIGINT;
    if (dbType == Types.DOUBLE)
      return Types.DOUBLE;
    if ((dbType == Types.DECIMAL) || (dbType == Types.NUMERIC)) {
      return Types.NUMERIC;
    }
    if (dbType == Types.FLOAT)
      return Types.FLOAT;
    if ((dbType == Types.DATE) || (dbType == Types.TIME) || (dbType == Types.TIMESTAMP)) {
      return Types.DATE;
    }
    if (dbType == Types.BOOLEAN)
      return Types.BOOLEAN;
    return Types.CHAR;
  }

  /**
   * data set의 blob데이터 binary stream으로 바인딩
   *
   * @param ds    data set
   * @param key   blob데이터가 저장된 컬럼 id
   * @param index 사용할 data index
   * @param pstmt 쿼리 객체
   * @param no    바인딩할 변수 index
   * @throws Exception 수행중 상황  에러 throw
   */
  protected void setBLOB(GridSet ds, String key, int index, PreparedStatement pstmt, int no)
          throws Exception {
    BufferedInputStream _inBin = null;
    try {
      byte[] bytes = (byte[]) ds.get(key, index);
      if (bytes == null) {
        throw new Exception("DataSet[" + key + "] is not found");
      }
      _inBin = new BufferedInputStream(new ByteArrayInputStream(bytes));
      // The stream is closed in finally right after binding, so this works only if the driver
      // copies or reads the bytes before execution; a missing value throws instead of binding
      // NULL.
      pstmt.setBinaryStream(no, _inBin, bytes.length);
    } finally {
      try {
        if (_inBin != null)
          _inBin.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * data set의 clob데이터 binary stream으로 바인딩
   *
   * @param ds    data set
   * @param key   clob데이터가 저장된 컬럼 id
   * @param index 사용할 data index
   * @param pstmt 쿼리 객체
   * @param no    바인딩할 변수 index
   * @throws Exception 수행중 상황  에러 throw
   */
  protected void setCLOB(GridSet ds, String key, int index, PreparedStatement pstmt, int no)
          throws Exception {
    BufferedInputStream _inBin = null;
    try {
      // The text is sent as bytes in the platform default charset.
      String lobStr = ds.getStr(key, index);
      if (lobStr == null) {
        throw new Exception("DataSet[" + key + "] is not found");
      }
      byte[] bytes = lobStr.getBytes();
      _inBin = new BufferedInputStream(new ByteArrayInputStream(bytes));
      pstmt.setBinaryStream(no, _inBin, bytes.length);
    } finally {
      try {
        if (_inBin != null)
          _inBin.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * blob데이터 컬럼으로부터 blob데이터 data set에 set
   *
   * @param rs    쿼리 객체
   * @param index blob 컬럼 인덱스
   * @param ds    data set
   * @param key   data set에 set할 id
   * @throws Exception 수행중 상황  에러 throw
   */
  protected void getBLOB(ResultSet rs, int index, GridSet ds, String key) throws Exception {
    byte[] bytes = rs.getBytes(index);
    if (bytes == null) {
      ds.set(key, null);
    } else {
      ds.set(key, bytes);
    }
  }

  /**
   * clob데이터 컬럼으로부터 clob데이터 data set에 set
   *
   * @param rs    쿼리 객체
   * @param index clob 컬럼 인덱스
   * @param ds    data set
   * @param key   data set에 set할 id
   * @throws Exception 수행중 상황  에러 throw
   */
  protected void getCLOB(ResultSet rs, int index, GridSet ds, String key) throws Exception {
    byte[] bytes = rs.getBytes(index);
    if (bytes == null) {
      ds.set(key, null);
    } else {
      // The CLOB bytes are decoded with the platform default charset, so the text is correct only
      // if it matches the encoding the driver returns.
      ds.set(key, new String(bytes));
    }
  }

  public Result queryRun(String queryID) throws Exception {
    // Overloads with no data set pass null and index 0, so the query must have no bind variables
    // taken from a data set.
    return queryRunBase(queryID, null, 0, null);
  }

  public Result queryRun(String queryID, String dynamic) throws Exception {
    return queryRunBase(queryID, null, 0, new String[]{dynamic});
  }

  public Result queryRun(String queryID, String[] dynamic) throws Exception {
    return queryRunBase(queryID, null, 0, dynamic);
  }

  public Result queryRun(String queryID, VO vo) throws Exception {
    return queryRunBase(queryID, vo.toDataSet(), 0, null);
  }

  public Result queryRun(String queryID, VO vo, String dynamic) throws Exception {
    return queryRunBase(queryID, vo.toDataSet(), 0, new String[]{dynamic});
  }

  public Result queryRun(String queryID, VO vo, String[] dynamic) throws Exception {
    return queryRunBase(queryID, vo.toDataSet(), 0, dynamic);
  }

  public Result queryRun(String queryID, GridSet ds) throws Exception {
    return queryRunBase(queryID, ds, 0, null);
  }

  public Result queryRun(String queryID, GridSet ds, String dynamic) throws Exception {
    return queryRunBase(queryID, ds, 0, new String[]{dynamic});
  }

  public Result queryRun(String queryID, GridSet ds, String[] dynamic) throws Exception {
    return queryRunBase(queryID, ds, 0, dynamic);
  }

  public Result queryRun(String queryID, GridSet ds, int index) throws Exception {
    return queryRunBase(queryID, ds, index, null);
  }

  public Result queryRun(String queryID, GridSet ds, int index, String dynamic) throws Exception {
    return queryRunBase(queryID, ds, index, new String[]{dynamic});
  }

  public Result queryRun(String queryID, GridSet ds, int index, String[] dynamic) throws Exception {
    return queryRunBase(queryID, ds, index, dynamic);
  }

  public boolean innerExist(String queryID) throws Exception {
    // IS_EXIST is meaningful only if the query contains INNER_EXIST; otherwise the normal result
    // path runs and the flag keeps its default.
    return queryRunBase(queryID, null, 0, null).IS_EXIST;
  }

  public boolean innerExist(String queryID, String dynamic) throws Exception {
    return queryRunBase(queryID, null, 0, new String[]{dynamic}).IS_EXIST;
  }

  public boolean innerExist(String queryID, String[] dynamic) throws Exception {
    return queryRunBase(queryID, null, 0, dynamic).IS_EXIST;
  }

  public boolean innerExist(String queryID, VO vo) throws Exception {
    return queryRunBase(queryID, vo.toDataSet(), 0, null).IS_EXIST;
  }

  public boolean innerExist(String queryID, VO vo, String dynamic) throws Exception {
    return queryRunBase(queryID, vo.toDataSet(), 0, new String[]{dynamic}).IS_EXIST;
  }

  public boolean innerExist(String queryID, VO vo, String[] dynamic) throws Exception {
    return queryRunBase(queryID, vo.toDataSet(), 0, dynamic).IS_EXIST;
  }

  public boolean innerExist(String queryID, GridSet ds) throws Exception {
    return queryRunBase(queryID, ds, 0, null).IS_EXIST;
  }

  public boolean innerExist(String queryID, GridSet ds, String dynamic) throws Exception {
    return queryRunBase(queryID, ds, 0, new String[]{dynamic}).IS_EXIST;
  }

  public boolean innerExist(String queryID, GridSet ds, String[] dynamic) throws Exception {
    return queryRunBase(queryID, ds, 0, dynamic).IS_EXIST;
  }

  public boolean innerExist(String queryID, GridSet ds, int index) throws Exception {
    return queryRunBase(queryID, ds, index, null).IS_EXIST;
  }

  public boolean innerExist(String queryID, GridSet ds, int index, String dynamic) throws Exception {
    return queryRunBase(queryID, ds, index, new String[]{dynamic}).IS_EXIST;
  }

  public boolean innerExist(String queryID, GridSet ds, int index, String[] dynamic) throws Exception {
    return queryRunBase(queryID, ds, index, dynamic).IS_EXIST;
  }
}
