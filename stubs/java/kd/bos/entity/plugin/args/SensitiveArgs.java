/* Plain stand-in of the host platform: arguments of sensitive-field masking (no masking here). */
package kd.bos.entity.plugin.args;

public class SensitiveArgs {
}
