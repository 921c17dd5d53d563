/*
 * Plain stand-in of the host platform: names the function executor that
 * FunctionSubPageService.preExecuteExpr is asked to use; the stand-in evaluator needs nothing from it.
 */
package kd.hr.hbp.business.function.service;

public class ReportFunctionExecuteService {
}
