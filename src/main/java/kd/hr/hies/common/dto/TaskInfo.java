/*
 * The record of one import task as the job reports it: counts, timing, progress, state and
 * result, logs and the URLs of the result files. Fields never set stay null, so a partial TaskInfo
 * (for example the report URLs written after the run) updates only what it carries.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;
import java.util.Date;

import kd.hr.hies.common.enu.TaskResult;
import kd.hr.hies.common.enu.TaskState;

/**
 * Each setter takes a primitive or a value, while the fields are wrappers. A field reads null only
 * until its setter has been called once, which is how a partial TaskInfo marks what it carries.
 */
public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 3120567180712396419L;

    /**
     * Id of the task record that this TaskInfo describes or updates.
     */
    private Long id;
    /**
     * Total, saved and failed counts are each set by their own setter, and any of them may be
     * present without the others.
     */
    private Integer totalamount;
    private Integer sucamount;
    private Integer failamount;
    private Date etime;
    private Integer totalcost;
    private Integer progress;
    /**
     * Status and result hold enums; the stored codes come from their getValue(), e.g. FINISHED is
     * "2" and SUCCESS is "1".
     */
    private TaskState status;
    private TaskResult result;
    private Date inttime;
    /**
     * The log fields hold text. The performance and system error logs are converted from any
     * object by their setters.
     */
    private String performancelog;
    private String systemerrlog;
    private Boolean issysexpt;
    private String datavalidlog;
    private String pluginrunlog;
    private String extparam;
    /**
     * Download URLs of the file with all rows and of the file with only the failed rows; they are
     * set after the run in a separate partial update.
     */
    private String alldatafileurl;
    private String errdatafileurl;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getTotalamount() {
        return totalamount;
    }

    /**
     * The int is boxed, so after this call getTotalamount never returns null; the same holds for
     * the other primitive setters below.
     */
    public void setTotalamount(int totalamount) {
        this.totalamount = totalamount;
    }

    public Integer getSucamount() {
        return sucamount;
    }

    public void setSucamount(int sucamount) {
        this.sucamount = sucamount;
    }

    public Integer getFailamount() {
        return failamount;
    }

    public void setFailamount(int failamount) {
        this.failamount = failamount;
    }

    /** End time of the run. */
    public Date getEtime() {
        return etime;
    }

    public void setEtime(Date etime) {
        this.etime = etime;
    }

    /** Elapsed time of the run in milliseconds. */
    public Integer getTotalcost() {
        return totalcost;
    }

    public void setTotalcost(int totalcost) {
        this.totalcost = totalcost;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public TaskState getStatus() {
        return status;
    }

    public void setStatus(TaskState status) {
        this.status = status;
    }

    public TaskResult getResult() {
        return result;
    }

    public void setResult(TaskResult result) {
        this.result = result;
    }

    /** Time the user stopped the task. */
    public Date getInttime() {
        return inttime;
    }

    public void setInttime(Date inttime) {
        this.inttime = inttime;
    }

    public String getPerformancelog() {
        return performancelog;
    }

    /**
     * Any object is stored as String.valueOf(it), e.g. a StringBuilder holding the log becomes its
     * text. Null stays null instead of becoming the text "null", so the field still reads as
     * unset.
     */
    public void setPerformancelog(Object performancelog) {
        this.performancelog = performancelog == null ? null : String.valueOf(performancelog);
    }

    public String getSystemerrlog() {
        return systemerrlog;
    }

    /**
     * Same conversion as the performance log: an object becomes its text and null stays null.
     */
    public void setSystemerrlog(Object systemerrlog) {
        this.systemerrlog = systemerrlog == null ? null : String.valueOf(systemerrlog);
    }

    /** True when the run recorded system errors. */
    public Boolean getIssysexpt() {
        return issysexpt;
    }

    /**
     * Boolean stored as a wrapper, so getIssysexpt returns null until this setter has run once,
     * and true or false after that.
     */
    public void setIssysexpt(boolean issysexpt) {
        this.issysexpt = issysexpt;
    }

    public String getDatavalidlog() {
        return datavalidlog;
    }

    public void setDatavalidlog(String datavalidlog) {
        this.datavalidlog = datavalidlog;
    }

    public String getPluginrunlog() {
        return pluginrunlog;
    }

    public void setPluginrunlog(String pluginrunlog) {
        this.pluginrunlog = pluginrunlog;
    }

    public String getExtparam() {
        return extparam;
    }

    public void setExtparam(String extparam) {
        this.extparam = extparam;
    }

    public String getAlldatafileurl() {
        return alldatafileurl;
    }

    public void setAlldatafileurl(String alldatafileurl) {
        this.alldatafileurl = alldatafileurl;
    }

    public String getErrdatafileurl() {
        return errdatafileurl;
    }

    public void setErrdatafileurl(String errdatafileurl) {
        this.errdatafileurl = errdatafileurl;
    }
}
