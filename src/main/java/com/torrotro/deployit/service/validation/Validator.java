/*
 * Collects one error message per missing required value and attaches the messages to the item when
 * it is a BaseConfigurationItem. It then throws an exception marked with status 400 whose entity
 * is the item itself.
 */
package com.torrotro.deployit.service.validation;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Checks a configuration item against its type: every required property that is stored has a
 * value.
 */
@Component
public class Validator {

    /**
     * The messages are put on the item, which the exception carries back to the client.
     */
    public void validateCi(ConfigurationItem ci) {
        List<ValidationMessage> messages = new ArrayList<ValidationMessage>();
        for (PropertyDescriptor pd : ci.getType().getDescriptor().getPropertyDescriptors()) {
            // Transient properties are skipped even when required; the value is read through the
            // descriptor and judged by isEmpty below.
            if (pd.isRequired() && !pd.isTransient() && isEmpty(pd.get(ci))) {
                messages.add(ValidationMessage.error(ci.getId(), pd.getName(), "Value is required"));
            }
        }
        if (!messages.isEmpty()) {
            // Items of other classes still cause the exception but carry no messages.
            if (ci instanceof BaseConfigurationItem) {
                ((BaseConfigurationItem) ci).set$validationMessages(messages);
            }
            throw new ValidationsFailedException(ci);
        }
    }

    /**
     * Only null, "" and empty collections or maps count as empty; a blank string such as " " or a
     * numeric 0 passes.
     */
    private static boolean isEmpty(Object value) {
        return value == null
                || (value instanceof String && ((String) value).isEmpty())
                || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                || (value instanceof Map && ((Map<?, ?>) value).isEmpty());
    }

    @SuppressWarnings("serial")
    @HttpResponseCodeResult(statusCode = 400)
    public static class ValidationsFailedException extends DeployitException {

        private final ConfigurationItem ci;

        public ValidationsFailedException(ConfigurationItem ci) {
            // The id fills the %s of the message template.
            super("Validation of %s failed", ci.getId());
            this.ci = ci;
        }

        @Override
        public Object getEntity() {
            return ci;
        }
    }
}
