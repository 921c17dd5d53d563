/* Plain stand-in of the host platform: a field whose must-input rule may depend on a condition (null: none). */
package kd.bos.entity.property;

public interface IFieldRuleHandle {

    String getMustInputCondition();
}
