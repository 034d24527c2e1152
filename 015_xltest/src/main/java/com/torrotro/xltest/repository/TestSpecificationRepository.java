/*
 * Reads, lists, validates and deletes test specifications through the injected RepositoryService,
 * and gathers the reports, sets and qualification results that relate to them. Deleting a
 * specification follows a fixed order: its dashboard tiles by name, then its references inside
 * every set (each set re-read and walked down into nested sets), then any tiles still found by
 * name, then the item itself, and last its events in the event repository. Lookups by name go
 * through listOneResult, which accepts exactly one hit. validate first aligns the test tool name's
 * case with a registered tool configuration type and then checks that the qualification type is
 * registered; either failure throws ValidationsFailedException. A set's qualification result is
 * merged from the latest result of each of its children.
 */
package com.torrotro.xltest.repository;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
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
import com.torrotro.xltest.domain.QualificationResult;
import com.torrotro.xltest.domain.Report;
import com.torrotro.xltest.domain.TestSpecificationSet;
import com.torrotro.xltest.domain.TestToolFactory;
import com.torrotro.xltest.domain.TestToolNameAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository functions for test specification objects as well as related entities like Dashboard tiles, reports, events, etc.
 *
 *
 */
@Component
public class TestSpecificationRepository {
    private static final Logger LOG = LoggerFactory.getLogger(TestSpecificationRepository.class);

    private final DashboardRepository dashboardRepository;
    private final RepositoryService repository;
    private final TestToolRepository testToolRepository;
    private final EventRepository eventRepository;


    @Autowired
    public TestSpecificationRepository(final RepositoryService repositoryService, final DashboardRepository dashboardRepository,
            final TestToolRepository testToolRepository, final EventRepository eventRepository) {
        this.repository = repositoryService;
        this.dashboardRepository = dashboardRepository;
        this.testToolRepository = testToolRepository;
        // Only the event repository is null-checked at construction; the other three dependencies
        // are stored as given.
        this.eventRepository = Preconditions.checkNotNull(eventRepository);
    }

    /**
     * The id comes from Synthetic, built from both the project and the specification name, so the
     * same name in two projects reads two different items.
     */
    public BaseTestSpecification getSpecificationForProject(final String projectName, final String testSpecificationName) {
        return repository.read(Synthetic.createSpecificationForProjectId(projectName, testSpecificationName));
    }

    /**
     * Filters by type alone, with no name or ancestor, so every stored item of that type is
     * returned.
     */
    public List<BaseTestSpecification> getAll() {
        SearchParameters searchParams = new SearchParameters();
        searchParams.setType(Type.valueOf(BaseTestSpecification.class));
        List<BaseTestSpecification> tests = repository.listEntities(searchParams);
        return tests;
    }

    public List<TestSpecificationSet> getAllSets() {
        SearchParameters searchParams = new SearchParameters();
        searchParams.setType(Type.valueOf(TestSpecificationSet.class));
        List<TestSpecificationSet> tests = repository.listEntities(searchParams);
        return tests;
    }

    /**
     * The argument is set as the search name, which is the same query get builds. It throws
     * NotFoundException when nothing matches and IllegalStateException when more than one item
     * matches.
     */
    public BaseTestSpecification getById(final String testSpecificationId) {
        SearchParameters searchParams = new SearchParameters();
        searchParams.setName(testSpecificationId);
        searchParams.setType(Type.valueOf(BaseTestSpecification.class));
        return listOneResult(searchParams, testSpecificationId);
    }

    public BaseTestSpecification get(final String testSpecificationName) {
        SearchParameters searchParameters = new SearchParameters();
        searchParameters.setName(testSpecificationName);
        searchParameters.setType(Type.valueOf(BaseTestSpecification.class));

        return listOneResult(searchParameters, testSpecificationName);
    }

    /**
     * The value is resolved through getById first, so an unknown one throws NotFoundException
     * before any report lookup.
     */
    public List<Descriptor> findReportsForTestSpecification(String testSpecificationId) {
        final BaseTestSpecification fram = getById(testSpecificationId);
        return findReportsForTestSpecification(fram);
    }

    /**
     * Only specifications implementing TestToolNameAware get reports. The tool name becomes a new
     * configuration instance whose category selects the report types. All other specifications get
     * an immutable empty list.
     */
    public List<Descriptor> findReportsForTestSpecification(BaseTestSpecification testSpecification) {
        if (testSpecification instanceof TestToolNameAware) {
            TestToolFactory testTool = testToolRepository.findTestToolConfigurationByName(((TestToolNameAware) testSpecification).getTestToolName());
            return findReportsForCategory(testTool.getCategory());
        }

        return Collections.emptyList();
    }

