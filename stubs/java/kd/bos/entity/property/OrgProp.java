/* Plain stand-in of the host platform: an organization field (base data of the organization entity). */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
