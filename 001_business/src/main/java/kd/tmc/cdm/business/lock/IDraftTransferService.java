/*
 * Declares an empty class with no fields or methods, so it carries no state or behaviour.
 */
package kd.tmc.cdm.business.lock;

public class IDraftTransferService {
}
