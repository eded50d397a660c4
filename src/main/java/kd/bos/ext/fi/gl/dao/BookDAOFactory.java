/*
 * Hands out the one shared BookDAO instance, whatever app is asked for.
 */
package kd.bos.ext.fi.gl.dao;

/**
 * 账簿数据访问：各应用的账簿都按其账簿注册信息读取。
 */
public class BookDAOFactory {

    private static final BookDAO BOOK_DAO = new BookDAO();

    public static BookDAO getBookDAO(String bizApp) {
        return BOOK_DAO;
    }
}