    /**
     * Scans every registered subtype of Report and reads its settings from the type descriptor's
     * default values, not from an instance. A subtype is kept when it is not virtual, its default
     * applicableCategories contains the category, and its default visibleOnTestSpecificationLevel
     * is true. Example: for category "performance", a report type with defaults {"performance",
     * "functional"} and true is returned.
     */
    private static List<Descriptor> findReportsForCategory(String type) {
        final List<Descriptor> result = new ArrayList<Descriptor>();
        Collection<Type> children = DescriptorRegistry.getSubtypes(Type.valueOf(Report.class));
        for (Type child : children) {
            Descriptor descriptor = DescriptorRegistry.getDescriptor(child);
            @SuppressWarnings("unchecked")
            Set<String> reportCategories = (Set<String>) descriptor.getPropertyDescriptor("applicableCategories").getDefaultValue();

            // The cast to boolean unboxes the default value, so a null default throws
            // NullPointerException here.
            if (!descriptor.isVirtual() && reportCategories.contains(type) && (boolean) (descriptor.getPropertyDescriptor("visibleOnTestSpecificationLevel").getDefaultValue())) {
                result.add(descriptor);
            }
        }
        return result;
    }


    /**
     * Delete test specification. Remove also all references to this test specification.
     *
     * @param projectName
     * @param testSpecificationName
     */
    public void deleteTestSpecification(final String projectName, final String testSpecificationName) {
        LOG.info("removing test specification:" + testSpecificationName);
        // Tiles are removed before the specification is read. If that read fails, the tiles are
        // already gone and nothing else is deleted.
        dashboardRepository.deleteDashboardTilesBySpecificationName(testSpecificationName);

        final BaseTestSpecification testSpecification = getSpecificationForProject(projectName, testSpecificationName);
        // Every test specification is passed so that each set among them can be searched for
        // references.
        removeIncludingReferences(testSpecification, getAll());

        LOG.info("removed test specification:" + testSpecificationName);
    }


    /**
     * Delete test specification reference from a parent
     *
     * @param projectName
     * @param testSpecificationNameToRemove
     * @param testSpecificationNameOfParent
     */
    public void deleteTestSpecificationReferenceFromParent(final String projectName, final String testSpecificationNameToRemove, final String testSpecificationNameOfParent) {
        // Both names are resolved in the same project. The parent cast throws ClassCastException
        // when the parent is not a TestSpecificationSet.
        final ConfigurationItem testSpecificationToRemove = getSpecificationForProject(projectName, testSpecificationNameToRemove);
        final TestSpecificationSet testSpecificationParent = (TestSpecificationSet) getSpecificationForProject(projectName, testSpecificationNameOfParent);

        final List<BaseTestSpecification> newListOfChildren = new ArrayList<BaseTestSpecification>();
        boolean foundReferenceToRemove = false;

        // Matching is by id, so every entry with that id is dropped, including duplicates. Order
        // of the remaining children is kept.
        for (BaseTestSpecification testSpec : testSpecificationParent.getTestSpecifications()) {
            if (testSpec.getId().equals(testSpecificationToRemove.getId())) {
                foundReferenceToRemove = true; // ignore, do not add to new children
            } else {
                newListOfChildren.add(testSpec);
            }
        }

        // The parent is written only when at least one reference was dropped. Otherwise
        // IllegalArgumentException is thrown and nothing is saved.
        if (foundReferenceToRemove) {
            testSpecificationParent.setTestSpecifications(newListOfChildren);
            try {
                repository.createOrUpdate(testSpecificationParent);
            } catch (Exception e) {
                // Logs both names, then rethrows the same exception so the caller still sees the
                // failure.
                LOG.error("Error removing reference of specification with name {} for specification " + "with parent name {}", testSpecificationNameToRemove, testSpecificationNameOfParent);
                throw e;
            }
        } else {
            throw new IllegalArgumentException("Specification " + testSpecificationNameToRemove + " cannot be found, and thus not be removed from parent " + testSpecificationNameOfParent);
        }
    }

