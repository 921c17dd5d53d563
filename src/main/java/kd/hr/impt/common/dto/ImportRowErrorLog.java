/*
 * Records where one import error happened (sheet, counted row range, exact error row) and which
 * messages belong to it. The message text is not kept on this object: setMsg stores each text in
 * the shared ImportLog's errorInfos map and its type in errorType, both keyed by the text's String
 * hashCode (or the next free key when another text holds it), and keeps only an ordered set of
 * those keys here. getMsg later turns the keys back into text through the same ImportLog. For
 * this to work, importLog must be set before setMsg or getMsg is called. When serialized, only
 * msgHashCode is written; the location fields and importLog are excluded from both Jackson and
 * fastjson output.
 */
package kd.hr.impt.common.dto;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.dto.WriteRowLogParam;
import kd.hr.hies.common.util.HIESUtil;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>
 * <b>导入记录错误日志</b>,记录某location报错,请传入正确的location数据(eg.行号)<br>
 * 1.默认统计行[startIndex--endIndex] <br>
 * 2.具体报错[errorIndex--sheetName] <br>
 * 3.错误信息[msg] <br>
 */
@SdkInternal
public class ImportRowErrorLog implements Serializable {
	private static final long serialVersionUID = 8537879060759292506L;
	private static Log log = LogFactory.getLog(ImportRowErrorLog.class);

	/**
	 * The location fields and importLog carry both Jackson and fastjson exclusions, so a
	 * serialized instance holds nothing but msgHashCode.
	 */
	@JsonIgnore
	@JSONField(serialize = false)
	private String sheetName;
	@JsonIgnore
	@JSONField(serialize = false)
	private int startIndex;
	@JsonIgnore
	@JSONField(serialize = false)
	private int endIndex;

	@JsonIgnore
	@JSONField(serialize = false)
	private int errorIndex;

	@JsonIgnore
	@JSONField(serialize = false)
	private ImportLog importLog;

	/**
	 * 错误信息hashCode集合
	 */
	private LinkedHashSet<Integer> msgHashCode;

	/**
	 * Leaves importLog and msgHashCode null, so setImportLog and setMsgHashCode must both be
	 * called before setMsg; otherwise a non-empty message fails on a null importLog.
	 */
	public ImportRowErrorLog() {
	}

	/**
	 * 统一构造器
	 *
	 * @param param
	 * @param importLog
	 */
	public ImportRowErrorLog(WriteRowLogParam param, ImportLog importLog) {
		initImportRowErrorLog(param, importLog);
	}

