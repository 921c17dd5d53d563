/*
 * Plain stand-in of the host platform: a property of an entity type. getParent is the type that
 * owns it: the entry type for entry fields, the main type for header fields.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {

    LocaleString getDisplayName();

    IDataEntityType getParent();

    String getAlias();

    Class<?> getPropertyType();
}
