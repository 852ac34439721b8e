package kd.tmc.cdm.formplugin.surety;

import kd.bos.base.AbstractBasePlugIn;

/**
 *
 * 保证业务单录入页面
 */
public class SuretyBizEntryPlugin extends AbstractBasePlugIn {

}
