/* Plain stand-in of the host platform: a field referencing records of a base data entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public interface IBasedataField {

    String getName();

    LocaleString getDisplayName();

    String getBaseEntityId();

    /** The referenced entity's type. */
    IDataEntityType getComplexType();

    /** The field holding the organization the reference is checked against ("" if none). */
    String getOrgProp();

    boolean isShowUsed();
}
