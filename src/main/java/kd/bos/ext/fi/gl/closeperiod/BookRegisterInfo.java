/*
 * A plain bean that the ORM fills from a registration row, mapping each field to the column named
 * in its MappedField annotation. It names two entities and the fields on each. The book entity has
 * org and book type fields. The close entity, whose close operation is run, has its own org field
 * and an optional book type field. BookRegisterInfoAccessor and BookDAO read the close-entity
 * fields to find the books.
 */
package kd.bos.ext.fi.gl.closeperiod;

import kd.bos.dataentity.metadata.clr.MappedEntity;
import kd.bos.dataentity.metadata.clr.MappedField;

/**
 * 账簿实体注册信息：bd_accountbookregister 的一行，由 ORM 按各属性所注的字段装载。
 */
@MappedEntity("bd_accountbookregister")
public class BookRegisterInfo {

    /**
     * 业务应用编码，如 gl、ar、ap、fa
     */
    @MappedField("bizapp")
    private String bizApp;
    /**
     * 云编码
     */
    @MappedField("cloud")
    private String cloud;
    /**
     * 账簿实体；为空时账簿即组织
     */
    @MappedField("bookentityid")
    private String bookEntityId;
    /**
     * The org field on the book entity, not on the close entity; the two fields are registered
     * separately.
     */
    @MappedField("orgfieldonbookentity")
    private String orgFieldOnBookEntity;
    /**
     * The book type field on the book entity, kept apart from the close entity's field.
     */
    @MappedField("booktypefieldonbookentity")
    private String bookTypeFieldOnBookEntity;
    /**
     * 结账操作所操作的实体
     */
    @MappedField("closeentityofcloseop")
    private String closeEntityOfCloseOp;
    /**
     * The key of the operation run on the close entity.
     */
    @MappedField("closeoperationkey")
    private String closeOperationKey;
    /**
     * The org field on the close entity, read by BookRegisterInfoAccessor.getCloseOrgId and used
     * by BookDAO both as the query filter and as the row key.
     */
    @MappedField("orgfieldoncloseentity")
    private String orgFieldOnCloseEntity;
    /**
     * 结账实体上的账簿类型字段，可以为空
     */
    @MappedField("booktypefieldid")
    private String bookTypeFieldOnCloseEntity;
    /**
     * 是否在事务外先校验
     */
    @MappedField("validatebeforetx")
    private boolean validateBeforeTX;

    public String getBizApp() {
        return bizApp;
    }

    public void setBizApp(String bizApp) {
        this.bizApp = bizApp;
    }

    public String getCloud() {
        return cloud;
    }

    public void setCloud(String cloud) {
        this.cloud = cloud;
    }

    public String getBookEntityId() {
        return bookEntityId;
    }

    public void setBookEntityId(String bookEntityId) {
        this.bookEntityId = bookEntityId;
    }

    public String getOrgFieldOnBookEntity() {
        return orgFieldOnBookEntity;
    }

    public void setOrgFieldOnBookEntity(String orgFieldOnBookEntity) {
        this.orgFieldOnBookEntity = orgFieldOnBookEntity;
    }

    public String getBookTypeFieldOnBookEntity() {
        return bookTypeFieldOnBookEntity;
    }

    public void setBookTypeFieldOnBookEntity(String bookTypeFieldOnBookEntity) {
        this.bookTypeFieldOnBookEntity = bookTypeFieldOnBookEntity;
    }

    public String getCloseEntityOfCloseOp() {
        return closeEntityOfCloseOp;
    }

    public void setCloseEntityOfCloseOp(String closeEntityOfCloseOp) {
        this.closeEntityOfCloseOp = closeEntityOfCloseOp;
    }

    public String getCloseOperationKey() {
        return closeOperationKey;
    }

    public void setCloseOperationKey(String closeOperationKey) {
        this.closeOperationKey = closeOperationKey;
    }

    public String getOrgFieldOnCloseEntity() {
        return orgFieldOnCloseEntity;
    }

    public void setOrgFieldOnCloseEntity(String orgFieldOnCloseEntity) {
        this.orgFieldOnCloseEntity = orgFieldOnCloseEntity;
    }

    /**
     * Filled from the column booktypefieldid despite the different name. An empty value makes the
     * accessor and BookDAO treat the app as having no book type.
     */
    public String getBookTypeFieldOnCloseEntity() {
        return bookTypeFieldOnCloseEntity;
    }

    public void setBookTypeFieldOnCloseEntity(String bookTypeFieldOnCloseEntity) {
        this.bookTypeFieldOnCloseEntity = bookTypeFieldOnCloseEntity;
    }

    /**
     * A primitive, so it reads as false until set.
     */
    public boolean isValidateBeforeTX() {
        return validateBeforeTX;
    }

    public void setValidateBeforeTX(boolean validateBeforeTX) {
        this.validateBeforeTX = validateBeforeTX;
    }

    @Override
    public String toString() {
        // Prints only the app, the cloud and the two entity names; the field names are left out.
        return "BookRegisterInfo{bizApp=" + bizApp + ", cloud=" + cloud + ", bookEntityId=" + bookEntityId
                + ", closeEntityOfCloseOp=" + closeEntityOfCloseOp + "}";
    }
}
