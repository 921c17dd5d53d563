/* Plain stand-in of the host platform: an entity type with its properties and parent type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();
}
