# Qualifier of xlt.DefaultFunctionalTestsQualifier: the run passes when it has functional results
# and each of them has result PASSED.
# Bound by Qualification: events (the run's events so far), resultHolder.
from java.util import HashMap

results = [e for e in events if e.getType() == "functionalResult"]
failed = [e for e in results if e.get("result") != "PASSED"]

qualification = HashMap()
if not results:
    qualification.put("success", False)
    qualification.put("reason", "No functional test results found")
elif failed:
    qualification.put("success", False)
    qualification.put("reason", "%d of %d tests failed" % (len(failed), len(results)))
else:
    qualification.put("success", True)
    qualification.put("reason", "")
resultHolder.setResult(qualification)
