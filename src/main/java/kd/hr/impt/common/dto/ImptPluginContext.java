/*
 * Plain bean that gives import plugins the task id, template number, import type, all entity ids,
 * the personid switch and the application id. It has no logic. Reference fields stay null and
 * enablePersonid stays false until their setters are called.
 */
package kd.hr.impt.common.dto;

import java.util.Set;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "导入插件上下文信息")
public class ImptPluginContext {

	/**
	 * A boxed Long, so it is null until setTaskPkId is called; unboxing it before then throws.
	 */
	private Long taskPkId;
	// 模板编号
	private String tplNumber;
	// 导入类型
	private String importtype;
	// 全部实体id
	private Set<String> allEntityId;
	// 是否启用personid
	private boolean enablePersonid;
	// 应用ID
	private String appId;

	public Long getTaskPkId() {
		return taskPkId;
	}

	public void setTaskPkId(Long taskPkId) {
		this.taskPkId = taskPkId;
	}

	public String getTplNumber() {
		return tplNumber;
	}

	public void setTplNumber(String tplNumber) {
		this.tplNumber = tplNumber;
	}

	public String getImporttype() {
		return importtype;
	}

	public void setImporttype(String importtype) {
		this.importtype = importtype;
	}

	/**
	 * Returns the stored set itself, so changes made through it are seen by every holder of this
	 * context.
	 */
	public Set<String> getAllEntityId() {
		return allEntityId;
	}

	public void setAllEntityId(Set<String> allEntityId) {
		this.allEntityId = allEntityId;
	}

	public boolean isEnablePersonid() {
		return enablePersonid;
	}

	public void setEnablePersonid(boolean enablePersonid) {
		this.enablePersonid = enablePersonid;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
