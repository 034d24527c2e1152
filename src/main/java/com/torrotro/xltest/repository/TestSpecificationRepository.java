/*
 * Reads, lists, deletes and validates test specifications and specification sets stored in the
 * RepositoryService. Lookups by name or id go through listOneResult, which accepts exactly one
 * match. Deleting a specification clears its dashboard tiles, strips it from every set that lists
 * it, deletes the item and then removes its events through the EventRepository. validate corrects
 * the test tool name's casing before checking the qualification type, and either check can throw
 * ValidationsFailedException.
 */
package com.torrotro.xltest.repository;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.domain.Report;
import com.torrotro.xltest.domain.TestSpecificationSet;
import com.torrotro.xltest.domain.TestTool;
import com.torrotro.xltest.domain.TestToolNameAware;
import com.torrotro.xltest.service.EventRepository;
import com.torrotro.xltest.utils.TestToolUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestSpecificationRepository {

    private static final Logger LOG = LoggerFactory.getLogger(TestSpecificationRepository.class);

    private final DashboardRepository dashboardRepository;

    private final RepositoryService repository;

    private final HostRepository hosts;

    private final TestToolRepository testToolRepository;

    private final EventRepository eventRepository;

    @Autowired
    public TestSpecificationRepository(RepositoryService repositoryService, DashboardRepository dashboardRepository, HostRepository hosts, TestToolRepository testToolRepository, EventRepository eventRepository) {
        this.repository = repositoryService;
        this.dashboardRepository = dashboardRepository;
        this.hosts = hosts;
        this.testToolRepository = testToolRepository;
        // Only the event repository is null-checked at construction; the other collaborators are
        // stored as given.
        this.eventRepository = Preconditions.checkNotNull(eventRepository);
    }

    public BaseTestSpecification getSpecificationForProject(String projectName, String testSpecificationName) {
        // The id is built from the project and specification names by Synthetic, so this reads by
        // id directly instead of searching.
        return repository.read(Synthetic.createSpecificationForProjectId(projectName, testSpecificationName));
    }

    /**
     * get all test specs in all projects
     */
    public List<BaseTestSpecification> getAll() {
        final SearchParameters searchParams = new SearchParameters();
        searchParams.setType(Type.valueOf(BaseTestSpecification.class));
        return repository.listEntities(searchParams);
    }

    /**
     * get all test spec sets in all projects
     */
    public List<TestSpecificationSet> getAllSets() {
        final SearchParameters searchParams = new SearchParameters();
        searchParams.setType(Type.valueOf(TestSpecificationSet.class));
        return repository.listEntities(searchParams);
    }

    @Deprecated
    public BaseTestSpecification getById(String testSpecificationId) {
        final SearchParameters searchParams = new SearchParameters();
        searchParams.setName(testSpecificationId);
        searchParams.setType(Type.valueOf(BaseTestSpecification.class));
        // The given id is matched against the name field, so this finds only specifications whose
        // name equals that id string.
        return listOneResult(searchParams, testSpecificationId);
    }

    public BaseTestSpecification getById(UUID testSpecificationId) {
        // Delegates through toString, so a UUID lookup uses the same name search and the same
        // one-result rule.
        return getById(testSpecificationId.toString());
    }

    /**
     * Get a test specification given its fully qualified name.
     */
    public BaseTestSpecification get(String testSpecificationName) {
        final SearchParameters searchParameters = new SearchParameters();
        searchParameters.setName(testSpecificationName);
        searchParameters.setType(Type.valueOf(BaseTestSpecification.class));
        // Unlike getById, this search also sets depth 2; the name is the fully qualified name.
        searchParameters.setDepth(2);
        return listOneResult(searchParameters, testSpecificationName);
    }

    public List<Descriptor> findReportsForTestSpecification(String testSpecificationId) {
        // Throws from listOneResult if the id matches no specification or several, before any test
        // tool is resolved.
        final BaseTestSpecification testSpecification = getById(testSpecificationId);
        return findReportsForTestTool(TestToolUtils.getTestTool(testToolRepository, testSpecification));
    }

    public List<Descriptor> findReportsForTestSpecification(BaseTestSpecification testSpecification) {
        return findReportsForTestTool(TestToolUtils.getTestTool(testToolRepository, testSpecification));
    }

    /**
     * Scans every registered subtype of Report and keeps a descriptor only when it is not virtual,
     * its applicableCategories default contains the tool's category, and its
     * visibleOnTestSpecificationLevel default is true. The filter uses descriptor default values,
     * not stored report items. For example, a report type with categories {functional} and the
     * visible flag true is kept for a tool of category functional and dropped for any other
     * category.
     */
    private static List<Descriptor> findReportsForTestTool(TestTool testTool) {
        List<Descriptor> result = new ArrayList<Descriptor>();
        Collection<Type> children = DescriptorRegistry.getSubtypes(Type.valueOf(Report.class));
        for (Type child : children) {
            Descriptor descriptor = DescriptorRegistry.getDescriptor(child);
            final Set<String> reportCategories = (Set<String>) descriptor.getPropertyDescriptor("applicableCategories").getDefaultValue();
            if (!descriptor.isVirtual()
                    && reportCategories.contains(testTool.getCategory())
                    && (Boolean) descriptor.getPropertyDescriptor("visibleOnTestSpecificationLevel").getDefaultValue()) {
                result.add(descriptor);
            }
        }
        return result;
    }

    public void deleteTestSpecification(String projectName, String testSpecificationName) {
        LOG.info("removing test specification:" + testSpecificationName);
        // Tiles are removed by name here, and removeIncludingReferences queries tiles by name
        // again and deletes whatever it finds.
        dashboardRepository.deleteDashboardTilesBySpecificationName(testSpecificationName);
        final BaseTestSpecification testSpecification = getSpecificationForProject(projectName, testSpecificationName);
        // Passing getAll() makes every set in every project get scanned for references, not only
        // sets in this project.
        removeIncludingReferences(testSpecification, getAll());
        LOG.info("removed test specification:" + testSpecificationName);
    }


    /**
     * Removes only the link from the named parent set to the child; the child itself stays in the
     * repository. Both names are resolved within the same project.
     */
    public void deleteTestSpecificationReferenceFromParent(String projectName, String testSpecificationNameToRemove, String testSpecificationNameOfParent) {

        ConfigurationItem testSpecificationToRemove = getSpecificationForProject(projectName, testSpecificationNameToRemove);
        if (testSpecificationToRemove == null) {
            throw new IllegalArgumentException("There is no specification found with name " + testSpecificationNameToRemove);
        }

        // A non-null parent that is not a TestSpecificationSet fails this cast with
        // ClassCastException.
        TestSpecificationSet testSpecificationParent = (TestSpecificationSet) getSpecificationForProject(projectName, testSpecificationNameOfParent);
        if (testSpecificationParent == null) {
            throw new IllegalArgumentException("There is no parent test specificationSet found with name " + testSpecificationNameOfParent);
        }

        // The children are rebuilt without every entry whose id matches, so duplicate references
        // are all dropped. Only direct children are compared, not children of nested sets.
        List<BaseTestSpecification> newListOfChildren = new ArrayList<>();
        boolean foundReferenceToRemove = false;
        final List<BaseTestSpecification> testSpecifications = testSpecificationParent.getTestSpecifications();
        for (BaseTestSpecification testSpec : testSpecifications) {
            if (testSpec.getId().equals(testSpecificationToRemove.getId())) {
                foundReferenceToRemove = true;
            } else {
                newListOfChildren.add(testSpec);
            }
        }
        // The parent is saved only when a reference was actually removed; otherwise the call fails
        // with IllegalArgumentException and nothing is written.
        if (foundReferenceToRemove) {
            testSpecificationParent.setTestSpecifications(newListOfChildren);
            try {
                repository.createOrUpdate(testSpecificationParent);
            } catch (Exception e) {
                // The persistence failure is logged with both names and rethrown unchanged.
                LOG.error("Error removing reference of specification with name {} for specification with parent name {}", testSpecificationNameToRemove, testSpecificationNameOfParent);
                throw e;
            }
        } else {
            throw new IllegalArgumentException("Specification " + testSpecificationNameToRemove + " cannot be found, and thus not be removed from parent " + testSpecificationNameOfParent);
        }

    }

    /**
     * Order matters: every set is rewritten and saved before the tiles and the item are deleted,
     * and events are removed last.
     */
    private void removeIncludingReferences(BaseTestSpecification testSpecificationToRemove, List<BaseTestSpecification> allTestSpecifications) {

        for (BaseTestSpecification testSpec : allTestSpecifications) {
            if (testSpec instanceof TestSpecificationSet) {
                removeTestSpecificationReferenceFromSuperSetsRecursively(testSpecificationToRemove, (TestSpecificationSet) testSpec);
            }
        }

        // Tiles are matched by the specification's name, not its id.
        List<DashboardTile> dashboardTiles = dashboardRepository.findDashboardTilesBySpecificationName(testSpecificationToRemove.getName());

        final Iterator<DashboardTile> iterator = dashboardTiles.iterator();
        while (iterator.hasNext()) {
            dashboardRepository.deleteTile(iterator.next());
        }
        repository.delete(testSpecificationToRemove.getId());

        deleteAssociatedEvents(testSpecificationToRemove);
    }

    private void deleteAssociatedEvents(BaseTestSpecification testSpecification) {
        LOG.info("About to remove the events from elastic search");
        // Events are matched by a term filter on the testSpecification field equal to the
        // specification name, so events are tied to the name rather than the id.
        final FilterBuilder filterBuilder = FilterBuilders.termFilter("testSpecification", testSpecification.getName());
        eventRepository.delete(filterBuilder);
    }

    /**
     * Depth-first: drops any direct child with a matching id, recurses into the remaining child
     * sets (never into the removed one), and saves this set only if it held the reference.
     * Example: set A lists [B, X] and set B lists [X]; removing X keeps B in A and recurses, so B
     * is saved as [], then X is skipped in A and A is saved as [B].
     */
    private void removeTestSpecificationReferenceFromSuperSetsRecursively(BaseTestSpecification testSpecification, TestSpecificationSet testSetSpec) {
        List<BaseTestSpecification> newListOfChildren = new ArrayList<>();
        boolean referencePresent = false;
        final List<BaseTestSpecification> testSpecifications = testSetSpec.getTestSpecifications();
        for (BaseTestSpecification testSpec : testSpecifications) {
            if (testSpec.getId().equals(testSpecification.getId())) {
                referencePresent = true;
                continue;
            } else {
                newListOfChildren.add(testSpec);
                if (testSpec instanceof TestSpecificationSet) {
                    removeTestSpecificationReferenceFromSuperSetsRecursively(testSpecification, (TestSpecificationSet) testSpec);
                }
            }
        }
        if (referencePresent) {
            testSetSpec.setTestSpecifications(newListOfChildren);
            repository.createOrUpdate(testSetSpec);
        }

    }

    /**
     * Requires exactly one result. An empty list gives NotFoundException with the name; two
     * matches give IllegalStateException reading "Expected one TestSpecification but got 2 results
     * for [name]".
     */
    private BaseTestSpecification listOneResult(SearchParameters searchParameters, String testSpecificationName) {
        final List<BaseTestSpecification> results = repository.listEntities(searchParameters);
        if (results.isEmpty()) {
            throw new NotFoundException("TestSpecification [%s] not found", testSpecificationName);
        } else if (results.size() > 1) {
            throw new IllegalStateException(String.format("Expected one TestSpecification but got %d results for [%s]", results.size(), testSpecificationName));
        } else {
            return results.get(0);
        }
    }


    /**
     * Compares child names for exact equality across all sets; a set is added once per matching
     * child, so a set listing the name twice appears twice.
     */
    public List<TestSpecificationSet> findTestSpecificationSetsForSpecification(String testSpecificationName) {
        List<TestSpecificationSet> found = new ArrayList<>();
        final List<TestSpecificationSet> testSpecificationSets = getAllSets();
        for (TestSpecificationSet testSpecificationSet : testSpecificationSets) {
            for (BaseTestSpecification testSpecification : testSpecificationSet.getTestSpecifications()) {
                if (testSpecification.getName().equals(testSpecificationName)) {
                    found.add(testSpecificationSet);
                }
            }
        }
        return found;
    }


    public void validate(BaseTestSpecification testSpecification) {
        // The tool check runs first and may rewrite the tool name before the qualification check;
        // either one can throw.
        checkAndCorrectTestTool(testSpecification);
        checkQualification(testSpecification);
    }

    /**
     * Applies only to TestToolNameAware specifications. An empty tool name fails checkArgument
     * with IllegalArgumentException. The name is compared case-insensitively against each
     * registered tool, and the first match replaces it with the registered spelling, so "junit"
     * becomes "JUnit" if that is how the tool is registered. With no match, a single error on
     * testToolName is attached and ValidationsFailedException is thrown.
     */
    private void checkAndCorrectTestTool(BaseTestSpecification testSpecification) {
        if (!(testSpecification instanceof TestToolNameAware)) {
            return;
        }
        final TestToolNameAware testToolTestSpec = (TestToolNameAware) testSpecification;
        final String testToolName = testToolTestSpec.getTestToolName();
        Preconditions.checkArgument(!testToolName.isEmpty());
        Collection<TestTool> testTools = testToolRepository.getTestTools();
        List<String> toolNames = new ArrayList<String>();
        for (TestTool tool : testTools) {
            if (tool.getName().equalsIgnoreCase(testToolName)) {
                testToolTestSpec.setTestToolName(tool.getName());
                return;
            }
            // Collects only the names seen before a match; on the failure path it holds every
            // tool's name for the debug log.
            toolNames.add(tool.getName());
        }
        LOG.debug("Testtool {} is not included in the list of testtools available: {}", testToolName, toolNames);
        ValidationMessage validationMessage = ValidationMessage.error(testSpecification.getId(), "testToolName", String.format("TestTool %s is not supported. Please select one from the dropdown menu.", testToolName));

        // Replaces any existing validation messages with this single message.
        testSpecification.set$validationMessages(Collections.singletonList(validationMessage));
        throw new Validator.ValidationsFailedException(testSpecification);
    }

    /**
     * Skipped when no qualification type is set. Otherwise the string must parse as a Type and be
     * registered. A parse failure and an unregistered type both throw ValidationsFailedException
     * without adding a validation message.
     */
    private void checkQualification(BaseTestSpecification testSpecification) {
        if (!testSpecification.hasQualificationType()) {
            return;
        }
        final String qualificationType = testSpecification.getQualificationType();
        boolean exists;
        try {
            exists = DescriptorRegistry.exists(Type.valueOf(qualificationType));
        } catch (Exception e) {
            // type name was not valid
            throw new Validator.ValidationsFailedException(testSpecification);
        }
        if (!exists) {
            throw new Validator.ValidationsFailedException(testSpecification);
        }

    }

}
