/* Plain stand-in of the host platform: an HR query field referencing a (person) query entity. */
package kd.bos.ext.hr.metadata.prop;

public interface IQueryProp {

    String getBaseEntityId();
}
