/*
 * Pairs each waiting-to-sign electronic-draft status key with the business code sent to the bank
 * when that item is signed, rejected or withdrawn. The names equal EleDraftBillStatusEnum values,
 * and the codes equal that enum's getTranType for the same status, so changing one side alone
 * makes the two disagree.
 */
package kd.tmc.cdm.common.enums;

/**
 * 待签收的电票状态（电票业务单的 ticketstatus）与其对应的业务代码：签收、拒收或撤回该笔待签收业务时报给银行的操作码
 */
public enum ElcNoteSignEnum {
    ACCEPTANCE("acceptance", "02"),
    INVOICE("invoice", "03"),
    ENSURE("ensure", "17"),
    RECITE("recite", "10"),
    NOTEDISCOUNT("notediscount", "11"),
    PLEDGE("pledge", "18"),
    RELEASEPLEDGE("releasepledge", "19"),
    PAYMENT("payment", "20"),
    PROMISESEARCHFOR("promisesearchfor", "22");

    private final String name;
    private final String code;

    ElcNoteSignEnum(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按待签收的电票状态取，未知的返回null
     */
    public static ElcNoteSignEnum getByName(String name) {
        for (ElcNoteSignEnum sign : values()) {
            if (sign.name.equals(name)) {
                return sign;
            }
        }
        return null;
    }
}
