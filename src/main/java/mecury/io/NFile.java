package mecury.io;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * 모듈 XML 파일. 만들어진 뒤(또는 마지막으로 변경을 알린 뒤) 수정 시각이 바뀌었는지 알려 준다.
 */
public class NFile extends File {
    private long lastModified;

    public NFile(String path) {
        super(path);
        // Taking the time at construction means the first isModify reports only changes made after
        // this object was built.
        lastModified = lastModified();
    }

    /**
     * True once for each change of the file's last-modified time.
     */
    public boolean isModify() {
        long now = lastModified();
        // Any difference counts, including an earlier time or the 0 that File gives once the file
        // is gone.
        if(now == lastModified) {
            return false;
        }
        lastModified = now;
        return true;
    }

    public Document getDOM() throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(this);
    }
}
