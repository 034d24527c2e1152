# Report of xlt.PerformanceTestsReport: the performance results of the run, one row each with the
# figures the importer stored (numberOfRequests.total/ok/ko, min/max/meanResponseTime.*,
# standardDeviation.*, and the tool's own keys such as simulationName).
# Bound by Report: testRun, testRuns, repository, queryParameters, startDate, endDate, tags,
# resultHolder.
from java.util import ArrayList, HashMap

import modules.hierarchy as hierarchy

rows = ArrayList()
for event in testRun.getEvents():
    if hierarchy.is_performance_result(event):
        row = HashMap(event.getProperties())
        for key in ["_id", "runId", "testSpecification", "type", "timestamp"]:
            row.remove(key)
        rows.add(row)

report = HashMap()
report.put("rows", rows)
resultHolder.setResult(report)
