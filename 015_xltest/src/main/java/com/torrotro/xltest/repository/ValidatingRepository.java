/*
 * Wraps another RepositoryService and hands every call to it unchanged, except create, update and
 * createOrUpdate. Those three first run the validator on each item in argument order, then log,
 * then delegate. Because all items are checked before the delegate is called, one failing item
 * means none of that call's items is written. Reads, moves, copies, renames, deletes and change
 * sets pass through without validation.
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
 * A decorator for a {@link RepositoryService}. Created or updated objects are checked by the given {@link Validator}
 * before saving them in the repository.
 *
 */
public class ValidatingRepository implements RepositoryService {
	private static final Logger LOG = LoggerFactory.getLogger(ValidatingRepository.class);

	/**
	 * Receives every call, including the three saving methods once their items have passed
	 * validation.
	 */
	private final RepositoryService repository;
	private final Validator validator;

	public ValidatingRepository(RepositoryService repository, Validator validator) {
		this.repository = repository;
		this.validator = validator;
	}

	@Override
	public boolean exists(String id) {
		return repository.exists(id);
	}

	@Override
	public <T extends ConfigurationItem> T read(String id) {
		return repository.read(id);
	}

	@Override
	public <T extends ConfigurationItem> T read(String id, int depth) {
		return repository.read(id, depth);
	}

	@Override
	public <T extends ConfigurationItem> T read(String id, WorkDir workDir) {
		return repository.read(id, workDir);
	}

	@Override
	public <T extends ConfigurationItem> T read(String id, boolean useCache) {
		return repository.read(id, useCache);
	}

	@Override
	public <T extends ConfigurationItem> T read(String id, WorkDir workDir, boolean useCache) {
		return repository.read(id, workDir, useCache);
	}

	@Override
	public <T extends ConfigurationItem> T read(String id, final int depth, WorkDir workDir, boolean useCache) {
		return repository.read(id, depth, workDir, useCache);
	}

	@Override
	public List<ConfigurationItemData> list(SearchParameters criteria) {
		return repository.list(criteria);
	}

	@Override
	public List<ConfigurationItemData> list(QueryTemplate queryTemplate) {
		return repository.list(queryTemplate);
	}

	@Override
	public <T extends ConfigurationItem> List<T> listEntities(SearchParameters parameters) {
		return repository.listEntities(parameters);
	}

	@Override
	public <T extends ConfigurationItem> List<T> listEntities(QueryTemplate queryTemplate) {
		return repository.listEntities(queryTemplate);
	}

	@Override
	public <T extends ConfigurationItem> void create(T... entity) {
		// Validation runs before logging and saving, so a rejected item is neither logged as saved
		// nor written.
		validate(entity);
		logSaveAction(entity);
		repository.create(entity);
	}

	@Override
	public <T extends ConfigurationItem> void update(T... entity) {
		validate(entity);
		logSaveAction(entity);
		repository.update(entity);
	}

	@Override
	public <T extends ConfigurationItem> void createOrUpdate(T... entity) {
		validate(entity);
		logSaveAction(entity);
		repository.createOrUpdate(entity);
	}

	@Override
	public <T extends ConfigurationItem> void move(final String id, final String newId) {
		repository.move(id, newId);
	}

	@Override
	public <T extends ConfigurationItem> void copy(final String id, final String newId) {
		repository.copy(id, newId);
	}

	@Override
	public void rename(String id, String newName) {
		repository.rename(id, newName);
	}

	@Override
	public void delete(String... id) {
		// Deletes are passed straight through, with no validation.
		repository.delete(id);
	}

	@Override
	public void execute(ChangeSet changeset) {
		repository.execute(changeset);
	}

	@Override
	public void checkReferentialIntegrity(ChangeSet changeset) throws ItemInUseException, ItemAlreadyExistsException {
		repository.checkReferentialIntegrity(changeset);
	}

	@Override
	public QueryTemplateFactory getQueryTemplateFactory() {
		return repository.getQueryTemplateFactory();
	}

	/**
	 * Checks items in order, and the first failure is logged and rethrown as the same exception.
	 * Later items are not checked, and an empty array passes.
	 */
	private <T extends ConfigurationItem> void validate(T[] entity) {
		for (T item : entity) {
			try {
				validator.validateCi(item);
			} catch (Validator.ValidationsFailedException failure) {
				printErrors(failure);
				throw failure;
			}
		}
	}

	private void printErrors(Validator.ValidationsFailedException failure) {
		// Messages are logged only when the failing entity is a ConfigurationItem. The exception
		// is rethrown either way.
		if (failure.getEntity() instanceof ConfigurationItem) {
			ConfigurationItem entity = (ConfigurationItem) failure.getEntity();
			LOG.error("Validation failed: {}", entity.get$validationMessages());
		}
	}

	private <T extends ConfigurationItem> void logSaveAction(T[] entity) {
		// The guard skips the loop entirely when debug logging is off.
		if (LOG.isDebugEnabled()) {
			for (T t : entity) {
				LOG.debug("Saving in repository: {}", t);
			}
		}
	}
}
