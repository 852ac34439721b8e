// Replacement for the treasury base library's kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator:
// a validator that names the properties it reads and checks the operation's bills as an array.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    @Override
    public void validate() {
        validate(getDataEntities());
    }

    @Override
    public List<String> preparePropertys() {
        return getSelector();
    }

    public Map<String, String> getOperationVariable() {
        return getOption().getVariables();
    }
}