    /*
     * Remove test specification, followed by removing all test specification references and
     * removing all dashboard tiles containing the related test specification.
     *
     */
    private void removeIncludingReferences(final BaseTestSpecification testSpecificationToRemove, List<BaseTestSpecification> allTestSpecifications) {
        // Only sets are visited. Each one is read again by name inside the recursive call, so the
        // objects in this list are used only for their names.
        for (BaseTestSpecification testSpec : allTestSpecifications) {
            if (testSpec instanceof TestSpecificationSet) {
                // remove references from super sets
                final TestSpecificationSet testSetSpec = (TestSpecificationSet) testSpec;
                removeTestSpecificationReferenceFromSuperSetsRecursively(testSpecificationToRemove, testSetSpec);

            }
        }

        // remove dashboard tiles with referenced the specification
        List<DashboardTile> dashboardTiles = dashboardRepository.findDashboardTilesBySpecificationName(testSpecificationToRemove.getName());
        // Each tile still found under the specification's name is deleted one by one.
        for (DashboardTile dashboardTile : dashboardTiles) {
            dashboardRepository.deleteTile(dashboardTile);
        }

        // remove the test specification itself
        repository.delete(testSpecificationToRemove.getId());

        // Events go last, after the item is deleted by id.
        deleteAssociatedEvents(testSpecificationToRemove);
    }

    private void deleteAssociatedEvents(BaseTestSpecification testSpecification) {
        LOG.info("About to remove the events from elastic search");
        // The term filter holds only the specification name, not the project, so every event whose
        // @testSpecification equals that name matches.
        FilterBuilder filterBuilder = FilterBuilders.termFilter("@testSpecification", testSpecification.getName());
        eventRepository.delete(filterBuilder);
    }

    /**
     * Drops the specification from this set and from every set nested beneath it. Nested sets are
     * handled first, each re-read and saved on its own. Example: set A holds set B and spec X, and
     * B also holds X. In A, child B is visited, so B is re-read, X is dropped and B is saved. Back
     * in A, B is kept, X is dropped, and A is saved.
     */
    private void removeTestSpecificationReferenceFromSuperSetsRecursively(BaseTestSpecification testSpecificationToRemove, TestSpecificationSet testSetSpec) {
        final List<BaseTestSpecification> newListOfChildren = new ArrayList<BaseTestSpecification>();
        boolean referencePresent = false;
        testSetSpec = (TestSpecificationSet) get(testSetSpec.getName()); // re-read because a sub set (with this, the super set) may need an update, and it will not automatically come up in findAll
        for (BaseTestSpecification child : testSetSpec.getTestSpecifications()) {
            if (child.getId().equals(testSpecificationToRemove.getId())) {
                referencePresent = true; // ignore, do not add to new children
            } else {
                if (child instanceof TestSpecificationSet) {
                    removeTestSpecificationReferenceFromSuperSetsRecursively(testSpecificationToRemove, (TestSpecificationSet) child);
                }
                newListOfChildren.add(child);
            }
        }
        // Saved only when this set held the specification directly. Changes in nested sets were
        // already saved by their own recursive calls.
        if (referencePresent) {
            testSetSpec.setTestSpecifications(newListOfChildren);
            repository.createOrUpdate(testSetSpec);
        }
    }

    /**
     * The name is used only in the exception messages. Zero results throw NotFoundException, and
     * two results throw IllegalStateException reporting "got 2 results".
     */
    private BaseTestSpecification listOneResult(SearchParameters searchParameters, String testSpecificationName) {
        List<BaseTestSpecification> results = repository.listEntities(searchParameters);

        if (results.isEmpty()) {
            throw new NotFoundException("TestSpecification [%s] not found", testSpecificationName);
        } else if (results.size() > 1) {
            throw new IllegalStateException(String.format("Expected one TestSpecification but got %d results for [%s]", results.size(), testSpecificationName));
        }

        return results.get(0);
    }

    /**
     * Only the list each set's getTestSpecifications returns is checked, by name. A set holding
     * two children with that name is added twice.
     */
    public List<TestSpecificationSet> findTestSpecificationSetsForSpecification(String testSpecificationName) {
        // List all of the test specification sets
        final List<TestSpecificationSet> found = new ArrayList<TestSpecificationSet>();
        List<TestSpecificationSet> testSpecificationSets = getAllSets();

        for (TestSpecificationSet testSpecificationSet : testSpecificationSets) {
            List<BaseTestSpecification> testSpecifications = testSpecificationSet.getTestSpecifications();
            for (BaseTestSpecification testSpecification : testSpecifications) {
                if (testSpecification.getName().equals(testSpecificationName)) {
                    found.add(testSpecificationSet);

                }
            }
        }

        return found;
    }

