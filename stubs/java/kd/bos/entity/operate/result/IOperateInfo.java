/* Plain stand-in of the host platform: one message of an operation result about one record. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
}
