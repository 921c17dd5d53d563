/*
 * Subtype of ImportBillData that adds no fields or behavior, only its own serialVersionUID.
 */
package kd.hr.impt.common.dto;

public class SyncLockDataPackage extends ImportBillData {
	private static final long serialVersionUID = 3880554051307322713L;
}
