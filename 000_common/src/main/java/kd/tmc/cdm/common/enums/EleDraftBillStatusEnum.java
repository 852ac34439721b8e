package kd.tmc.cdm.common.enums;

/**
 * 电子票据状态（票据上的 eledraftstatus，电票交易单上的 ticketstatus）：各环节的待签收状态及签收后的状态
 */
public enum EleDraftBillStatusEnum {
    INIT("init", "初始"),
    PREREGISTER("preregister", "预登记"),
    REGISTED("registed", "出票已登记"),
    ACCEPTANCE("acceptance", "提示承兑待签收"),
    ACCEPTANCESIGNED("acceptancesigned", "提示承兑已签收"),
    INVOICE("invoice", "提示收票待签收"),
    INVOICESIGNED("invoicesigned", "提示收票已签收"),
    ENSURE("ensure", "保证待签收"),
    RECITE("recite", "背书待签收"),
    RECITESIGNED("recitesigned", "背书已签收"),
    NOTEDISCOUNT("notediscount", "贴现待签收"),
    NOTEDISCOUNTSIGNED("notediscountsigned", "贴现已签收"),
    PLEDGE("pledge", "质押待签收"),
    PLEDGESIGNED("pledgesigned", "质押已签收"),
    RELEASEPLEDGE("releasepledge", "质押解除待签收"),
    RELEASEOFPLEDGESIGNED("releaseofedgsigned", "质押解除已签收"),
    PAYMENT("payment", "提示付款待签收"),
    PAYMENTSIGNED("paymentsigned", "提示付款已签收"),
    PAYMENTREFUSED("paymentrefused", "提示付款已拒付"),
    SEARCHFOR("searchfor", "追索待清偿"),
    PROMISESEARCHFOR("promisesearchfor", "同意清偿待签收"),
    PROMISESEARCHFORSIGNED("promisesearchforsigned", "同意清偿已签收"),
    CLOSEDACCOUNT("closedaccount", "已结清"),
    DESTROY("destroy", "已作废");

    private final String value;
    private final String name;

    EleDraftBillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * 按状态值取状态，未知的值返回null
     */
    public static EleDraftBillStatusEnum getByValue(String value) {
        for (EleDraftBillStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
