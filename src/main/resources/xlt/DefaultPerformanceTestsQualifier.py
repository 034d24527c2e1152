# Qualifier of xlt.DefaultPerformanceTestsQualifier: the run passes when it has performance results
# and none of their requests failed (numberOfRequests.ko).
# Bound by Qualification: events (the run's events so far), resultHolder.
from java.util import HashMap

results = [e for e in events if e.getType() == "performanceResult"]
failedRequests = sum([e.get("numberOfRequests.ko") or 0 for e in results])

qualification = HashMap()
if not results:
    qualification.put("success", False)
    qualification.put("reason", "No performance test results found")
elif failedRequests > 0:
    qualification.put("success", False)
    qualification.put("reason", "%d requests failed" % failedRequests)
else:
    qualification.put("success", True)
    qualification.put("reason", "")
resultHolder.setResult(qualification)
