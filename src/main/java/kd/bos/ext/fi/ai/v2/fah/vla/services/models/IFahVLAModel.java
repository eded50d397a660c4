package kd.bos.ext.fi.ai.v2.fah.vla.services.models;

import java.io.Serializable;

/**
 * 业务适配层(VLA)数据模型接口定义。
 */
public interface IFahVLAModel extends Serializable {
}
