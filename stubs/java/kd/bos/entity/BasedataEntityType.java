/* Plain stand-in of the host platform: a base data entity type (number and name properties). */
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
}
