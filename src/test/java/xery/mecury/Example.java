/*
 * Runs the shop module end to end on a private H2 memory database: create the table, insert two
 * rows of one GridSet, then search, check one id and print the rows and the DAO log.
 */
package xery.mecury;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * README의 예제: H2 메모리 DB에 example/shop.xml 모듈로 두 행을 넣고 다시 읽는다.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String folder = new File(Example.class.getResource("/example").toURI()).getPath();
        XeryTower tower = new XeryTower("example", folder);

        try (Connection con = DriverManager.getConnection("jdbc:h2:mem:")) {
            // With the module name given, the calls below use short ids such as create.
            XeryDAO dao = new XeryDAO(tower, con, "shop");
            dao.queryRun("create");

            GridSet fruit = new GridSet();
            fruit.set("id", 1).set("name", "apple").set("price", 100);
            fruit.set("id", 2).set("name", "apricot").set("price", 250);
            // The third argument picks which row of fruit binds the query, so each call inserts
            // one row.
            dao.queryRun("add", fruit, 0);
            dao.queryRun("add", fruit, 1);

            GridSet find = new GridSet().set("name", "ap").set("ids", new Object[] {1, 2});
            Result rows = dao.queryRun("list", find);
            boolean has = dao.innerExist("has", new GridSet().set("id", 2));

            System.out.print(rows.toCondition());
            System.out.println("id 2 exists: " + has);
            System.out.print(dao.toLog());
        }
    }
}