    /**
     * Order matters: the tool check may rewrite the argument's tool name before the qualification
     * check runs.
     */
    public void validate(BaseTestSpecification testSpecification) {
        checkAndCorrectTestTool(testSpecification);
        checkQualification(testSpecification);
    }

    private void checkAndCorrectTestTool(BaseTestSpecification testSpecification) {
        if (!(testSpecification instanceof TestToolNameAware)) {
            return;
        }

        TestToolNameAware testToolTestSpec = (TestToolNameAware) testSpecification;
        String testTool = testToolTestSpec.getTestToolName();

        // A null or empty tool name throws IllegalArgumentException before any lookup.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(testTool));

        Collection<Descriptor> testTools = testToolRepository.getTestToolConfigurations();
        List<String> toolNames = new ArrayList<>();
        for (Descriptor tool : testTools) {
            // Matching ignores case, and on a match the type's exact spelling is stored. Example:
            // "xlt.junit" against a registered "xlt.JUnit" becomes "xlt.JUnit".
            if (tool.getType().toString().equalsIgnoreCase(testTool)) {
                testToolTestSpec.setTestToolName(tool.getType().toString());
                return;
            }
            toolNames.add(tool.getType().toString());
        }

        LOG.debug("Testtool {} is not included in the list of testtools available: {}", testTool, toolNames);

        ValidationMessage validationMessage = ValidationMessage.error(testSpecification.getId(), "testToolName", String.format("TestTool %s is not supported. Please select one from the dropdown menu.", testTool));
        // Replaces any earlier validation messages on the item with this single one before
        // throwing.
        testSpecification.set$validationMessages(Collections.singletonList(validationMessage));
        throw new Validator.ValidationsFailedException(testSpecification);
    }

    /**
     * Skips specifications without a qualification type. Any exception raised while turning the
     * type name into a Type becomes the same ValidationsFailedException as an unregistered type.
     * Neither case sets a validation message.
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
            throw new Validator.ValidationsFailedException(testSpecification);
        }

        if (!exists) {
            throw new Validator.ValidationsFailedException(testSpecification);
        }

    }

    /**
     * Results are stored with the specification as ancestor and sorted by their natural order.
     * getLatestQualificationResult relies on that order and takes the last element as the latest.
     */
    public List<QualificationResult> getQualificationResults(BaseTestSpecification testSpecification) {
        SearchParameters parameters = new SearchParameters();
        parameters.setType(Type.valueOf(QualificationResult.class));
        parameters.setAncestor(testSpecification.getId());
        List<QualificationResult> qualificationResults = repository.listEntities(parameters);
        Collections.sort(qualificationResults);
        return qualificationResults;

    }

    /**
     * Starts from a new PASSED result for the set and merges in the last sorted result of every
     * child. The first child without any result ends the loop with a single FAILED result instead.
     * The list always has one element, and a set with no children yields the PASSED starting
     * result.
     */
    private List<QualificationResult> getSuperSetQualificationResult(TestSpecificationSet testSpecificationSet) {
        QualificationResult result = QualificationResult.newInstance(testSpecificationSet, UUID.randomUUID().toString());
        result.setResult(QualificationResult.Result.PASSED);


        for (BaseTestSpecification testSpec : testSpecificationSet.getAllChildren()) {
            List<QualificationResult> results = getQualificationResults(testSpec);
            if (results.isEmpty()) {
                // Built with the no-argument constructor rather than newInstance, so this result
                // is not tied to the set.
                result = new QualificationResult();
                result.setResult(QualificationResult.Result.FAILED);
                result.addFailureReason("Not all children have a result");
                return Collections.singletonList(result);
            }

            result = QualificationResult.merge(result, results.get(results.size() - 1));

        }

        return Collections.singletonList(result);
    }

    public Optional<QualificationResult> getLatestQualificationResult(final BaseTestSpecification testSpec) {
        // A set's result is computed on each call and not stored. Any other specification's result
        // is read from the repository.
        List<QualificationResult> qualificationResults = testSpec instanceof TestSpecificationSet ? getSuperSetQualificationResult((TestSpecificationSet) testSpec) : getQualificationResults(testSpec);
        return qualificationResults.isEmpty() ? Optional.<QualificationResult>absent() : Optional.of(qualificationResults.get(qualificationResults.size() - 1));
    }

    public void addQualificationResult(QualificationResult qualificationResult) {
        // Stores the result through create, not createOrUpdate.
        repository.create(qualificationResult);
    }

}
