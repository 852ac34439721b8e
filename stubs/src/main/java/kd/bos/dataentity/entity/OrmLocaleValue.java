// Stand-in for the platform's kd.bos.dataentity.entity.OrmLocaleValue: a multi-language text, one value per locale.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class OrmLocaleValue extends LinkedHashMap<String, String> {
    private static final String ZH_CN = "zh_CN";

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String zhCn) {
        put(ZH_CN, zhCn);
    }

    /** The text of the current locale (the platform's default, zh_CN, here). */
    public String getLocaleValue() {
        return getLocaleValue_zh_CN();
    }

    public String getLocaleValue_zh_CN() {
        String v = get(ZH_CN);
        return v == null ? "" : v;
    }

    public void setLocaleValue(String value) {
        put(ZH_CN, value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
