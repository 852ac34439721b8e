// Replacement for the treasury base library's kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor: runs an
// electronic-banking request (EBServiceExecutor does it).
package kd.tmc.fbp.service.ebservice.service;

public interface IEBServiceExecutor {

    <T> T execute(IEBService<T> service);
}
