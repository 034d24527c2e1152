/*
 * Wraps a second RepositoryService and a Validator, both fixed at construction. Only create,
 * update and createOrUpdate go through the private validate loop before the same varargs array is
 * forwarded. That loop catches ValidationsFailedException, hands it to printErrors for logging and
 * rethrows it, so a failure always prevents the delegate call. All other methods forward their
 * arguments and return values unchanged, and the class keeps no state beyond its two references.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.repository.ItemInUseException;
import com.torrotro.deployit.repository.QueryTemplate;
import com.torrotro.deployit.repository.QueryTemplateFactory;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.service.validation.Validator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a RepositoryService so that create, update and createOrUpdate validate each item first.
 * Reads, listing, move, copy, rename, delete and changeset execution pass straight through without
 * validation.
 */
public class ValidatingRepository implements RepositoryService {
    /**
     * Used only by printErrors.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ValidatingRepository.class);
    /**
     * Every call ends here. The constructor does not check for null, so a null delegate fails on
     * its first use.
     */
    private final RepositoryService repository;
    /**
     * Consulted only by the three write methods, through validate.
     */
    private final Validator validator;

    public ValidatingRepository(RepositoryService repository, Validator validator) {
        this.repository = repository;
        this.validator = validator;
    }

    @Override
    public boolean exists(final String id) {
        return repository.exists(id);
    }

    /**
     * T is not checked, so a wrong T shows up as ClassCastException where the caller
     * assigns the result.
     */
    @Override
    public <T extends ConfigurationItem> T read(final String id) {
        return repository.read(id);
    }

    @Override
    public <T extends ConfigurationItem> T read(final String id, final int depth) {
        // The depth is passed through unchanged; this wrapper adds no default of its own.
        return repository.read(id, depth);
    }

    @Override
    public <T extends ConfigurationItem> T read(final String id, final WorkDir workDir) {
        return repository.read(id, workDir);
    }

    @Override
    public <T extends ConfigurationItem> T read(final String id, final boolean useCache) {
        return repository.read(id, useCache);
    }

    @Override
    public <T extends ConfigurationItem> T read(final String id, final WorkDir workDir, final boolean useCache) {
        return repository.read(id, workDir, useCache);
    }

    @Override
    public <T extends ConfigurationItem> T read(final String id, final int depth, final WorkDir workDir, final boolean useCache) {
        return repository.read(id, depth, workDir, useCache);
    }

    @Override
    public List<ConfigurationItemData> list(final SearchParameters criteria) {
        return repository.list(criteria);
    }

    @Override
    public List<ConfigurationItemData> list(final QueryTemplate queryTemplate) {
        return repository.list(queryTemplate);
    }

    @Override
    public <T extends ConfigurationItem> List<T> listEntities(final SearchParameters parameters) {
        // Listed items come back as the delegate returns them. Validation applies only to what is
        // written through this wrapper.
        return repository.listEntities(parameters);
    }

    @Override
    public <T extends ConfigurationItem> List<T> listEntities(final QueryTemplate queryTemplate) {
        return repository.listEntities(queryTemplate);
    }

    @Override
    public <T extends ConfigurationItem> void create(final T ... entity) {
        // Validation runs before delegating, so one invalid item stops the whole call before
        // anything is written.
        validate(entity);
        repository.create(entity);
    }

    @Override
    public <T extends ConfigurationItem> void update(final T ... entity) {
        // As with create, repository.update is never reached if any item fails validation.
        validate(entity);
        repository.update(entity);
    }

    @Override
    public <T extends ConfigurationItem> void createOrUpdate(final T ... entity) {
        validate(entity);
        repository.createOrUpdate(entity);
    }

    @Override
    public <T extends ConfigurationItem> void move(final String id, final String newId) {
        // The item at its new id is not revalidated here.
        repository.move(id, newId);
    }

    @Override
    public <T extends ConfigurationItem> void copy(final String id, final String newId) {
        repository.copy(id, newId);
    }

    @Override
    public void rename(final String id, final String newName) {
        repository.rename(id, newName);
    }

    @Override
    public void delete(final String ... id) {
        // The id array is forwarded as is, with no validation before deletion.
        repository.delete(id);
    }

    @Override
    public void execute(final ChangeSet changeset) {
        // Items carried inside the changeset reach the delegate without passing through
        // validateCi.
        repository.execute(changeset);
    }

    @Override
    public void checkReferentialIntegrity(ChangeSet changeset) throws ItemInUseException, ItemAlreadyExistsException {
        // Any ItemInUseException or ItemAlreadyExistsException comes from the delegate and
        // propagates unchanged.
        repository.checkReferentialIntegrity(changeset);
    }

    @Override
    public QueryTemplateFactory getQueryTemplateFactory() {
        return repository.getQueryTemplateFactory();
    }

    /**
     * Validation stops at the first failing item, and later items are not checked. The error is
     * logged and the same exception is rethrown.
     */
    private <T extends ConfigurationItem> void validate(T[] entity) {
        // An empty array skips the loop, so the delegate is still called with nothing validated.
        for (T ci : entity) {
            try {
                // Only ValidationsFailedException is caught. Any other exception from validateCi
                // propagates without being logged.
                validator.validateCi(ci);
            }
            catch (Validator.ValidationsFailedException vfe) {
                printErrors(vfe);
                throw vfe;
            }
        }
    }

    private void printErrors(Validator.ValidationsFailedException vfe) {
        // Messages are logged only when the failing entity is a ConfigurationItem; otherwise
        // nothing is logged.
        if(vfe.getEntity() instanceof ConfigurationItem) {
            ConfigurationItem entity = (ConfigurationItem) vfe.getEntity();
            // The messages logged are those stored on the failing entity when the exception was
            // raised.
            LOG.error("Validation failed: {}", entity.get$validationMessages());
        }
    }
}
