# Report of xlt.FunctionalTestsReport: the functional results of the run, counted as passed and
# failed per node one level below the "prefix" query parameter (the drill-down level of a tile, as
# "a;b"; empty means the top level). A result named "a;b;c" sits at the hierarchy a, b, c.
# Bound by Report: testRun, testRuns, repository, queryParameters, startDate, endDate, tags,
# resultHolder.
from java.util import ArrayList, HashMap

import modules.hierarchy as hierarchy

prefix = hierarchy.get_prefix_array(queryParameters)
nodes = {}
for event in testRun.getEvents():
    if not hierarchy.is_functional_result(event):
        continue
    names = hierarchy.get_hierarchy_from_param(event.getName())
    if len(names) <= len(prefix) or names[:len(prefix)] != prefix:
        continue
    name = names[len(prefix)]
    if name not in nodes:
        nodes[name] = HashMap({"name": name, "prefix": ";".join(names[:len(prefix) + 1]), "passed": 0, "failed": 0})
    key = "passed" if event.get("result") == "PASSED" else "failed"
    nodes[name].put(key, nodes[name].get(key) + 1)

rows = ArrayList([nodes[name] for name in sorted(nodes)])
report = HashMap()
report.put("prefix", ";".join(prefix))
report.put("passed", sum([row.get("passed") for row in rows]))
report.put("failed", sum([row.get("failed") for row in rows]))
report.put("rows", rows)
resultHolder.setResult(report)