	/**
	 * 历史兼容
	 *
	 * @param sheetName
	 * @param startIndex 统计行开始
	 * @param endIndex   统计行结束
	 * @param msg
	 * @param importLog
	 */
	@Deprecated
	public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, String msg, ImportLog importLog) {
		// The error row defaults to startIndex and errorType to 0. For example, ("S1", 5, 9, msg,
		// log) records the error at row 5 within counted rows 5 to 9.
		initImportRowErrorLog(new WriteRowLogParam(sheetName, startIndex, endIndex, startIndex, 0, msg), importLog);
	}

	/**
	 * 历史兼容
	 *
	 * @param sheetName
	 * @param startIndex 统计行开始
	 * @param endIndex   统计行结束
	 * @param errorIndex 出错行
	 * @param msg
	 * @param importLog
	 */
	@Deprecated
	public ImportRowErrorLog(String sheetName, int startIndex, int endIndex, int errorIndex, String msg,
							 ImportLog importLog) {
		// The explicit errorIndex is passed through, and errorType is fixed at 0.
		initImportRowErrorLog(new WriteRowLogParam(sheetName, startIndex, endIndex, errorIndex, 0, msg), importLog);
	}

	// 开启堆栈显示时返回异常详情，否则返回提示信息和traceId，便于排查问题
	public static String getExceptionInfoWithSys(Throwable throwable) {
		// Any Throwable, including one from reading the system parameter or from RequestContext,
		// is logged and the method returns null, so callers must accept a null result.
		try {
			// 是否输出详情
			boolean showStackTrace = SystemParamServiceHelper.isShowStackTrace();
			// With stack traces enabled, the full formatted exception is returned. Otherwise only
			// a localized generic message plus the request traceId is returned, so the details can
			// still be found in the server log.
			if (showStackTrace) {
				return HIESUtil.formatException(throwable);
			}else {
				String importErrMsg = ResManager.loadKDString("导入失败，请查日志分析。", "ImportRowErrorLog_0", "hrmp-hies-import");
				return importErrMsg + " traceId:" + RequestContext.get().getTraceId();
			}
		} catch (Throwable e) {
			log.error(e);
		}
		return null;
	}

	public ImportLog getImportLog() {
		return importLog;
	}

	public void setImportLog(ImportLog importLog) {
		this.importLog = importLog;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public int getErrorIndex() {
		return errorIndex;
	}

	public void setErrorIndex(int errorIndex) {
		this.errorIndex = errorIndex;
	}

	@JsonIgnore
	@JSONField(serialize = false)
	public String getMsg() {
		// Each stored hash code is resolved through importLog.getErrorInfos(), so this needs the
		// same ImportLog that setMsg wrote into.
		Set<Integer> msgHashCode = getMsgHashCode();
		if (CollectionUtils.isEmpty(msgHashCode)) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		AtomicInteger index = new AtomicInteger(1);
		msgHashCode.forEach(m -> {
			String info = importLog.getErrorInfos().get(m);
			builder.append(info);
			// A separator is added only while index is below the set size, so there is none after
			// the last entry. For example, two messages A and B become A, LINE_SEPARATOR, B.
			if (index.get() < msgHashCode.size()) {
				builder.append(HIESConstant.LINE_SEPARATOR);
			}
			index.getAndIncrement();
		});
		return builder.toString();
	}

	/**
	 * 设置错误信息，自动做错误信息去重
	 *
	 * @param msg
	 * @param errorType
	 */
	public void setMsg(String msg, int errorType) {
		// An empty message records nothing: no entry in the shared maps and no hash code on this
		// row.
		if (StringUtils.isEmpty(msg)) {
			return;
		}
		// The message is keyed by its String hashCode, so the same text from any row maps to the
		// same entry in the shared ImportLog. If a different text already holds that key, the
		// next free key, or the key already holding this text, is used instead.
		int hashCode = msg.hashCode();
		String errorInfo = importLog.getErrorInfos().get(hashCode);
		while (!StringUtils.isEmpty(errorInfo) && !errorInfo.equals(msg)) {
			hashCode++;
			errorInfo = importLog.getErrorInfos().get(hashCode);
		}
		// Only the first registration of a hash stores its text and errorType. A later call with
		// the same text but a different errorType keeps the type recorded first.
		if (StringUtils.isEmpty(errorInfo)) {
			importLog.getErrorInfos().put(hashCode, msg);
			importLog.getErrorType().put(hashCode, errorType);
		}
		// The LinkedHashSet drops duplicates and keeps insertion order, so getMsg lists each
		// distinct message once, in the order it was first added.
		getMsgHashCode().add(hashCode);
	}

	public LinkedHashSet<Integer> getMsgHashCode() {
		return msgHashCode;
	}

	public void setMsgHashCode(LinkedHashSet<Integer> msgHashCode) {
		this.msgHashCode = msgHashCode;
	}

	private void initImportRowErrorLog(WriteRowLogParam param, ImportLog importLog) {
		this.sheetName = param.getSheetName();
		this.startIndex = param.getStartIndex();
		this.endIndex = param.getEndIndex();
		this.errorIndex = param.getErrorIndex();
		this.importLog = importLog;
		// The set must exist before setMsg runs on the next line, because setMsg adds the hash
		// code to it.
		this.msgHashCode = new LinkedHashSet<>(16);
		setMsg(param.getMsg(), param.getErrorType());
	}
}
