/*
 * Rewrites the test tool names stored on test specifications from short labels to type-style
 * names. doUpgrade lists all BaseTestSpecification entities through ValidatingRepository. It skips
 * specifications without a tool name, ones already converted and ones with unknown tools. For the
 * rest it sets the mapped name and saves the specification, and it logs a warning for the two
 * mappings that may be wrong.
 */
package com.torrotro.xltest.upgrade.jcr.v130;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.server.api.repository.RawRepository;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.UpgradeException;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.TestToolNameAware;
import com.torrotro.xltest.repository.ValidatingRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RenameTestToolInSpecUpgrade extends Upgrade {

    /**
     * The map field initialiser runs before this constructor body even though it is declared
     * below, so the map is already non-null here.
     */
    public RenameTestToolInSpecUpgrade() {
        testToolDict.put("Cucumber", "xlt.Cucumber");
        testToolDict.put("FitNesse", "xlt.FitNesse");
        testToolDict.put("Gatling", "xlt.Gatling");
        // xUnit and JMeter each map to only one of several possible parsers; the switch in
        // doUpgrade warns about these two.
        testToolDict.put("xUnit", "xlt.JUnit");
        testToolDict.put("JMeter","xlt.JMeterCSV");
    }

    private static final Logger LOG = LoggerFactory.getLogger(RenameTestToolInSpecUpgrade.class);

    @Autowired
    private ValidatingRepository repositoryService;

    private final Map<String, String> testToolDict = new HashMap<>();

    @Override
    public Version upgradeVersion() {
        return Version.valueOf("xl-testview", "1.3.0#5");
    }

    public boolean doUpgrade(RawRepository repository) throws UpgradeException {
        List<BaseTestSpecification> allTestSpecs = getAllTestSpecs();

        for (BaseTestSpecification node : allTestSpecs) {
            if (!(node instanceof TestToolNameAware)) {
                continue;
            }
            TestToolNameAware testSpec = (TestToolNameAware) node;
            String oldName = testSpec.getTestToolName();

            // Names already in the new form are skipped first, so running the upgrade again leaves
            // those specifications alone.
            if (testToolDict.containsValue(oldName)) {
                continue;
            }

            if(!testToolDict.containsKey(oldName)) {
                LOG.warn("The testTool ({}) (for test specification {}) is unknown. Will skip this tool and not rename it." , oldName, node.getTitle());
                continue;
            }

            String newName = testToolDict.get(oldName);
            testSpec.setTestToolName(newName);

            switch (oldName) {
                case "xUnit": LOG.warn("TestSpecification {} used test parser xUnit, and has been upgraded to JUnit (Ant, Gradle). There is a possibility this is wrong and you require another xUnit variant. " +
                        "Please verify this is the correct test parser.", node.getTitle());
                    break;
                case "JMeter": LOG.warn("TestSpecification {} used test parser jMeter, and has been upgraded to JMeter (CSV). There is a possibility this is wrong and you require JMeter (XML). " +
                        "Please verify this is the correct test parser.", node.getTitle());
                    break;
            }

            // Only specifications whose tool name was just changed reach this update.
            repositoryService.update(node);
        }
        return true;
    }

    private List<BaseTestSpecification> getAllTestSpecs() {
        // Throws NullPointerException if the repository was not injected.
        Preconditions.checkNotNull(repositoryService);

        SearchParameters query = new SearchParameters();
        query.setType(Type.valueOf(BaseTestSpecification.class));

        return repositoryService.listEntities(query);
    }
}
