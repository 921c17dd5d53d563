/* Plain stand-in of the host platform: the organizations a user may act in (nothing here restricts them). */
package kd.bos.permission.api;

public class HasPermOrgResult {
}
