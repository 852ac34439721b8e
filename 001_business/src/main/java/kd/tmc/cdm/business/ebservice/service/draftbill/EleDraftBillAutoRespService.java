/*
 * Declares an empty draft bill service class with no members.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

public class EleDraftBillAutoRespService {
}
