/* Plain stand-in of the host platform: an entity type with its properties, primary key and parent type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    IDataEntityType getParent();

    ISimpleProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();
}
