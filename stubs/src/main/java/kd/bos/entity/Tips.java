// Stand-in for the platform's kd.bos.entity.Tips: a hint shown beside a field (its type and content).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private final String type;
    private final LocaleString content;

    public Tips(String type, LocaleString title, LocaleString content, boolean isConfirm, Object link) {
        this.type = type;
        this.content = content;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return String.valueOf(content);
    }
}
