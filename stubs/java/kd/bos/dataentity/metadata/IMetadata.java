/* Plain stand-in of the host platform: a named piece of metadata (entity type or property). */
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
