package kd.tmc.cdm.business.lock;

/**
 * 提票操作接口结果对象
 */
public class DraftOperateResult {
}
