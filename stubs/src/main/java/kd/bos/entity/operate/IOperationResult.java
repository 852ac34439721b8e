// Stand-in for the platform's kd.bos.entity.operate.IOperationResult.
package kd.bos.entity.operate;

public interface IOperationResult {
}
