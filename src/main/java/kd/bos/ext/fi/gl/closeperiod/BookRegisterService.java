/*
 * Looks up account book registration records, each tying a business app and a cloud code to an
 * optional book entity id. queryAll is the single data path: it gets the full record list through
 * a local cache for the registration entity and hands each caller a fresh copy. Every other method
 * filters or maps that copy in memory. queryByBizApp feeds isBookOnOrg, so an app with no record
 * counts as book-on-org.
 */
package kd.bos.ext.fi.gl.closeperiod;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.ext.fi.bd.account.cache.EntityLocalCacheService;
import kd.bos.ext.fi.bd.interfaces.CacheService;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿实体注册信息查询服务
 */
public class BookRegisterService {

    private static final Log LOG = LogFactory.getLog(BookRegisterService.class);

    /**
     * 根据业务应用查注册信息；
     *
     * @param bizApp 业务应用
     * @return 可能会为null
     */
    public static BookRegisterInfo queryByBizApp(String bizApp) {
        // findAny gives no fixed choice among matches, so if several records share one bizApp,
        // callers should not rely on which one comes back.
        BookRegisterInfo bookRegisterInfo = queryAll().stream()
                .filter(register -> register.getBizApp().equals(bizApp))
                .findAny()
                .orElse(null);
        // A missing registration is logged at error level but not thrown, so every caller must
        // handle the null result.
        if (bookRegisterInfo == null) {
            LOG.error("BookRegisterInfo query, unregistered app: {}. ", bizApp);
        }
        return bookRegisterInfo;
    }

    /**
     * 查询指定云的所有注册信息
     *
     * @param cloudNum 云编码
     * @return 可能会为空，不会为null
     */
    public static List<BookRegisterInfo> queryAllByCloudNum(String cloudNum) {
        // An unknown cloud number yields an empty list rather than null, because collect always
        // builds a list.
        return queryAll().stream()
                .filter(register -> register.getCloud().equals(cloudNum))
                .collect(Collectors.toList());
    }

    public static boolean isBookOnOrg(String bizApp) {
        BookRegisterInfo bookRegisterInfo = queryByBizApp(bizApp);
        // True when the app is unregistered or its record has an empty book entity id; false only
        // when a book entity id is present.
        return bookRegisterInfo == null || StringUtils.isEmpty(bookRegisterInfo.getBookEntityId());

    }

    public static List<String> queryAllCloudNum() {
        // distinct keeps the first occurrence of each cloud code in record order, e.g. clouds [fi,
        // fi, sc] become [fi, sc].
        return queryAll().stream()
                .map(BookRegisterInfo::getCloud)
                .distinct()
                .collect(Collectors.toList());
    }


    /**
     * The filter "1 = 1" holds for every row, so the key query returns all registrations.
     */
    private static final QFilter[] allF = QFilter.of("1 = 1").toArray();

    public static List<BookRegisterInfo> queryAll() {
        // The cache is named after the registration entity, and getOrLoadSync is given one fixed
        // key plus a loader that builds the complete list.
        CacheService<String, List<BookRegisterInfo>> cache = new EntityLocalCacheService<>("bd_accountbookregister");
        List<BookRegisterInfo> cacheRet = cache.getOrLoadSync(
                "BookRegisterService.queryAll",
                () -> {
                    // Loading runs in two steps: first the primary keys of all rows, then the full
                    // entities for those keys, each cast to BookRegisterInfo.
                    IDataEntityType entityType = OrmUtils.getDataEntityType(BookRegisterInfo.class);

                    Object[] allPks = QueryServiceHelper.queryPrimaryKeys(
                            "AccountBookRegisterService#queryPrimaryKeys",
                            entityType, allF, null,
                            -1).toArray();

                    Object[] allEntity = BusinessDataServiceHelper.load(allPks, entityType);

                    List<BookRegisterInfo> ret = Arrays.stream(allEntity)
                            .map(BookRegisterInfo.class::cast)
                            .collect(Collectors.toList());
                    LOG.info("BookRegisterInfo init all, {}. ", ret);
                    return ret;
                },
                -1);

        // Copying into a new LinkedList lets callers sort or remove entries without altering the
        // cached list.
        return new LinkedList<>(cacheRet);
    }
}
