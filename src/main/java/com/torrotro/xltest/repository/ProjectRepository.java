/*
 * Creates, reads, updates, moves and deletes projects and the test specifications stored under
 * them. Specification ids are derived from a project id and a specification name, so moving a
 * specification means moving its stored item to a new id. Creating a specification also stores any
 * referenced items that do not exist yet, children before parents. Project titles must be unique
 * among projects, checked on create and update.
 */
package com.torrotro.xltest.repository;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Project;
import com.torrotro.xltest.utils.JcrUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ProjectRepository {
    private static final Logger LOG = LoggerFactory.getLogger(ProjectRepository.class.getName());

    private final RepositoryService repository;
    private final TestSpecificationRepository testSpecificationRepository;

    @Autowired
    public ProjectRepository(RepositoryService repository, TestSpecificationRepository testSpecificationRepository) {
        this.repository = repository;
        this.testSpecificationRepository = testSpecificationRepository;
    }

    public List<Project> getProjects() {
        SearchParameters query = new SearchParameters();
        query.setType(Type.valueOf(Synthetic.PROJECT.name));
        return repository.listEntities(query);
    }

    public Project getProject(String projectId) {
        // The caller passes the bare project id; the stored id is built from it.
        return repository.read(Synthetic.createProjectId(projectId));
    }

    /**
     * The id is assigned before the title check, so a new project is compared against every stored
     * project with the same title.
     */
    public Project createProject(final Project project) {
        try {
            project.setId(Synthetic.createNewProjectId());
            checkTitleUnique(project);
            repository.create(project);
            return project;
        } catch (Exception e) {
            LOG.error("Error creating project {}. Exception: {}", project, e);
            // The exception is logged and rethrown unchanged; the finally log runs on success and
            // failure alike.
            throw e;
        } finally {
            LOG.info("Finished creating project {}", project);
        }

    }

    public void delete(String projectId) {
        // Specifications are deleted one by one through their own repository before the project
        // itself.
        for (BaseTestSpecification testSpecification : getTestSpecifications(projectId)) {
            testSpecificationRepository.deleteTestSpecification(projectId, testSpecification.getName());
        }
        repository.delete(Synthetic.createProjectId(projectId));
    }

    public List<BaseTestSpecification> getTestSpecifications(String projectName) {
        SearchParameters query = new SearchParameters();
        query.setType(Type.valueOf(BaseTestSpecification.class));
        query.setParent(Synthetic.createProjectId(projectName));
        return repository.listEntities(query);
    }

    /**
     * Validates the item, gives it a fresh id under the project, then stores it together with any
     * referenced items that are not yet in the repository.
     */
    public BaseTestSpecification createSpecificationForProject(String projectId, BaseTestSpecification item) {
        try {
            testSpecificationRepository.validate(item);
            item.setId(Synthetic.createNewSpecificationForProjectId(projectId));
            setOsIfLocalhost(item);

            List<ConfigurationItem> toBeCreatedItems = new ArrayList<>();
            toBeCreatedItems.add(item);
            // The nested search puts each missing child in front of the item that references it,
            // so the loop below creates referenced items first.
            searchForNestedToBeCreatedCis(item, toBeCreatedItems);

            for (ConfigurationItem entity : toBeCreatedItems.toArray(new ConfigurationItem[toBeCreatedItems.size()])) {
                // Every item is checked for a valid id just before its create call; a failure
                // stops the loop, leaving earlier items already created.
                JcrUtils.validateJcrId(entity);
                repository.create(entity);
            }
            
            return item;
        } catch (Exception e) {
            LOG.error("Error creating testSpecification {} for project {}. Exception: {}", item, projectId, e);
            throw e;
        } finally {
            LOG.info("Finished creating testSpecification {}", item);
        }
    }
    
    public void validateValidParentProject(BaseTestSpecification baseTestSpecification) {
        String projectId = baseTestSpecification.getProjectId();
        if (!repository.exists(projectId)) {
            throw new XltNotFoundException(projectId);
        }
    }

    private void setOsIfLocalhost(BaseTestSpecification item) {
        if (item instanceof ActiveTestSpecification) {
            ActiveTestSpecification testSpecification = ((ActiveTestSpecification) item);
            Host host = testSpecification.getHost();
            // Only local hosts, including subtypes of that type, get the operating system family
            // of the machine this code runs on.
            if (host.getType().instanceOf(Type.valueOf("overthere.LocalHost"))) {
                host.setOs(OperatingSystemFamily.getLocalHostOperatingSystemFamily());
            }
        }
    }

    public void update(final Project project) {
        checkTitleUnique(project);
        repository.update(project);
    }

    /**
     * If the specification's id differs from the id built from the current project and name, it
     * was moved or renamed: the target project must exist, the stored item is moved and MOVED is
     * returned without a createOrUpdate. Otherwise the specification is created or updated and
     * UPDATED is returned.
     */
    public Result updateSpecification(String currentProjectId, String specificationName,
                                      BaseTestSpecification testSpecification) {
        testSpecificationRepository.validate(testSpecification);
        String expectedId = Synthetic.createSpecificationForProjectId(currentProjectId, specificationName);
        if (!expectedId.equals(testSpecification.getId())) {
            validateValidParentProject(testSpecification);
            repository.move(expectedId, testSpecification.getId());
            return Result.MOVED;
        }
        repository.createOrUpdate(testSpecification);
        return Result.UPDATED;
    }

    /**
     * Recurses through CI-valued properties. Example: a specification with a new host that
     * references a new item X gives [host, spec] and then [X, host, spec], so X is created first.
     * Children already in the repository are skipped along with their own children.
     */
    private void searchForNestedToBeCreatedCis(final ConfigurationItem item, List<ConfigurationItem> toBeCreatedCis) {
        for (PropertyDescriptor property : item.getType().getDescriptor().getPropertyDescriptors()) {
            if (property.getKind() == PropertyKind.CI) {
                ConfigurationItem child = item.getProperty(property.getName());
                if (child != null && !repository.exists(child.getId())) {
                    toBeCreatedCis.add(0, child);
                    searchForNestedToBeCreatedCis(child, toBeCreatedCis);
                }
            }
        }
    }

    /**
     * Matches the exact title across all projects other than this one.
     */
    private void checkTitleUnique(final Project project) {
        SearchParameters query = new SearchParameters();
        query.setType(Type.valueOf(Synthetic.PROJECT.name));
        query.addProperty("title", project.getTitle());
        List<ConfigurationItem> configurationItems = repository.listEntities(query);

        // Any match with a different id is a duplicate; a project keeping its own title on update
        // matches only itself and passes.
        for (ConfigurationItem configurationItem : configurationItems) {
            if (!configurationItem.getId().equals(project.getId())) {
                throw new ItemAlreadyExistsException("Field [%s] must be unique. An object with value [%s] already exists", "title", project.getTitle());
            }
        }
    }

    /**
     * Each specification keeps its name and gets the id for that name under the target project.
     */
    public void moveAllTestSpecifications(String projectId, String moveToProject) {
      List<BaseTestSpecification>  testSpecifications = getTestSpecifications(projectId);

        for (BaseTestSpecification testSpecification : testSpecifications) {
            String newId = Synthetic.createSpecificationForProjectId(moveToProject, testSpecification.getName());
            repository.move(testSpecification.getId(), newId);
        }
    }

    /**
     * Tells the caller of updateSpecification which path was taken.
     */
    public static enum Result {
        MOVED,
        UPDATED;
    }
}
