/*
 * Collects import errors by sheet and row, merging every message reported for the same row into
 * one ImportRowErrorLog entry. Three overloads build that entry from a parameter object or from
 * raw sheet, index and message values, and all of them pass it to the merging method. Row errors,
 * per-row info and types are kept in concurrent maps, while the error log list is a LinkedList.
 */
package kd.hr.impt.common.dto;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.CollectionUtils;
import kd.hr.hies.common.dto.WriteRowLogParam;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 导入错误日志
 * 
 *
 */
@SdkPublic(scriptName = "数据导入错误日志")
public class ImportLog {

	/**
	 *
	 * 每个sheet的行错误数据
	 * 例如：
	 * 基本信息sheet。1,2,3行有错误
	 * 联系方式sheet。1,3,5行有错误
	 *
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors = new ConcurrentHashMap<>(1);

	/**
	 * 数据行日志
	 */
	private ConcurrentHashMap<Integer, String> errorInfos = new ConcurrentHashMap<>(16);

	/**
	 * Keyed by an integer like errorInfos; it has only a getter, so callers fill it through the
	 * returned map.
	 */
	private ConcurrentHashMap<Integer, Integer> errorType = new ConcurrentHashMap<>(16);

	private List<String> errorLogs = new LinkedList<>();

	@SdkInternal
	public ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> getRowErrors() {
		return rowErrors;
	}

	@SdkInternal
	public void setRowErrors(ConcurrentHashMap<String, ConcurrentHashMap<Integer, ImportRowErrorLog>> rowErrors) {
		this.rowErrors = rowErrors;
	}

	/**
	 * 写行错误日志。
	 *
	 * @param param 行错误日志参数
	 */
	public void writeRowLog(WriteRowLogParam param) {
		writeRowLog(new ImportRowErrorLog(param, this));
	}

	/**
	 * @deprecated 【底层使用】写行错误日志。
	 * @param sheetName sheet标识
	 * @param startIndex 起始行
	 * @param endIndex 结束行
	 * @param msg 错误描述
	 */
	@Deprecated
	public void writeRowLog(String sheetName, int startIndex, int endIndex, String msg) {
		writeRowLog(new ImportRowErrorLog(sheetName, startIndex, endIndex, msg, this));
	}

	/**
	 * @deprecated 【底层使用】写行错误日志。
	 * @param sheetName sheet标识
	 * @param startIndex 起始行
	 * @param endIndex 结束行
	 * @param errorIndex 错误行
	 * @param msg 错误描述
	 */
	@Deprecated
	public void writeRowLog(String sheetName, int startIndex, int endIndex, int errorIndex, String msg) {
		writeRowLog(new ImportRowErrorLog(sheetName, startIndex, endIndex, errorIndex, msg, this));
	}

	/**
	 * 【底层使用】写行错误日志，同一行的错误信息合并。
	 * @param errorLog 行日志实例
	 */
	@SdkInternal
	public void writeRowLog(ImportRowErrorLog errorLog) {
		errorLog.setImportLog(this);

		// An entry whose message code collection is empty is dropped, even though its back
		// reference to this log has already been set.
		if (CollectionUtils.isEmpty(errorLog.getMsgHashCode())) {
			return;
		}

		ConcurrentHashMap<Integer, ImportRowErrorLog> logMap = rowErrors.computeIfAbsent(errorLog.getSheetName(), val -> new ConcurrentHashMap<>());
		logMap.compute(errorLog.getErrorIndex(), (key, log) -> {
			if (log != null) {
				// Merges into the existing entry for that row instead of replacing it. For example,
				// two errors on row 3 of the same sheet end up as one entry that holds both message
				// codes.
				log.getMsgHashCode().addAll(errorLog.getMsgHashCode());
				return log;
			} else {
				return errorLog;
			}
		});
	}

	/**
	 * 取得错误日志列表
	 */
	@SdkInternal
	public List<String> getErrorLogs() {
		return errorLogs;
	}

	public ConcurrentHashMap<Integer, String> getErrorInfos() {
		return errorInfos;
	}

	public ConcurrentHashMap<Integer, Integer> getErrorType() {
		return errorType;
	}

}
