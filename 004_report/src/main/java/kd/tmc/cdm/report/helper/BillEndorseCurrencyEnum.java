/*
 * Lists five display units for amounts, from hundred million down to the original unit. Each
 * carries a value, a radix and a multi-language label. Value and radix are the same power-of-ten
 * string; for example, TENTHOUSAND holds 10000 and ORIGINAL holds 1. Getters return these two
 * strings and the label.
 */
package kd.tmc.cdm.report.helper;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum BillEndorseCurrencyEnum {

	BILLION("100000000", "100000000", new MultiLangEnumBridge("亿", "BillEndorseCurrencyEnum_1", "tmc-cdm-report")),
	MILLION("1000000", "1000000", new MultiLangEnumBridge("百万", "BillEndorseCurrencyEnum_2", "tmc-cdm-report")),
	TENTHOUSAND("10000", "10000", new MultiLangEnumBridge("万", "BillEndorseCurrencyEnum_3", "tmc-cdm-report")),
	THOUSAND("1000", "1000", new MultiLangEnumBridge("千", "BillEndorseCurrencyEnum_4", "tmc-cdm-report")),
	ORIGINAL("1", "1", new MultiLangEnumBridge("原单位", "BillEndorseCurrencyEnum_5", "tmc-cdm-report"));

	BillEndorseCurrencyEnum(String value, String radix, MultiLangEnumBridge name) {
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
