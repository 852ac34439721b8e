// Stand-in for the platform's kd.bos.form.control.IFrame: an embedded page (e.g. the Qing analysis) that the
// form posts messages to.
package kd.bos.form.control;

import kd.bos.entity.IFrameMessage;

public interface IFrame {
    void postMessage(IFrameMessage message);
}
