// Replacement for the electronic-banking gateway and the banks behind it (an outside service reached through
// kd.tmc.fbp.service.ebservice): the banks' ledger of commercial drafts is kept in the store as bills of eb_draft
// (filled by scenarios, changed by the requests), every request detail received as a bill of eb_instruction.
// handle(url, json) answers a request from the ledger: queryNoteDetail (drafts of an account: held, waiting for its
// signature, pre-registered, or one draft by number), notePayable / notePayableOperate (draft operations: register,
// accept, receive, revoke, cancel, sign, reject, endorse, discount, pledge, release, present for payment, cancel a
// request), queryNoteReceivable / queryNotePayable (results of a batch of operations), discountCalculate (discount
// interest). Requests to a bank (acceptance of a bank acceptance draft, discount, pledge to a bank and its release,
// payment of a due bank acceptance draft) and requests to the account that made them are answered by the bank at
// once; the others wait for the counterparty: its own sign or reject request, or answer(acct, noteNo, agree) for a
// counterparty outside the product.
package kd.tmc.fbp.service.ebservice.bank;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.ReciteInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftPayBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftPayBillSyncResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftSyncDetailBase;

public final class DraftBankGateway {
    /** The ledger: one bill per draft (a new-generation draft package is split into bills by sub-ticket range). */
    public static final String DRAFTS = "eb_draft";
    /** Every operation detail the bank received, with its outcome. */
    public static final String INSTRUCTIONS = "eb_instruction";

    /** Interface type of a new-generation draft (packages of 0.01 sub-tickets) and of an old ECDS draft. */
    private static final String NEW = "0";
    private static final String OLD = "1";
    /** Query codes: drafts held by the account, drafts registered by it and not yet received by the payee. */
    private static final String HOLD_QUERY = "100006";
    private static final String PREREGISTER_QUERY = "40";
    private static final int PAGE_SIZE = 10;

    private static final String SUCCESS = "BANK_SUCCESS";
    private static final String PROCESSING = "BANK_PROCESSING";
    private static final String FAIL = "BANK_FAIL";

    private DraftBankGateway() {
    }

    // ------------------------------------------------------------------ the gateway

    /** Answers a request {"header": {"subBizType", "acctNo", ...}, "body": {...}} with {"header": {"code", "message"}, "body": ...}. */
    public static synchronized String handle(String serviceUrl, String requestJson) {
        JSONObject request = JSON.parseObject(requestJson);
        JSONObject header = request.getJSONObject("header");
        String acctNo = header == null ? "" : header.getString("acctNo");
        String sub = header == null ? "" : header.getString("subBizType");
        String body = request.getString("body");
        String service = serviceUrl == null ? "" : serviceUrl.substring(serviceUrl.lastIndexOf('/') + 1);
        try {
            Object answer;
            switch (service) {
                case "queryNoteDetail":
                    answer = query(acctNo, JSON.parseObject(body, DraftBillQueryRequestBody.class));
                    break;
                case "notePayable":
                case "notePayableOperate":
                    answer = operate(acctNo, sub, JSON.parseObject(body));
                    break;
                case "queryNoteReceivable":
                    answer = syncReceivable(JSON.parseObject(body).getString("batchSeqId"));
                    break;
                case "queryNotePayable":
                    answer = syncPayable(JSON.parseObject(body).getString("batchSeqId"));
                    break;
                case "discountCalculate":
                    answer = discountCalculate(JSON.parseObject(body));
                    break;
                default:
                    return answer("EB404", "no such service: " + serviceUrl, null);
            }
            return answer("0000", "success", answer);
        } catch (BankRefusal e) {
            return answer(e.code, e.getMessage(), null);
        }
    }

    /**
     * A counterparty outside the product signs (agree) or rejects the requests waiting for the account acctNo on the
     * draft noteNo (every draft when noteNo is empty), dated as the requests. Returns the drafts' states afterwards,
     * or why nothing was waiting.
     */
    public static synchronized String answer(String acctNo, String noteNo, boolean agree) {
        List<String> outcomes = new ArrayList<>();
        for (DynamicObject draft : Store.all(DRAFTS)) {
            if ((noteNo == null || noteNo.isEmpty() || draft.getString("noteno").equals(noteNo)) && draft.getString("pendingto").equals(acctNo)
                    && !draft.getString("pendingcode").isEmpty()) {
                DynamicObject requested = Store.load(INSTRUCTIONS, parseLong(draft.getString("pendinginstr")));
                Date date = requested == null ? today() : requested.getDate("createtime");
                String outcome = agree ? sign(draft, acctNo, date, null) : reject(draft, acctNo);
                Store.save(draft);
                outcomes.add(outcome + ": " + state(draft));
            }
        }
        return outcomes.isEmpty() ? "nothing waits for " + acctNo + (noteNo == null || noteNo.isEmpty() ? "" : " on draft " + noteNo)
                : String.join("; ", outcomes);
    }

