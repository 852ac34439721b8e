// Stand-in for the platform's kd.bos.entity.operate.Save: the save operation of a form.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey) {
        super(operateKey);
    }
}
