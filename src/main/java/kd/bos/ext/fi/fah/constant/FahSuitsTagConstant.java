package kd.bos.ext.fi.fah.constant;

/**
 * 套件标识
 */
public class FahSuitsTagConstant {

    //标识星矢
    public static final boolean isXK = false;
    //标识星河
    public static final boolean isXH = true;

}
