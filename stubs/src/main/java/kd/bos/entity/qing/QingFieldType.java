// Stand-in for the platform's kd.bos.entity.qing.QingFieldType: the types of Qing columns, each with its number.
package kd.bos.entity.qing;

public enum QingFieldType {
    String(0),
    Number(1);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }

    public static QingFieldType of(int number) {
        for (QingFieldType type : values()) {
            if (type.number == number) {
                return type;
            }
        }
        return String;
    }
}
