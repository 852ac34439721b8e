/*
 * Lists five display units for amounts, from hundred million down to the original unit. Each pairs
 * an identical value and radix string with a multi-language label. For example, THOUSAND holds
 * 1000 in both and BILLION holds 100000000 in both. The label keys use their own
 * BillExpireCurrencyEnum_ prefix under the shared tmc-cdm-report string.
 */
package kd.tmc.cdm.report.helper;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum BillExpireCurrencyEnum {

	BILLION("100000000", "100000000", new MultiLangEnumBridge("亿", "BillExpireCurrencyEnum_1", "tmc-cdm-report")),
	MILLION("1000000", "1000000", new MultiLangEnumBridge("百万", "BillExpireCurrencyEnum_2", "tmc-cdm-report")),
	TENTHOUSAND("10000", "10000", new MultiLangEnumBridge("万", "BillExpireCurrencyEnum_3", "tmc-cdm-report")),
	THOUSAND("1000", "1000", new MultiLangEnumBridge("千", "BillExpireCurrencyEnum_4", "tmc-cdm-report")),
	ORIGINAL("1", "1", new MultiLangEnumBridge("原单位", "BillExpireCurrencyEnum_5", "tmc-cdm-report"));

	BillExpireCurrencyEnum(String value, String radix, MultiLangEnumBridge name) {
		this.value = value;
		this.radix = radix;
		this.name = name;
	}
	
	private String value;
	
	private String radix;
	
	private MultiLangEnumBridge name;

	public String getValue() {
		return value;
	}

	public String getRadix() {
		return radix;
	}

	public MultiLangEnumBridge getName() {
		return this.name;
	}
	
}
