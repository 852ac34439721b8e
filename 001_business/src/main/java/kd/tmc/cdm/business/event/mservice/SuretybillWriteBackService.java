/*
 * Declares a public class that has no fields or methods.
 */
package kd.tmc.cdm.business.event.mservice;

public class SuretybillWriteBackService {
}