    private static String answer(String code, String message, Object body) {
        JSONObject header = new JSONObject(true);
        header.put("code", code);
        header.put("message", message);
        JSONObject answer = new JSONObject(true);
        answer.put("header", header);
        answer.put("body", body);
        return JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect);
    }

    // ------------------------------------------------------------------ query

    private static DraftBillQueryResponseBody query(String acctNo, DraftBillQueryRequestBody body) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject draft : Store.all(DRAFTS)) {
            if (body.getNoteNo() != null && !body.getNoteNo().isEmpty()) {
                if (draft.getString("noteno").equals(body.getNoteNo()) && concerns(draft, acctNo)) {
                    found.add(draft);
                }
                continue;
            }
            if (!draft.getString("isnewecds").equals(body.getIsNewECDS() == null ? draft.getString("isnewecds") : body.getIsNewECDS())
                    || (body.getDraftType() != null && !body.getDraftType().isEmpty() && !draft.getString("drafttype").equals(body.getDraftType()))
                    || !inDates(draft, body)) {
                continue;
            }
            String code = body.getTranType() == null ? "" : body.getTranType();
            boolean match;
            if (HOLD_QUERY.equals(code)) {
                match = acctNo.equals(draft.getString("holderaccno")) && !settled(draft)
                        && !"CS05".equals(draft.getString("notestatus")) && "CS03".equals(draft.getString("notestatus"));
            } else if (PREREGISTER_QUERY.equals(code)) {
                match = acctNo.equals(draft.getString("draweraccno")) && acctNo.equals(draft.getString("holderaccno"))
                        && ("CS01".equals(draft.getString("notestatus")) || "CS02".equals(draft.getString("notestatus")));
            } else {
                match = acctNo.equals(draft.getString("pendingto")) && pendingCodeOf(code).equals(draft.getString("pendingcode"));
            }
            if (match) {
                found.add(draft);
            }
        }
        int page = parseInt(body.getPageNum(), 1);
        int from = Math.min((page - 1) * PAGE_SIZE, found.size());
        int to = Math.min(from + PAGE_SIZE, found.size());
        DraftBillQueryResponseBody answer = new DraftBillQueryResponseBody();
        answer.setKeepFlag(to < found.size() ? "0" : "1");
        for (DynamicObject draft : found.subList(from, to)) {
            answer.getDetails().add(info(draft, acctNo));
        }
        return answer;
    }

    /** A wait-for-signature query code: a new-generation business code, or the old ECDS status code of the waiting draft. */
    private static String pendingCodeOf(String queryCode) {
        switch (queryCode) {
            case "010004":
                return "02";
            case "020006":
                return "03";
            case "030006":
                return "10";
            case "110004":
                return "11";
            case "170004":
                return "17";
            case "180004":
                return "18";
            case "190004":
                return "19";
            case "200004":
                return "20";
            case "21":
                return "20";
            default:
                return queryCode;
        }
    }

    private static boolean concerns(DynamicObject draft, String acctNo) {
        return acctNo.equals(draft.getString("holderaccno")) || acctNo.equals(draft.getString("pendingto"))
                || acctNo.equals(draft.getString("draweraccno"));
    }

    private static boolean inDates(DynamicObject draft, DraftBillQueryRequestBody body) {
        Date issue = draft.getDate("issuedate");
        Date due = draft.getDate("duedate");
        return within(issue, body.getStartIssueDate(), body.getEndIssueDate()) && within(due, body.getStartDueDate(), body.getEndDueDate());
    }

    private static boolean within(Date date, String from, String to) {
        if (date == null) {
            return true;
        }
        String d = day(date);
        return (from == null || from.isEmpty() || d.compareTo(from) >= 0) && (to == null || to.isEmpty() || d.compareTo(to) <= 0);
    }

    private static DraftBillInfo info(DynamicObject draft, String acctNo) {
        DraftBillInfo info = new DraftBillInfo();
        boolean isNew = NEW.equals(draft.getString("isnewecds"));
        info.setNoteNo(draft.getString("noteno"));
        info.setIsNewECDS(draft.getString("isnewecds"));
        info.setNoteStatus(isNew ? draft.getString("notestatus") : oldStatus(draft));
        info.setCirStatus(isNew ? draft.getString("cirstatus") : "");
        info.setGrdBag(isNew && draft.getBoolean("grdbag") ? "1" : "0");
        info.setSubRange(isNew ? range(draft) : "");
        info.setStartNo(isNew ? pad(draft.getLong("startno")) : "");
        info.setEndNo(isNew ? pad(draft.getLong("endno")) : "");
        info.setAmount(money(draft.getBigDecimal("amount")));
        info.setDraftType(draft.getString("drafttype"));
        info.setCurrency(draft.getString("currency").isEmpty() ? "CNY" : draft.getString("currency"));
        info.setIssueDate(day(draft.getDate("issuedate")));
        info.setDueDate(day(draft.getDate("duedate")));
        info.setTransferFlag(draft.getString("transferflag").isEmpty() ? "EM00" : draft.getString("transferflag"));
        info.setDrawerAccNo(draft.getString("draweraccno"));
        info.setDrawerAccName(draft.getString("drawername"));
        info.setDrawerBankName(draft.getString("drawerbankname"));
        info.setDrawerCnapsCode(draft.getString("drawercnaps"));
        info.setAcceptorAccNo(draft.getString("acceptoraccno"));
        info.setAcceptorAccName(draft.getString("acceptorname"));
        info.setAcceptorBankName(draft.getString("acceptorbankname"));
        info.setAcceptorCnapsCode(draft.getString("acceptorcnaps"));
        info.setPayeeAccNo(draft.getString("payeeaccno"));
        info.setPayeeAccName(draft.getString("payeename"));
        info.setPayeeBankName(draft.getString("payeebankname"));
        info.setPayeeCnapsCode(draft.getString("payeecnaps"));
        info.setHolderAccNo(draft.getString("holderaccno"));
        info.setHolderBankName(draft.getString("holderbankname"));
        info.setHolderCnapsCode(draft.getString("holdercnaps"));
        boolean waiting = acctNo.equals(draft.getString("pendingto"));
        info.setPreHolderName(waiting ? draft.getString("pendingfromname") : previousHolder(draft));
        info.setApplicantAcName(waiting ? draft.getString("pendingtoname") : draft.getString("holdername"));
        info.setApplicantBankCnaps(waiting ? draft.getString("pendingtocnaps") : draft.getString("holdercnaps"));
        info.setApplicantBankName(waiting ? "" : draft.getString("holderbankname"));
        info.setBusinessCode(waiting ? draft.getString("pendingcode") : draft.getString("laststep"));
        info.setBankRefKey(draft.getString("pendinginstr"));
        info.setBankRefDate(lastSideDate(draft));
        info.setAutoAccept(draft.getString("autoaccept"));
        info.setAutoReceive(draft.getString("autoreceive"));
        info.setRemark(draft.getString("remark"));
        info.setIsNoteSidesError("N");
        List<DynamicObject> sides = new ArrayList<>(draft.getDynamicObjectCollection("sides"));
        if (waiting) {
            // the request waiting for the account's signature is the last row of the chain it sees
            DynamicObject pending = new DynamicObject(new DynamicObjectType("sides"));
            pending.set("seq", (long) sides.size() + 1);
            pending.set("businesscode", draft.getString("pendingcode"));
            pending.set("initiatorname", draft.getString("pendingfromname"));
            pending.set("initiatoracno", draft.getString("pendingfrom"));
            pending.set("initiatorcnaps", draft.getString("holdercnaps"));
            pending.set("opponentname", draft.getString("pendingtoname"));
            pending.set("opponentacno", draft.getString("pendingto"));
            pending.set("opponentcnaps", draft.getString("pendingtocnaps"));
            pending.set("signdate", lastSideDate(draft));
            pending.set("amount", draft.getBigDecimal("amount"));
            sides.add(pending);
        }
        for (DynamicObject side : sides) {
            ReciteInfo recite = new ReciteInfo();
            recite.setNoteNo(draft.getString("noteno"));
            recite.setResv1(side.getString("seq"));
            recite.setDetailSeq(side.getString("seq"));
            recite.setBusinessCode(side.getString("businesscode"));
            recite.setInitiatorName(side.getString("initiatorname"));
            recite.setInitiatorAcNo(side.getString("initiatoracno"));
            recite.setInitiatorBankCnaps(side.getString("initiatorcnaps"));
            recite.setOpponentName(side.getString("opponentname"));
            recite.setAccountNo(side.getString("opponentacno"));
            recite.setOpponentBankCnaps(side.getString("opponentcnaps"));
            recite.setSignDate(side.getString("signdate"));
            recite.setAmount(money(side.getBigDecimal("amount")));
            recite.setCurrency(info.getCurrency());
            recite.setTransferFlag(info.getTransferFlag());
            info.getNoteSidesInfo().add(recite);
        }
        return info;
    }

    private static String lastSideDate(DynamicObject draft) {
        DynamicObjectCollection sides = draft.getDynamicObjectCollection("sides");
        return sides.isEmpty() ? day(draft.getDate("issuedate")) : sides.get(sides.size() - 1).getString("signdate");
    }

    private static String previousHolder(DynamicObject draft) {
        DynamicObjectCollection sides = draft.getDynamicObjectCollection("sides");
        for (int i = sides.size() - 1; i >= 0; i--) {
            if (sides.get(i).getString("opponentacno").equals(draft.getString("holderaccno"))) {
                return sides.get(i).getString("initiatorname");
            }
        }
        return draft.getString("drawername");
    }

    // ------------------------------------------------------------------ operations

    /** Receives the details of an operation; answers each with its instruction's outcome (refused, or in process). */
    private static JSONObject operate(String acctNo, String sub, JSONObject body) {
        String batch = body.getString("batchSeqId");
        JSONArray details = body.getJSONArray("details");
        if (details == null || details.isEmpty()) {
            throw new BankRefusal("EB001", "the request has no drafts");
        }
        boolean payable = sub != null && (sub.startsWith("remit_") || "ticket_guarantee".equals(sub));
        JSONArray results = new JSONArray();
        for (int i = 0; i < details.size(); i++) {
            DynamicObject instruction = payable
                    ? operatePayable(acctNo, sub, batch, details.getObject(i, DraftPayBillNoteDetail.class))
                    : operateReceivable(acctNo, sub, batch, details.getObject(i, DraftRecBillNoteDetail.class));
            Store.save(instruction);
            String status = FAIL.equals(instruction.getString("ebstatus")) ? FAIL : PROCESSING;
            JSONObject result = new JSONObject(true);
            result.put("detailSeqID", instruction.getString("detailseqid"));
            result.put("detailBizNo", instruction.getString("detailbizno"));
            result.put("billNo", instruction.getString("noteno"));
            result.put("operationCode", instruction.getString("opcode"));
            result.put("tranType", instruction.getString("opcode"));
            result.put("ebSeqID", instruction.getString("id"));
            result.put("ebStatus", status);
            result.put("ebStatusMsg", instruction.getString("bankmsg"));
            result.put("bankStatus", status);
            result.put("bankMsg", instruction.getString("bankmsg"));
            result.put("rqstSerialNo", instruction.getString("detailseqid"));
            result.put("rspSerialNo", instruction.getString("id"));
            result.put("flowSerialNo", instruction.getString("id"));
            result.put("addDate", day(instruction.getDate("createtime")));
            results.add(result);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("batchSeqId", batch);
        answer.put("details", results);
        return answer;
    }

    private static DynamicObject instruction(String acctNo, String sub, String batch, String detailSeq, String detailBizNo, Date booking) {
        DynamicObject instruction = new DynamicObject(new DynamicObjectType(INSTRUCTIONS));
        instruction.set("id", Store.nextId());
        instruction.set("batchseqid", batch);
        instruction.set("detailseqid", detailSeq);
        instruction.set("detailbizno", detailBizNo);
        instruction.set("acctno", acctNo);
        instruction.set("subbiztype", sub);
        instruction.set("createtime", booking == null ? today() : booking);
        return instruction;
    }

    private static DynamicObject operatePayable(String acctNo, String sub, String batch, DraftPayBillNoteDetail d) {
        DynamicObject instruction = instruction(acctNo, sub, batch, d.getDetailSeqID(), d.getDetailBizNo(), date(d.getBookingDate()));
        instruction.set("side", "pay");
        try {
            DynamicObject draft;
            switch (sub) {
                case "remit_register":
                    draft = register(acctNo, d, instruction);
                    break;
                case "remit_accept":
                    draft = drawerDraft(acctNo, d.getBillNo());
                    require("CS01".equals(draft.getString("notestatus")) && draft.getString("pendingcode").isEmpty(), "the draft is not registered and free");
                    requestParty(draft, "02", acctNo, draft.getString("drawername"), "acceptor", instruction);
                    break;
                case "remit_receive":
                    draft = drawerDraft(acctNo, d.getBillNo());
                    require("CS02".equals(draft.getString("notestatus")) && draft.getString("pendingcode").isEmpty(), "the draft is not accepted and free");
                    requestParty(draft, "03", acctNo, draft.getString("drawername"), "payee", instruction);
                    break;
                case "remit_revocation":
                    draft = drawerDraft(acctNo, d.getBillNo());
                    require(!draft.getString("pendingcode").isEmpty() && acctNo.equals(draft.getString("pendingfrom")), "no request of the drawer waits on the draft");
                    withdraw(draft, "withdrawn by the drawer");
                    instruction.set("ebstatus", SUCCESS);
                    break;
                case "remit_cancle":
                    draft = drawerDraft(acctNo, d.getBillNo());
                    require(!"CS03".equals(draft.getString("notestatus")) && acctNo.equals(draft.getString("holderaccno")), "a draft received by the payee cannot be cancelled");
                    if (!draft.getString("pendingcode").isEmpty()) {
                        withdraw(draft, "the draft was cancelled");
                    }
                    draft.set("notestatus", "CS05");
                    draft.set("cirstatus", "TF0501");
                    draft.set("laststep", "cancel");
                    instruction.set("ebstatus", SUCCESS);
                    break;
                default:
                    throw new BankRefusal("EB002", "the bank does not offer " + sub);
            }
            fill(instruction, draft, d.getAmount());
            Store.save(draft);
        } catch (BankRefusal e) {
            refuse(instruction, d.getBillNo(), e.getMessage());
        }
        return instruction;
    }

    private static DynamicObject register(String acctNo, DraftPayBillNoteDetail d, DynamicObject instruction) {
        require(acctNo.equals(d.getDrawerAccNo()), "the drawer's account is not the account of the request");
        BigDecimal amount = decimal(d.getAmount());
        require(amount.signum() > 0, "the amount must be positive");
        require(d.getPayeeAccNo() != null && !d.getPayeeAccNo().isEmpty(), "the payee's account is missing");
        Date issue = date(d.getBookingDate());
        issue = issue == null ? today() : issue;
        Date due = date(d.getDueDate());
        require(due != null && due.after(issue), "the due date must be after the issue date");
        for (DynamicObject other : Store.all(INSTRUCTIONS)) {
            require(!(d.getDetailSeqID().equals(other.getString("detailseqid")) && "remit_register".equals(other.getString("subbiztype"))
                    && !FAIL.equals(other.getString("ebstatus"))), "the draft of this request is registered already");
        }
        boolean isNew = !OLD.equals(d.getIsNewECDS());
        DynamicObject draft = new DynamicObject(new DynamicObjectType(DRAFTS));
        draft.set("id", Store.nextId());
        String cnaps = d.getDrawerCnapsCode() == null ? "" : d.getDrawerCnapsCode();
        draft.set("noteno", (isNew ? "6" : "1") + padTo(cnaps.replaceAll("\\D", ""), 12) + day(issue)
                + padTo(String.valueOf(Store.all(DRAFTS).size() + 1), 9));
        draft.set("isnewecds", isNew ? NEW : OLD);
        draft.set("grdbag", isNew && "1".equals(d.getGrdBag()));
        draft.set("startno", isNew ? 1L : 0L);
        draft.set("endno", isNew ? amount.movePointRight(2).longValue() : 0L);
        draft.set("amount", amount);
        draft.set("drafttype", d.getDraftType());
        draft.set("currency", "CNY");
        draft.set("issuedate", issue);
        draft.set("duedate", due);
        draft.set("transferflag", d.getTransferFlag() == null || d.getTransferFlag().isEmpty() ? "EM00" : d.getTransferFlag());
        draft.set("draweraccno", acctNo);
        draft.set("drawername", nonNull(d.getDrawerAccName()));
        draft.set("drawerbankname", nonNull(d.getDrawerCnapsName()));
        draft.set("drawercnaps", cnaps);
        draft.set("acceptoraccno", nonNull(d.getAcceptorAccNo()));
        draft.set("acceptorname", nonNull(d.getAcceptorAccName()));
        draft.set("acceptorbankname", nonNull(d.getAcceptorBankName()));
        draft.set("acceptorcnaps", nonNull(d.getAcceptorBankCnaps()));
        draft.set("payeeaccno", d.getPayeeAccNo());
        draft.set("payeename", nonNull(d.getPayeeAccName()));
        draft.set("payeebankname", nonNull(d.getPayeeBankName()));
        draft.set("payeecnaps", nonNull(d.getPayeeCnapsCode()));
        draft.set("holderaccno", acctNo);
        draft.set("holdername", draft.getString("drawername"));
        draft.set("holderbankname", draft.getString("drawerbankname"));
        draft.set("holdercnaps", cnaps);
        draft.set("notestatus", "CS01");
        draft.set("cirstatus", "TF0101");
        draft.set("laststep", "01");
        draft.set("pendingcode", "");
        draft.set("pendingto", "");
        draft.set("autoaccept", "1".equals(d.getAutoAccept()) ? "1" : "0");
        draft.set("autoreceive", "1".equals(d.getAutoReceive()) ? "1" : "0");
        draft.set("remark", nonNull(d.getDesc()));
        side(draft, "01", draft.getString("drawername"), acctNo, cnaps, draft.getString("drawername"), acctNo, cnaps, issue, amount);
        instruction.set("opcode", "01");
        instruction.set("ebstatus", SUCCESS);
        if ("1".equals(draft.getString("autoaccept"))) {
            requestParty(draft, "02", acctNo, draft.getString("drawername"), "acceptor", instruction);
        }
        return draft;
    }

    private static DynamicObject drawerDraft(String acctNo, String noteNo) {
        for (DynamicObject draft : Store.all(DRAFTS)) {
            if (draft.getString("noteno").equals(noteNo) && acctNo.equals(draft.getString("draweraccno"))
                    && acctNo.equals(draft.getString("holderaccno"))) {
                return draft;
            }
        }
        throw new BankRefusal("EB003", "the account " + acctNo + " has not drawn a draft " + noteNo + " that it still holds");
    }

    private static DynamicObject operateReceivable(String acctNo, String sub, String batch, DraftRecBillNoteDetail d) {
        DynamicObject instruction = instruction(acctNo, sub, batch, d.getDetailSeqID(), d.getDetailBizNo(), date(d.getBookingDate()));
        instruction.set("side", "rec");
        try {
            DynamicObject draft;
            Date booking = date(d.getBookingDate());
            booking = booking == null ? today() : booking;
            switch (sub) {
                case "note_sign_in":
                    draft = waitingFor(acctNo, d);
                    instruction.set("opcode", draft.getString("pendingcode"));
                    require(d.getOperationCode() == null || d.getOperationCode().isEmpty() || d.getOperationCode().equals(draft.getString("pendingcode")),
                            "the draft waits for business " + draft.getString("pendingcode") + ", not " + d.getOperationCode());
                    instruction.set("bankmsg", sign(draft, acctNo, booking, null));
                    instruction.set("ebstatus", SUCCESS);
                    break;
                case "note_sign_in_reject":
                    draft = waitingFor(acctNo, d);
                    instruction.set("opcode", draft.getString("pendingcode"));
                    instruction.set("bankmsg", reject(draft, acctNo));
                    instruction.set("ebstatus", SUCCESS);
                    break;
                case "note_cancle":
                    draft = held(acctNo, d, true);
                    require(!draft.getString("pendingcode").isEmpty() && acctNo.equals(draft.getString("pendingfrom")), "no request of the account waits on the draft");
                    withdraw(draft, "withdrawn by " + draft.getString("pendingfromname"));
                    instruction.set("ebstatus", SUCCESS);
                    break;
                case "note_endorse":
                    draft = split(held(acctNo, d, false), d);
                    require(!"EM01".equals(draft.getString("transferflag")), "the draft may not be transferred");
                    request(draft, "10", acctNo, draft.getString("holdername"), d.getOppAccNo(), d.getOppAccName(), d.getOppCnapsCode(), instruction);
                    break;
                case "note_discount":
                    draft = split(held(acctNo, d, false), d);
                    instruction.set("interest", discountInterest(draft.getBigDecimal("amount"), decimal(d.getDisCountRate()), booking,
                            draft.getDate("duedate"), parseInt(d.getAddDate(), 0)));
                    draft.set("bankanswers", true);
                    request(draft, "11", acctNo, draft.getString("holdername"), nonNull(d.getOppAccNo()), d.getOppAccName(), d.getOppCnapsCode(), instruction);
                    break;
                case "pledge_note":
                    draft = split(held(acctNo, d, false), d);
                    draft.set("bankanswers", "1".equals(d.getReserved2()));
                    draft.set("pledgeebank", "1".equals(d.getReserved2()));
                    request(draft, "18", acctNo, draft.getString("holdername"), nonNull(d.getOppAccNo()),
                            d.getReserveds() == null || d.getReserveds().isEmpty() ? d.getOppAccName() : d.getReserveds(), d.getOppCnapsCode(), instruction);
                    break;
                case "remove_pledge":
                    draft = held(acctNo, d, true);
                    require("TF0304".equals(draft.getString("cirstatus")), "the draft is not pledged");
                    draft.set("bankanswers", draft.getBoolean("pledgeebank"));
                    requestParty(draft, "19", acctNo, draft.getString("holdername"), "pledgee", instruction);
                    break;
                case "present_payment":
                    draft = held(acctNo, d, false);
                    require(!booking.before(draft.getDate("duedate")), "the draft is not due before " + day(draft.getDate("duedate")));
                    draft.set("bankanswers", "AC01".equals(draft.getString("drafttype")));
                    requestParty(draft, "20", acctNo, draft.getString("holdername"), "acceptor", instruction);
                    break;
                default:
                    throw new BankRefusal("EB002", "the bank does not offer " + sub);
            }
            fill(instruction, draft, d.getOppAmount());
            Store.save(draft);
        } catch (BankRefusal e) {
            refuse(instruction, d.getBillNo(), e.getMessage());
        }
        return instruction;
    }

    /** The account's draft of the detail (by number and, for a new-generation draft, by a sub-ticket range it holds). */
    private static DynamicObject held(String acctNo, DraftRecBillNoteDetail d, boolean mayWait) {
        DynamicObject draft = find(d, acctNo, "holderaccno");
        require(mayWait || draft.getString("pendingcode").isEmpty(), "the draft waits for business " + draft.getString("pendingcode"));
        require(!settled(draft) && !"CS05".equals(draft.getString("notestatus")), "the draft is settled or cancelled");
        return draft;
    }

    private static DynamicObject waitingFor(String acctNo, DraftRecBillNoteDetail d) {
        return find(d, acctNo, "pendingto");
    }

    private static DynamicObject find(DraftRecBillNoteDetail d, String acctNo, String party) {
        long start = parseLong(d.getStartNo());
        long end = parseLong(d.getEndNo());
        for (DynamicObject draft : Store.all(DRAFTS)) {
            if (!draft.getString("noteno").equals(d.getBillNo()) || !acctNo.equals(draft.getString(party))) {
                continue;
            }
            boolean isNew = NEW.equals(draft.getString("isnewecds"));
            if (!isNew || end == 0 || (start >= draft.getLong("startno") && start <= draft.getLong("endno"))) {
                return draft;
            }
        }
        throw new BankRefusal("EB003", "the account " + acctNo + " has no draft " + d.getBillNo()
                + ("pendingto".equals(party) ? " waiting for its signature" : ""));
    }

    /** A new-generation draft package used in part: the first sub-tickets of the amount asked become a draft of their own. */
    private static DynamicObject split(DynamicObject draft, DraftRecBillNoteDetail d) {
        BigDecimal asked = decimal(d.getOppAmount());
        BigDecimal amount = draft.getBigDecimal("amount");
        if (asked.signum() <= 0 || asked.compareTo(amount) == 0) {
            return draft;
        }
        require(asked.compareTo(amount) < 0, "the amount asked " + money(asked) + " is more than the draft's " + money(amount));
        require(NEW.equals(draft.getString("isnewecds")) && draft.getBoolean("grdbag"), "the draft cannot be split");
        long count = asked.movePointRight(2).longValue();
        DynamicObject part = Store.copy(draft);
        part.set("id", Store.nextId());
        part.set("endno", draft.getLong("startno") + count - 1);
        part.set("amount", asked);
        draft.set("startno", draft.getLong("startno") + count);
        draft.set("amount", amount.subtract(asked));
        Store.save(draft);
        return part;
    }

    /** Puts a request on the draft; a request the bank answers itself (or one to the same account) is signed at once. */
    private static void request(DynamicObject draft, String code, String from, String fromName, String to, String toName, String toCnaps,
                                DynamicObject instruction) {
        require(to != null && !to.isEmpty() || isBankAnswered(draft, code), "the counterparty's account is missing");
        draft.set("pendingcode", code);
        draft.set("pendingfrom", from);
        draft.set("pendingfromname", nonNull(fromName));
        draft.set("pendingto", nonNull(to));
        draft.set("pendingtoname", nonNull(toName));
        draft.set("pendingtocnaps", nonNull(toCnaps));
        draft.set("pendinginstr", instruction.getString("id"));
        draft.set("pendingamount", draft.getBigDecimal("amount"));
        if (instruction.getString("opcode").isEmpty()) {
            instruction.set("opcode", code);
        }
        if (!"02".equals(code) && !"03".equals(code)) {
            draft.set("cirstatus", "TF0302");
        }
        instruction.set("ebstatus", PROCESSING);
        instruction.set("bankmsg", "waiting for " + nonNull(toName) + " to sign");
        if (isBankAnswered(draft, code) || from.equals(to)) {
            sign(draft, to, instruction.getDate("createtime"), instruction);
        }
    }

    /** A request to a party the draft names (acceptor, payee, pledgee): its account, name and bank code on the draft. */
    private static void requestParty(DynamicObject draft, String code, String from, String fromName, String party, DynamicObject instruction) {
        request(draft, code, from, fromName, draft.getString(party + "accno"), draft.getString(party + "name"), draft.getString(party + "cnaps"),
                instruction);
    }

    private static boolean isBankAnswered(DynamicObject draft, String code) {
        return draft.getBoolean("bankanswers") || ("02".equals(code) && "AC01".equals(draft.getString("drafttype")));
    }

    /**
     * The counterparty signs the request waiting on the draft: the business takes effect. The request's instruction is
     * the one given (a request answered at once) or the stored one the draft names.
     */
    private static String sign(DynamicObject draft, String signer, Date date, DynamicObject requested) {
        String code = draft.getString("pendingcode");
        String from = draft.getString("pendingfrom");
        String fromName = draft.getString("pendingfromname");
        String to = draft.getString("pendingto");
        String toName = draft.getString("pendingtoname");
        String toCnaps = draft.getString("pendingtocnaps");
        BigDecimal amount = draft.getBigDecimal("amount");
        DynamicObject instruction = requested != null ? requested : Store.load(INSTRUCTIONS, parseLong(draft.getString("pendinginstr")));
        side(draft, code, fromName, from, draft.getString("holdercnaps"), toName, to, toCnaps, date, amount);
        clearPending(draft);
        draft.set("laststep", code);
        boolean done = true;
        switch (code) {
            case "02":
                draft.set("notestatus", "CS02");
                if ("1".equals(draft.getString("autoreceive"))) {
                    requestParty(draft, "03", from, fromName, "payee", instruction == null ? detached() : instruction);
                    done = draft.getString("pendingcode").isEmpty();
                }
                break;
            case "03":
            case "10":
            case "11":
                draft.set("notestatus", "CS03");
                draft.set("cirstatus", "TF0301");
                holder(draft, to, toName, toCnaps);
                break;
            case "18":
                draft.set("cirstatus", "TF0304");
                draft.set("pledgeeaccno", to);
                draft.set("pledgeename", toName);
                draft.set("pledgeecnaps", toCnaps);
                break;
            case "19":
                draft.set("cirstatus", "TF0301");
                break;
            case "20":
                draft.set("notestatus", "CS06");
                draft.set("cirstatus", "TF0501");
                holder(draft, to, toName, toCnaps);
                break;
            default:
                draft.set("cirstatus", "TF0301");
        }
        draft.set("bankanswers", false);
        if (instruction != null && done) {
            instruction.set("ebstatus", SUCCESS);
            instruction.set("bankmsg", "signed by " + nonNull(toName) + " on " + day(date));
        }
        if (instruction != null && requested == null && instruction.getLong("id") != 0L) {
            Store.save(instruction);
        }
        return "signed " + code + " by " + (signer == null ? toName : signer);
    }

    /** The counterparty rejects the request: the draft is free again with its holder; the request failed. */
    private static String reject(DynamicObject draft, String signer) {
        String code = draft.getString("pendingcode");
        DynamicObject instruction = Store.load(INSTRUCTIONS, parseLong(draft.getString("pendinginstr")));
        String toName = draft.getString("pendingtoname");
        clearPending(draft);
        if ("20".equals(code)) {
            draft.set("laststep", "20refused");
        }
        draft.set("cirstatus", freeStatus(draft));
        if (instruction != null) {
            instruction.set("ebstatus", FAIL);
            instruction.set("isrefuse", "1");
            instruction.set("bankmsg", "rejected by " + toName);
            Store.save(instruction);
        }
        return "rejected " + code + " by " + signer;
    }

    /** The maker withdraws its request: the draft is free again; the request failed. */
    private static void withdraw(DynamicObject draft, String why) {
        DynamicObject instruction = Store.load(INSTRUCTIONS, parseLong(draft.getString("pendinginstr")));
        clearPending(draft);
        draft.set("cirstatus", freeStatus(draft));
        if (instruction != null) {
            instruction.set("ebstatus", FAIL);
            instruction.set("bankmsg", why);
            Store.save(instruction);
        }
    }

    /** The circulation status of a draft free again with its holder: registered or accepted, else held. */
    private static String freeStatus(DynamicObject draft) {
        return "CS01".equals(draft.getString("notestatus")) || "CS02".equals(draft.getString("notestatus")) ? "TF0101" : "TF0301";
    }

    /** An instruction kept nowhere, for a follow-up request no stored instruction stands for. */
    private static DynamicObject detached() {
        DynamicObject instruction = new DynamicObject(new DynamicObjectType(INSTRUCTIONS));
        instruction.set("id", 0L);
        return instruction;
    }

    private static void clearPending(DynamicObject draft) {
        for (String p : new String[]{"pendingcode", "pendingfrom", "pendingfromname", "pendingto", "pendingtoname", "pendingtocnaps", "pendinginstr"}) {
            draft.set(p, "");
        }
    }

    private static void holder(DynamicObject draft, String acctNo, String name, String cnaps) {
        draft.set("holderaccno", nonNull(acctNo));
        draft.set("holdername", nonNull(name));
        draft.set("holdercnaps", nonNull(cnaps));
        draft.set("holderbankname", "");
    }

    private static void side(DynamicObject draft, String code, String fromName, String fromAcct, String fromCnaps, String toName, String toAcct,
                             String toCnaps, Date date, BigDecimal amount) {
        DynamicObjectCollection sides = draft.getDynamicObjectCollection("sides");
        DynamicObject side = sides.addNew();
        side.set("seq", (long) sides.size());
        side.set("businesscode", code);
        side.set("initiatorname", nonNull(fromName));
        side.set("initiatoracno", nonNull(fromAcct));
        side.set("initiatorcnaps", nonNull(fromCnaps));
        side.set("opponentname", nonNull(toName));
        side.set("opponentacno", nonNull(toAcct));
        side.set("opponentcnaps", nonNull(toCnaps));
        side.set("signdate", day(date));
        side.set("amount", amount);
    }

    private static void fill(DynamicObject instruction, DynamicObject draft, String askedAmount) {
        instruction.set("noteno", draft.getString("noteno"));
        instruction.set("draftid", draft.getLong("id"));
        instruction.set("startno", draft.getLong("startno"));
        instruction.set("endno", draft.getLong("endno"));
        BigDecimal asked = decimal(askedAmount);
        instruction.set("amount", asked.signum() > 0 ? asked : draft.getBigDecimal("amount"));
    }

    private static void refuse(DynamicObject instruction, String noteNo, String why) {
        instruction.set("noteno", nonNull(noteNo));
        instruction.set("ebstatus", FAIL);
        instruction.set("bankmsg", why);
    }

    // ------------------------------------------------------------------ results of operations (sync)

    /** The heads a sync detail of either side takes from the instruction it answers. */
    private static void heads(DraftSyncDetailBase s, DynamicObject instruction) {
        s.setDetailSeqID(instruction.getString("detailseqid"));
        s.setDetailBizNo(instruction.getString("detailbizno"));
        s.setBillNo(instruction.getString("noteno"));
        s.setEbSeqID(instruction.getString("id"));
        s.setEbStatus(instruction.getString("ebstatus"));
        s.setEbStatusMsg(instruction.getString("bankmsg"));
        s.setBankStatus(instruction.getString("ebstatus"));
        s.setBankMsg(instruction.getString("bankmsg"));
        s.setRqstSerialNo(instruction.getString("detailseqid"));
        s.setRspSerialNo(instruction.getString("id"));
        s.setFlowSerialNo(instruction.getString("id"));
        s.setBankRefKey(instruction.getString("id"));
        s.setBankRefDate(day(instruction.getDate("createtime")));
    }

    /** The draft's status as a sync detail of either side gives it. */
    private static void status(DraftSyncDetailBase s, DynamicObject draft, boolean isNew) {
        s.setIsNewECDS(draft.getString("isnewecds"));
        s.setNoteStatus(isNew ? draft.getString("notestatus") : oldStatus(draft));
        s.setCirStatus(isNew ? draft.getString("cirstatus") : "");
        s.setGrdBag(isNew && draft.getBoolean("grdbag") ? "1" : "0");
    }

    private static DraftBillSyncResponseBody syncReceivable(String batch) {
        DraftBillSyncResponseBody answer = new DraftBillSyncResponseBody();
        answer.setBatchSeqId(batch);
        for (DynamicObject instruction : batch(batch)) {
            DynamicObject draft = Store.load(DRAFTS, instruction.getLong("draftid"));
            DraftBillSyncDetail s = new DraftBillSyncDetail();
            heads(s, instruction);
            s.setIsRefuse(instruction.getString("isrefuse").isEmpty() ? "0" : instruction.getString("isrefuse"));
            s.setInterest(instruction.getBigDecimal("interest").signum() == 0 ? "" : money(instruction.getBigDecimal("interest")));
            s.setOppAmount(money(instruction.getBigDecimal("amount")));
            s.setOperationName(instruction.getString("subbiztype"));
            if (draft != null) {
                boolean isNew = NEW.equals(draft.getString("isnewecds"));
                status(s, draft, isNew);
                s.setSubRange(isNew ? pad(instruction.getLong("startno")) + "," + pad(instruction.getLong("endno")) : "");
                s.setStartNo(isNew ? pad(instruction.getLong("startno")) : "");
                s.setEndNo(isNew ? pad(instruction.getLong("endno")) : "");
                s.setDraftType(draft.getString("drafttype"));
                s.setTransferFlag(draft.getString("transferflag"));
                s.setAcceptorBankName(draft.getString("acceptorbankname"));
                s.setOtherInfo("");
            } else {
                s.setSubRange("");
                s.setStartNo("");
                s.setEndNo("");
            }
            answer.getDetails().add(s);
        }
        return answer;
    }

    private static DraftPayBillSyncResponseBody syncPayable(String batch) {
        DraftPayBillSyncResponseBody answer = new DraftPayBillSyncResponseBody();
        answer.setBatchSeqId(batch);
        for (DynamicObject instruction : batch(batch)) {
            DynamicObject draft = Store.load(DRAFTS, instruction.getLong("draftid"));
            DraftPayBillSyncDetail s = new DraftPayBillSyncDetail();
            heads(s, instruction);
            s.setSubRange("");
            s.setStartNo("");
            s.setEndNo("");
            if (draft != null) {
                boolean isNew = NEW.equals(draft.getString("isnewecds"));
                status(s, draft, isNew);
                if (isNew) {
                    s.setSubRange(range(draft));
                    s.setStartNo(pad(draft.getLong("startno")));
                    s.setEndNo(pad(draft.getLong("endno")));
                }
                s.setAmount(money(draft.getBigDecimal("amount")));
                s.setDraftType(draft.getString("drafttype"));
                s.setTransferFlag(draft.getString("transferflag"));
                s.setAcceptorAccNo(draft.getString("acceptoraccno"));
                s.setAcceptorAccName(draft.getString("acceptorname"));
                s.setAcceptorBankName(draft.getString("acceptorbankname"));
                s.setAcceptorCnapsCode(draft.getString("acceptorcnaps"));
                s.setPayeeAccNo(draft.getString("payeeaccno"));
                s.setPayeeAccName(draft.getString("payeename"));
                s.setPayeeBankName(draft.getString("payeebankname"));
                s.setDesc(draft.getString("remark"));
            }
            answer.getDetails().add(s);
        }
        return answer;
    }

    private static List<DynamicObject> batch(String batch) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject instruction : Store.all(INSTRUCTIONS)) {
            if (instruction.getString("batchseqid").equals(batch)) {
                rows.add(instruction);
            }
        }
        if (rows.isEmpty()) {
            throw new BankRefusal("EB004", "the bank has no operations of the batch " + batch);
        }
        return rows;
    }

    // ------------------------------------------------------------------ discount calculation

    /** Interest of each draft: amount x annual rate % x days / 360 (days: the days given, else to the due date, plus the adjustment). */
    private static JSONObject discountCalculate(JSONObject body) {
        JSONObject answer = new JSONObject(true);
        answer.put("batchSeqId", body.getString("batchSeqId"));
        JSONArray details = new JSONArray();
        JSONArray asked = body.getJSONArray("details");
        for (int i = 0; asked != null && i < asked.size(); i++) {
            JSONObject d = asked.getJSONObject(i);
            BigDecimal amount = decimal(d.getString("amount"));
            BigDecimal rate = decimal(d.getString("discountRate"));
            int adjust = parseInt(d.getString("intDaysAdjust"), 0);
            Date due = date(d.getString("dueDate"));
            int days = d.getString("intDays") != null && !d.getString("intDays").isEmpty() ? parseInt(d.getString("intDays"), 0)
                    : (int) ((due == null ? 0 : due.getTime() - today().getTime()) / 86400000L) + adjust;
            BigDecimal interest = interest(amount, rate, days);
            BigDecimal sellerShare;
            switch (d.getString("payRateType") == null ? "1" : d.getString("payRateType")) {
                case "2":
                    sellerShare = BigDecimal.ZERO;
                    break;
                case "3":
                    sellerShare = interest.multiply(new BigDecimal("100").subtract(decimal(d.getString("increaseRate"))))
                            .divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
                    break;
                default:
                    sellerShare = interest;
            }
            JSONObject result = new JSONObject(true);
            result.putAll(d);
            result.put("intDays", String.valueOf(days));
            result.put("recInt", money(interest));
            result.put("discountAmount", money(amount.subtract(sellerShare)));
            details.add(result);
        }
        answer.put("details", details);
        return answer;
    }

    private static BigDecimal discountInterest(BigDecimal amount, BigDecimal rate, Date from, Date due, int adjust) {
        long days = (due == null ? 0 : (due.getTime() - from.getTime()) / 86400000L) + adjust;
        return interest(amount, rate, Math.max(days, 0));
    }

    /** Interest of an amount at an annual rate % over days: amount x rate x days / 36000, to the cent. */
    private static BigDecimal interest(BigDecimal amount, BigDecimal rate, long days) {
        return amount.multiply(rate).multiply(BigDecimal.valueOf(days)).divide(new BigDecimal("36000"), 2, RoundingMode.HALF_UP);
    }

    // ------------------------------------------------------------------ helpers

    /** The old ECDS status code of a draft, from where it stands. */
    private static String oldStatus(DynamicObject draft) {
        if ("CS05".equals(draft.getString("notestatus"))) {
            return "000003";
        }
        switch (draft.getString("pendingcode")) {
            case "02":
                return "010004";
            case "03":
                return "020006";
            case "10":
                return "030006";
            case "11":
                return "110004";
            case "17":
                return "170004";
            case "18":
                return "180004";
            case "19":
                return "190004";
            case "20":
                return "200004";
            default:
                break;
        }
        switch (draft.getString("laststep")) {
            case "01":
                return "000001";
            case "02":
                return "020001";
            case "03":
                return "030001";
            case "10":
                return "100001";
            case "11":
                return "110001";
            case "18":
                return "180001";
            case "19":
                return "190001";
            case "20":
                return "200001";
            case "20refused":
                return "200002";
            default:
                return "000001";
        }
    }

    private static boolean settled(DynamicObject draft) {
        return "CS06".equals(draft.getString("notestatus")) || "TF0501".equals(draft.getString("cirstatus"));
    }

    private static String state(DynamicObject draft) {
        return draft.getString("noteno") + " " + range(draft) + " " + draft.getString("notestatus") + "/" + draft.getString("cirstatus")
                + " held by " + draft.getString("holdername");
    }

    private static String range(DynamicObject draft) {
        return NEW.equals(draft.getString("isnewecds")) ? pad(draft.getLong("startno")) + "," + pad(draft.getLong("endno")) : "";
    }

    private static void require(boolean ok, String why) {
        if (!ok) {
            throw new BankRefusal("EB100", why);
        }
    }

    private static Date today() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static String day(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyyMMdd").format(date);
    }

    private static Date date(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        try {
            return new SimpleDateFormat(t.length() == 8 ? "yyyyMMdd" : "yyyy-MM-dd").parse(t);
        } catch (ParseException e) {
            return null;
        }
    }

    private static BigDecimal decimal(String text) {
        try {
            return text == null || text.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static int parseInt(String text, int otherwise) {
        try {
            return text == null || text.trim().isEmpty() ? otherwise : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static long parseLong(String text) {
        try {
            return text == null || text.trim().isEmpty() ? 0L : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String pad(long no) {
        return padTo(String.valueOf(no), 12);
    }

    private static String padTo(String digits, int length) {
        StringBuilder s = new StringBuilder(digits.length() > length ? digits.substring(digits.length() - length) : digits);
        while (s.length() < length) {
            s.insert(0, '0');
        }
        return s.toString();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** A request the bank refuses, with its answer code. */
    private static final class BankRefusal extends RuntimeException {
        private final String code;

        BankRefusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
