// Stand-in for the platform's kd.bos.entity.Tips: a hint shown beside a field (its type, title, content).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private final String type;
    private final LocaleString title;
    private final LocaleString content;
    private final boolean isConfirm;
    private final Object link;

    public Tips(String type, LocaleString title, LocaleString content, boolean isConfirm, Object link) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.isConfirm = isConfirm;
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public LocaleString getTitle() {
        return title;
    }

    public LocaleString getContent() {
        return content;
    }

    public boolean isConfirm() {
        return isConfirm;
    }

    public Object getLink() {
        return link;
    }

    @Override
    public String toString() {
        return String.valueOf(content);
    }
}
