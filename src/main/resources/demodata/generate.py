# Demo data, loaded by DataLoader at the first start (xlt.load.demo.data=false skips it): a project
# with a functional and a performance test specification, and the events of a few runs of each, as
# an import of their results would store them.
# Bindings: repository, logger, client, eventRepository, operatingSystemFamily.

from java.lang import Boolean, Integer, Long, System
from java.util import ArrayList, HashMap, UUID

from com.torrotro.deployit.plugin.api.reflect import Type
from com.torrotro.xltest.domain import Event

# Test tools of the demo specifications (cucumber.CucumberTestTool.NAME, jmeter.JMeterTestTool.NAME)
FUNCTIONAL_TOOL = "Cucumber"
PERFORMANCE_TOOL = "JMeter"

PROJECT_ID = "Configuration/Projects/demo"
FUNCTIONAL_SPEC = "demo-functional"
PERFORMANCE_SPEC = "demo-performance"
DAY = 24 * 60 * 60 * 1000


def new_ci(type_name, ci_id, properties):
    ci = Type.valueOf(type_name).getDescriptor().newInstance(ci_id)
    for name in properties:
        ci.setProperty(name, properties[name])
    return ci


def props(values):
    result = HashMap()
    for key in values:
        result.put(key, values[key])
    return result


def run(spec, started, results, summary, qualification, failure_reason):
    """The events of one imported run: importStarted, the results, importFinished, qualificationComputed."""
    run_id = UUID.randomUUID()
    events = ArrayList()
    spec_props = {"testSpecification": spec, "timestamp": Long(started)}

    def add(event_type, values):
        values.update(spec_props)
        events.add(Event(run_id, event_type, props(values)))

    add(Event.IMPORT_STARTED, {"lastModified": Long(started), "fileName": "demo/" + spec})
    for result in results:
        add(result[0], result[1])
    add(Event.IMPORT_FINISHED, {"duration": Integer(summary)})
    values = {"qualification": Boolean(qualification)}
    if failure_reason:
        values["failureReason"] = failure_reason
    add(Event.QUALIFICATION_COMPUTED, values)
    return events


def functional_results(failed):
    results = []
    for i, scenario in enumerate(["log in", "search", "check out"]):
        result = "FAILED" if scenario in failed else "PASSED"
        results.append((Event.FUNCTIONAL_RESULT, {"result": result, "duration": Integer(1000 + 250 * i),
                        "featureId": "shop", "id": "shop;" + scenario.replace(" ", "-"),
                        "name": "Shop;" + scenario + ";" + str(3 + 5 * i)}))
    return results


def performance_results(mean, errors):
    return [(Event.PERFORMANCE_RESULT, {"numberOfRequests.total": Long(1000), "numberOfRequests.ok": Long(1000 - errors),
             "numberOfRequests.ko": Long(errors), "minResponseTime.total": Long(mean / 4),
             "maxResponseTime.total": Long(mean * 3), "meanResponseTime.total": Long(mean),
             "standardDeviation.total": float(mean) / 5})]


logger.info("Creating the demo project and test specifications")
project = new_ci("xlt.Project", PROJECT_ID, {"title": "Demo project"})
functional = new_ci("xlt.PassiveTestSpecification", PROJECT_ID + "/" + FUNCTIONAL_SPEC,
                    {"title": "Shop functional tests", "testToolName": FUNCTIONAL_TOOL})
performance = new_ci("xlt.PassiveTestSpecification", PROJECT_ID + "/" + PERFORMANCE_SPEC,
                     {"title": "Shop performance tests", "testToolName": PERFORMANCE_TOOL})
repository.create(project, functional, performance)

logger.info("Storing the events of the demo runs")
now = System.currentTimeMillis()
events = ArrayList()
events.addAll(run(FUNCTIONAL_SPEC, now - 3 * DAY, functional_results([]), 2750, True, None))
events.addAll(run(FUNCTIONAL_SPEC, now - 2 * DAY, functional_results(["search"]), 2900, False, "1 of 3 tests failed"))
events.addAll(run(FUNCTIONAL_SPEC, now - 1 * DAY, functional_results([]), 2700, True, None))
events.addAll(run(PERFORMANCE_SPEC, now - 3 * DAY, performance_results(220, 0), 60000, True, None))
events.addAll(run(PERFORMANCE_SPEC, now - 1 * DAY, performance_results(310, 12), 60000, False, "12 requests failed"))
eventRepository.insert(events, True)
logger.info("Demo data loaded: 1 project, 2 test specifications, 5 runs")
