package xery.mecury;

import java.util.Hashtable;
import java.util.StringTokenizer;

import mecury.io.LocalProperties;
import mecury.io.NFile;
import mecury.log.Log;

// XML SQL Query Xery 관리 Object
public class XeryTower implements XeryMonitor {

  protected Hashtable<String, NFile> files;
  protected Hashtable<String, Xery[]> modules;
  public String ROOT_PATH;
  public String logId;

  public XeryTower(String logId) {
    this.logId = logId;
    ROOT_PATH = LocalProperties.R_PATH;
    files = new Hashtable<String, NFile>();
    modules = new Hashtable<String, Xery[]>();
  } //// end Constructor

  public XeryTower(String logId, String rPath) {
    this.logId = logId;
    // A trailing separator is added when missing, so both "conf" and "conf/" give the same module
    // paths.
    ROOT_PATH = (rPath.endsWith(NFile.separator) ? rPath : rPath + NFile.separator);
    files = new Hashtable<String, NFile>();
    modules = new Hashtable<String, Xery[]>();
  } //// end Constructor

  /**
   * query id로 해당 query 반환하는 메소드
   *
   * @param fullID query고유 id
   * @param ds     쿼리수행시 사용할 data set
   * @param index  쿼리수행시 사용할 data index
   * @return 쿼리객체
   * @throws Exception
   */
  public synchronized Query getQuery(String fullID, GridSet ds, int index) throws Exception {
    return getQuery(fullID, ds, index, null);
  }

  /**
   * query id로 해당 query 반환하는 메소드
   *
   * @param fullID      query 고유 id
   * @param ds          쿼리수행시 사용할 data set
   * @param index       쿼리수행시 사용할 data index
   * @param dynamics dynamic동작에 사용할 변수들 명
   * @return 쿼리객체
   * @throws Exception
   */
  public synchronized Query getQuery(String fullID, GridSet ds, int index, String[] dynamics) throws Exception {
    // fullID must contain at least two dot-separated parts, module then query; with no dot
    // nextToken throws NoSuchElementException, and any parts after the second are ignored.
    StringTokenizer st = new StringTokenizer(fullID, ".");
    String moduleID = st.nextToken();
    String queryID = st.nextToken();

    // A module is parsed again on first use and whenever its file reports a change, so edits to
    // the XML take effect without a restart.
    if (files.get(moduleID) == null || files.get(moduleID).isModify()) {
      loadModule(moduleID);
    }

    for (Xery dto : modules.get(moduleID)) {
      if (queryID.equals(dto.id)) {
        return dto.operate(ds, index, dynamics);
      }
    }
    throw new Exception("Xery[" + queryID + "] is not found");
  }

  public synchronized String getQueryStr(String fullID) throws Exception {
    StringTokenizer st = new StringTokenizer(fullID, ".");
    String moduleID = st.nextToken();
    String queryID = st.nextToken();

    if (files.get(moduleID) == null || files.get(moduleID).isModify()) {
      loadModule(moduleID);
    }

    for (Xery dto : modules.get(moduleID)) {
      if (queryID.equals(dto.id)) {
        return dto.xquery;
      }
    }
    throw new Exception("Xery[" + queryID + "] is not found");
  }


  /**
   * 모듈 id로 모듈 XML 파일을 load하는 메소드
   *
   * @param moduleID 모듈 id
   * @throws Exception
   */
  protected void loadModule(String moduleID) throws Exception {
    try {
      String path = ROOT_PATH + moduleID + ".xml";
      NFile file = new NFile(path);
      if (!file.exists()) {
        throw new Exception("Module File[" + path + "] is not found");
      }
      // A failed parse leaves the previous query list in modules, and the exception is logged and
      // passed on to the caller.
      modules.put(moduleID, Xery.decodeXml(file));
      // The first NFile stored for a module is kept, so later reloads compare changes against that
      // same object. It is stored only once the module has parsed, so a failed first load is tried again.
      if (files.get(moduleID) == null) {
        files.put(moduleID, file);
      }

      Log.debug(logId, "[" + file.getAbsolutePath() + "] is load OK");

    } catch (Exception e) {
      Log.err(logId, "Xery loaindig err", e);
      throw e;
    }
  }
}
