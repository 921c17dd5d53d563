/*
 * End-of-stream marker: a stage puts one after all its data, and the next stage ends when it
 * drains one. It carries no data of its own.
 */
package kd.hr.impt.common.dto;

public class FinishedDataPackage extends ImportBillData {
    private static final long serialVersionUID = -2875620394113357601L;
}
