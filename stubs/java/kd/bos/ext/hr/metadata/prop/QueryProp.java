/* Plain stand-in of the host platform: an HR query field; a base data field over a query entity. */
package kd.bos.ext.hr.metadata.prop;

import kd.bos.entity.property.BasedataProp;

public class QueryProp extends BasedataProp implements IQueryProp {
}
