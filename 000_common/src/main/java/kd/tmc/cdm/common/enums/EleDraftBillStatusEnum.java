/*
 * Lists the electronic-draft states, pairing most waiting-to-sign states with a signed
 * counterpart. It converts between the stored key, the bank status code of the original (ECDS)
 * interface, the sign flag and the business code. getByValue is the shared entry point: getFlag
 * and getNextDraftBillStatus resolve the key through it first. getByEbValue scans getEbValueState
 * on every constant, and INIT is the only constant without a bank status code.
 */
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
     * 银企报文中原电票（ECDS）的票据状态码，多个码以逗号分隔；没有对应状态码的为null
     */
    public String getEbValueState() {
        switch (this) {
            case PREREGISTER: return "40";
            case REGISTED: return "000001";
            case ACCEPTANCE: return "010004";
            case ACCEPTANCESIGNED: return "020001";
            case INVOICE: return "020006";
            case INVOICESIGNED: return "030001";
            case RECITE: return "030006";
            case RECITESIGNED: return "100001";
            case ENSURE: return "170004";
            case NOTEDISCOUNT: return "110004";
            case NOTEDISCOUNTSIGNED: return "110001";
            case PLEDGE: return "180004";
            case PLEDGESIGNED: return "180001";
            case RELEASEPLEDGE: return "190004";
            case RELEASEOFPLEDGESIGNED: return "190001";
            case PAYMENT: return "200004";
            case PAYMENTSIGNED: return "200001";
            case PAYMENTREFUSED: return "200002";
            case SEARCHFOR: return "220004";
            case PROMISESEARCHFOR: return "230004";
            case PROMISESEARCHFORSIGNED: return "230001";
            case CLOSEDACCOUNT: return "000002";
            case DESTROY: return "000003";
            default: return null;
        }
    }

    /**
     * 该状态所属签收业务的交易类型（业务代码，同签收、拒收报给银行的操作码）：查询该业务待签收票据时报给银行的 tranType；
     * 不属于待签收业务的状态为null
     */
    public String getTranType() {
        switch (this) {
            case ACCEPTANCE: case ACCEPTANCESIGNED: return "02";
            case INVOICE: case INVOICESIGNED: return "03";
            case RECITE: case RECITESIGNED: return "10";
            case NOTEDISCOUNT: case NOTEDISCOUNTSIGNED: return "11";
            case ENSURE: return "17";
            case PLEDGE: case PLEDGESIGNED: return "18";
            case RELEASEPLEDGE: case RELEASEOFPLEDGESIGNED: return "19";
            case PAYMENT: case PAYMENTSIGNED: case PAYMENTREFUSED: return "20";
            case PROMISESEARCHFOR: case PROMISESEARCHFORSIGNED: return "22";
            default: return null;
        }
    }

    /**
     * 按银企报文的原电票状态码取状态，未知的码返回null
     */
    public static EleDraftBillStatusEnum getByEbValue(String ebValue) {
        for (EleDraftBillStatusEnum status : values()) {
            String codes = status.getEbValueState();
            if (codes != null && ebValue != null && java.util.Arrays.asList(codes.split(",")).contains(ebValue)) {
                return status;
            }
        }
        return null;
    }

    /**
     * 状态的签收标识：待签收状态（提示承兑、提示收票、保证、背书、贴现、质押、质押解除、提示付款待签收，追索待清偿，
     * 同意清偿待签收）为 wait，已签收状态为 signed，其他为空串
     */
    public static String getFlag(String value) {
        EleDraftBillStatusEnum status = getByValue(value);
        if (status == null) {
            return "";
        }
        switch (status) {
            case ACCEPTANCE:
            case INVOICE:
            case ENSURE:
            case RECITE:
            case NOTEDISCOUNT:
            case PLEDGE:
            case RELEASEPLEDGE:
            case PAYMENT:
            case SEARCHFOR:
            case PROMISESEARCHFOR:
                return "wait";
            case ACCEPTANCESIGNED:
            case INVOICESIGNED:
            case RECITESIGNED:
            case NOTEDISCOUNTSIGNED:
            case PLEDGESIGNED:
            case RELEASEOFPLEDGESIGNED:
            case PAYMENTSIGNED:
            case PROMISESEARCHFORSIGNED:
                return "signed";
            default:
                return "";
        }
    }

    /**
     * 待签收状态签收后的状态（如背书待签收签收后为背书已签收）；没有对应已签收状态的原样返回
     */
    public static String getNextDraftBillStatus(String value) {
        EleDraftBillStatusEnum status = getByValue(value);
        if (status == null) {
            return value;
        }
        switch (status) {
            case ACCEPTANCE: return ACCEPTANCESIGNED.value;
            case INVOICE: return INVOICESIGNED.value;
            case RECITE: return RECITESIGNED.value;
            case NOTEDISCOUNT: return NOTEDISCOUNTSIGNED.value;
            case PLEDGE: return PLEDGESIGNED.value;
            case RELEASEPLEDGE: return RELEASEOFPLEDGESIGNED.value;
            case PAYMENT: return PAYMENTSIGNED.value;
            case PROMISESEARCHFOR: return PROMISESEARCHFORSIGNED.value;
            default: return value;
        }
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
